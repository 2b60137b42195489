/*
 * Holds an origin, a destination and optional via stops as mutable references, and formats origin
 * and destination as an arrow label.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

import java.util.List;

/**
 * a concrete connection between two odvs
 */
public class Connection {
	private Odv origin;
	private Odv destination;
	/**
	 * Remains null when the two-argument constructor is used.
	 */
	private List<Odv> vias;
	
	public Connection(Odv origin,Odv destination){
		setOrigin(origin);
		setDestination(destination);
	}
	
	public Connection(Odv origin,Odv destination,List<Odv> vias){
		setOrigin(origin);
		setDestination(destination);
		setVias(vias);
	}
	
	public Odv getDestination() {
		return destination;
	}

	public String getFromToString(){
		// Gives e.g. "A → B"; both stops must be set or the call throws.
		return origin.getName() + " \u2192 " + destination.getName(); //Unicode for arrow symbol
	}

	public Odv getOrigin() {
		return origin;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}
	
	
	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public List<Odv> getVias() {
		return vias;
	}

	public void setVias(List<Odv> vias) {
		this.vias = vias;
	}

	
}
