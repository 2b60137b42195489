package com.ixvatro.common.util.coords.definition;

/**
 * Definition of one MDV coordinate format: ellipsoid, datum transformation to WGS84 (key of a
 * Helmert parameter set), projection (GEO or GK&lt;zone&gt;) and the linear mapping
 * mdv = offset + factor * projected value for each axis.
 */
public class MdvCoordinateDefinition {

	private final String ellipsoid;
	private final String transformation;
	private final String projection;
	private final double xOffset, yOffset, xFactor, yFactor;

	public MdvCoordinateDefinition(String ellipsoid, String transformation, String projection, double xOffset,
			double yOffset, double xFactor, double yFactor) {
		this.ellipsoid = ellipsoid.trim();
		this.transformation = transformation.trim();
		this.projection = projection.trim();
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.xFactor = xFactor;
		this.yFactor = yFactor;
	}

	public String getEllipsoid() {
		return ellipsoid;
	}

	public String getTransformation() {
		return transformation;
	}

	public String getProjection() {
		return projection;
	}

	public double getXOffset() {
		return xOffset;
	}

	public double getYOffset() {
		return yOffset;
	}

	public double getXFactor() {
		return xFactor;
	}

	public double getYFactor() {
		return yFactor;
	}
}
