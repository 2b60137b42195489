package com.ixvatro.common.util.coords.transformation;

import com.ixvatro.common.util.coords.definition.MdvCoordinateDefinition;
import com.ixvatro.common.util.coords.definition.MdvCoordinateDefinitionHelper;
import com.ixvatro.common.util.coords.transformation.helmert.HelmertTransformationParameter;
import com.ixvatro.common.util.coords.transformation.helmert.HelmertTransformationParameterHelper;

/**
 * Transforms coordinates between two MDV coordinate formats (e.g. "WGS84[DD.ddddd]" and "NAV4"):
 * MDV values -> projected/geographic values -> latitude/longitude on the source ellipsoid ->
 * (Helmert, via WGS84) -> target ellipsoid -> target projection -> MDV values.
 */
public class CoordinateTransformer {

	private final MdvCoordinateDefinition source;
	private final MdvCoordinateDefinition target;

	/**
	 * @throws IllegalArgumentException if one of the formats is not defined
	 */
	public CoordinateTransformer(String sourceFormat, String targetFormat) {
		source = MdvCoordinateDefinitionHelper.getMDVCoordinateDefinition(sourceFormat);
		target = MdvCoordinateDefinitionHelper.getMDVCoordinateDefinition(targetFormat);
		if (source == null)
			throw new IllegalArgumentException("Unknown coordinate format " + sourceFormat);
		if (target == null)
			throw new IllegalArgumentException("Unknown coordinate format " + targetFormat);
	}

	public Coordinate transformCoordinate(Coordinate c) {
		return transformCoordinate(c, (short) 0, (short) 0);
	}

	/**
	 * @param sourceZone Gauss-Krueger zone of the input, 0 for the zone of the source format
	 * @param targetZone Gauss-Krueger zone of the output, 0 for the zone of the target format
	 */
	public Coordinate transformCoordinate(Coordinate c, short sourceZone, short targetZone) {
		double e = (c.getX() - source.getXOffset()) / source.getXFactor();
		double n = (c.getY() - source.getYOffset()) / source.getYFactor();
		double[] ell = ellipsoid(source.getEllipsoid());
		double[] latLon = unproject(e, n, source.getProjection(), sourceZone, ell);
		double h = c.getZ();

		if (!sameDatum()) {
			double[] xyz = toCartesian(latLon[0], latLon[1], h, ell);
			HelmertTransformationParameter toWgs = HelmertTransformationParameterHelper
					.getHelmertTransformationParameter(source.getTransformation());
			if (toWgs != null)
				xyz = toWgs.transform(xyz, false);
			HelmertTransformationParameter fromWgs = HelmertTransformationParameterHelper
					.getHelmertTransformationParameter(target.getTransformation());
			if (fromWgs != null)
				xyz = fromWgs.transform(xyz, true);
			ell = ellipsoid(target.getEllipsoid());
			double[] geo = toGeographic(xyz, ell);
			latLon = new double[] { geo[0], geo[1] };
			h = geo[2];
		}

		double[] en = project(latLon[0], latLon[1], target.getProjection(), targetZone, ell);
		Coordinate out = new Coordinate(target.getXOffset() + target.getXFactor() * en[0],
				target.getYOffset() + target.getYFactor() * en[1]);
		out.setZ(h);
		return out;
	}

	private boolean sameDatum() {
		return source.getEllipsoid().equalsIgnoreCase(target.getEllipsoid())
				&& source.getTransformation().equalsIgnoreCase(target.getTransformation());
	}

	/** {a, e^2} of the named ellipsoid. */
	private static double[] ellipsoid(String name) {
		double a, f;
		if ("BESSEL".equalsIgnoreCase(name)) {
			a = 6377397.155;
			f = 1 / 299.1528128;
		} else if ("WGS84".equalsIgnoreCase(name) || "GRS80".equalsIgnoreCase(name)) {
			a = 6378137.0;
			f = 1 / 298.257223563;
		} else {
			throw new IllegalArgumentException("Unknown ellipsoid " + name);
		}
		return new double[] { a, 2 * f - f * f };
	}

	private static int zone(String projection, short zone) {
		return zone != 0 ? zone : Integer.parseInt(projection.substring(2));
	}

	private static boolean isGeographic(String projection) {
		return "GEO".equalsIgnoreCase(projection);
	}

	/** {lat, lon} in degrees from projected easting/northing (or lon/lat for GEO). */
	private static double[] unproject(double e, double n, String projection, short zone, double[] ell) {
		if (isGeographic(projection))
			return new double[] { n, e };
		if (!projection.toUpperCase().startsWith("GK"))
			throw new IllegalArgumentException("Unknown projection " + projection);
		int z = zone(projection, zone);
		return inverseTM(e - (z * 1000000.0 + 500000.0), n, 3.0 * z, ell);
	}

	/** {easting, northing} (or {lon, lat} for GEO) from lat/lon in degrees. */
	private static double[] project(double lat, double lon, String projection, short zone, double[] ell) {
		if (isGeographic(projection))
			return new double[] { lon, lat };
		if (!projection.toUpperCase().startsWith("GK"))
			throw new IllegalArgumentException("Unknown projection " + projection);
		int z = zone(projection, zone);
		double[] xy = forwardTM(lat, lon, 3.0 * z, ell);
		return new double[] { xy[0] + z * 1000000.0 + 500000.0, xy[1] };
	}

	private static double meridianArc(double phi, double a, double e2) {
		double e4 = e2 * e2, e6 = e4 * e2;
		return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}

	/** Transverse Mercator (scale 1) after Snyder: {x, y} relative to the central meridian. */
	private static double[] forwardTM(double lat, double lon, double lon0, double[] ell) {
		double a = ell[0], e2 = ell[1], ep2 = e2 / (1 - e2);
		double phi = Math.toRadians(lat);
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double nu = a / Math.sqrt(1 - e2 * sin * sin);
		double t = tan * tan, c = ep2 * cos * cos, A = Math.toRadians(lon - lon0) * cos;
		double x = nu * (A + (1 - t + c) * Math.pow(A, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(A, 5) / 120);
		double y = meridianArc(phi, a, e2) + nu * tan * (A * A / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(A, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(A, 6) / 720);
		return new double[] { x, y };
	}

	/** Inverse of forwardTM: {lat, lon} in degrees. */
	private static double[] inverseTM(double x, double y, double lon0, double[] ell) {
		double a = ell[0], e2 = ell[1], ep2 = e2 / (1 - e2), e4 = e2 * e2, e6 = e4 * e2;
		double mu = y / (a * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double c1 = ep2 * cos * cos, t1 = tan * tan;
		double n1 = a / Math.sqrt(1 - e2 * sin * sin);
		double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
		double d = x / n1;
		double phi = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lambda = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		return new double[] { Math.toDegrees(phi), lon0 + Math.toDegrees(lambda) };
	}

	private static double[] toCartesian(double lat, double lon, double h, double[] ell) {
		double phi = Math.toRadians(lat), lambda = Math.toRadians(lon);
		double nu = ell[0] / Math.sqrt(1 - ell[1] * Math.sin(phi) * Math.sin(phi));
		return new double[] { (nu + h) * Math.cos(phi) * Math.cos(lambda), (nu + h) * Math.cos(phi) * Math.sin(lambda),
				(nu * (1 - ell[1]) + h) * Math.sin(phi) };
	}

	/** {lat, lon, h} from cartesian coordinates (iterative). */
	private static double[] toGeographic(double[] p, double[] ell) {
		double a = ell[0], e2 = ell[1];
		double r = Math.sqrt(p[0] * p[0] + p[1] * p[1]);
		double lambda = Math.atan2(p[1], p[0]);
		double phi = Math.atan2(p[2], r * (1 - e2));
		double h = 0;
		for (int i = 0; i < 10; i++) {
			double nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
			h = r / Math.cos(phi) - nu;
			phi = Math.atan2(p[2], r * (1 - e2 * nu / (nu + h)));
		}
		return new double[] { Math.toDegrees(phi), Math.toDegrees(lambda), h };
	}
}
