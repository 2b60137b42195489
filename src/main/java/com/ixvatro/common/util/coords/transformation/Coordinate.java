package com.ixvatro.common.util.coords.transformation;

/**
 * A coordinate: x (easting or longitude), y (northing or latitude), z (height).
 */
public class Coordinate {

	private double x, y, z;

	public Coordinate() {
	}

	public Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}
}
