package com.ixvatro.cycleCommon.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A POI category of the map: its position in the resource arrays, its name, the map drawing
 * classes it stands for and whether it is shown (visible by default).
 */
public class POICategory {

	/**
	 * 0 until set; it is the category's position in the resource arrays.
	 */
	private int index;
	private String name;
	/**
	 * Filled through the returned live list, since there is no setter.
	 */
	private final List<String> drawingClasses = new ArrayList<String>();
	private boolean visible = true;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getDrawingClasses() {
		return drawingClasses;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
