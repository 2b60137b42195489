/*
 * Holds one turn instruction as plain properties filled through setters. The action strings start
 * empty and x and y start at -1, while the attribute map is created only when addAttribute adds
 * the first pair.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One turn instruction of a footway or cycle leg ("i" element of the EFA trip response).
 */
public class TurnInstruction implements Serializable {

	private String action = "";
	private String manAction = "";
	private float distance;
	private float distanceTo;
	private int up;
	private int down;
	private String locationName;
	private String imageURL;
	/**
	 * -1 until setX or setY is called, marking a position the response did not give.
	 */
	private float x = -1;
	private float y = -1;
	/**
	 * Stays null until addAttribute or setAttributes runs, so getAttributes can return null.
	 */
	private HashMap<String, String> attributes = null;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getManAction() {
		return manAction;
	}

	public void setManAction(String manAction) {
		this.manAction = manAction;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getDistanceTo() {
		return distanceTo;
	}

	public void setDistanceTo(float distanceTo) {
		this.distanceTo = distanceTo;
	}

	public int getUp() {
		return up;
	}

	public void setUp(int up) {
		this.up = up;
	}

	public int getDown() {
		return down;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public void addAttribute(String key, String value) {
		if (attributes == null)
			attributes = new HashMap<String, String>();
		// put replaces the value of a key that is already present.
		attributes.put(key, value);
	}

	public void setAttributes(HashMap<String, String> attributes) {
		// The map is taken by reference, null included; later addAttribute calls write into the
		// passed map, or create a new one if it was null.
		this.attributes = attributes;
	}
}
