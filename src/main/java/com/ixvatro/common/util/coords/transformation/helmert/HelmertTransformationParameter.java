package com.ixvatro.common.util.coords.transformation.helmert;

/**
 * Seven parameters of a Helmert transformation from a local datum to WGS84: shifts in metres,
 * rotations in arc seconds, scale in ppm. Type 0 uses the position vector convention, type 1
 * the coordinate frame convention (rotations of opposite sign).
 */
public class HelmertTransformationParameter {

	public static final int TYPE_POSITION_VECTOR = 0;
	public static final int TYPE_COORDINATE_FRAME = 1;

	private final int type;
	private final double dX, dY, dZ, rotX, rotY, rotZ, scale;

	public HelmertTransformationParameter(int type, double dX, double dY, double dZ, double rotX, double rotY,
			double rotZ, double scale) {
		this.type = type;
		this.dX = dX;
		this.dY = dY;
		this.dZ = dZ;
		this.rotX = rotX;
		this.rotY = rotY;
		this.rotZ = rotZ;
		this.scale = scale;
	}

	/**
	 * Transforms earth-centred cartesian coordinates {X, Y, Z} (metres) from the local datum to
	 * WGS84, or back with inverse set.
	 */
	public double[] transform(double[] p, boolean inverse) {
		final double sec = Math.PI / (180.0 * 3600.0);
		double sign = (type == TYPE_COORDINATE_FRAME ? -1 : 1) * (inverse ? -1 : 1);
		double rx = sign * rotX * sec, ry = sign * rotY * sec, rz = sign * rotZ * sec;
		double m = 1 + (inverse ? -scale : scale) * 1e-6;
		double tx = inverse ? -dX : dX, ty = inverse ? -dY : dY, tz = inverse ? -dZ : dZ;
		double x = p[0], y = p[1], z = p[2];
		if (inverse) {
			x += tx;
			y += ty;
			z += tz;
			return new double[] { m * (x - rz * y + ry * z), m * (rz * x + y - rx * z), m * (-ry * x + rx * y + z) };
		}
		return new double[] { tx + m * (x - rz * y + ry * z), ty + m * (rz * x + y - rx * z), tz + m * (-ry * x + rx * y + z) };
	}
}
