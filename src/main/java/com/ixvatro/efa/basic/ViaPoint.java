package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A via of a trip request: the point, the mean of transport to reach it (-1: any) and the dwell
 * time there in minutes.
 */
public class ViaPoint implements Serializable {

	private Odv point;
	/**
	 * -1 means any mean of transport.
	 */
	private int mot = -1;
	/**
	 * Dwell time in minutes at the via; defaults to 0.
	 */
	private int interchangeDuration = 0;

	public ViaPoint() {
	}

	/**
	 * Keeps the defaults: any mot and no dwell time.
	 */
	public ViaPoint(Odv point) {
		this.point = point;
	}

	public ViaPoint(Odv point, int mot, int interchangeDuration) {
		this.point = point;
		this.mot = mot;
		this.interchangeDuration = interchangeDuration;
	}

	public Odv getPoint() {
		return point;
	}

	public void setPoint(Odv point) {
		this.point = point;
	}

	public int getMot() {
		return mot;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public int getInterchangeDuration() {
		return interchangeDuration;
	}

	public void setInterchangeDuration(int interchangeDuration) {
		this.interchangeDuration = interchangeDuration;
	}
}
