/*
 * Collects one line's names, product, destination and description, and in the order of addition
 * its stops and the route geometry pieces between them. The line fields have only setters, while
 * the stop and route lists are returned as they are, so callers read and change them in place.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The course of a line: its stops in order and the route geometry between them.
 */
public class LineStopSequence implements Serializable {

	private String lineName;
	private String lineNumber;
	private String product;
	private String destination;
	private String description;
	/**
	 * The order of the addStop calls is the order of the stops along the line.
	 */
	private final ArrayList<Odv> stops = new ArrayList<Odv>();
	private final ArrayList<Route> routes = new ArrayList<Route>();

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public void setLineNumber(String lineNumber) {
		this.lineNumber = lineNumber;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addStop(Odv stop) {
		stops.add(stop);
	}

	public void addRoute(Route route) {
		routes.add(route);
	}

	public ArrayList<Odv> getStops() {
		return stops;
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}
}
