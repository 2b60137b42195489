package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * One point of a route geometry in map coordinates.
 */
public class RoutePoint implements Serializable {

	/**
	 * Public and mutable; Route.translate() changes them in place.
	 */
	public double x;
	public double y;

	public RoutePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
