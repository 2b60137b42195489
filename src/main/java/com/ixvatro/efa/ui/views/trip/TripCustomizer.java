package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

/**
 * Default trip customizer: adds no special attributes to trip events and shows icons for no extra
 * properties. Apps put a subclass into AppConfig.Trips_Customizer.
 */
public class TripCustomizer {

	/**
	 * Empty by default; the getter hands out this same list, so subclasses add to it directly.
	 */
	private final ArrayList<String> propertiesToShowIconsFor = new ArrayList<String>();

	/**
	 * Does nothing here; subclasses override it.
	 */
	public void addSpecialAttributes(TripEvent tripEvent) {
	}

	public ArrayList<String> getPropertiesToShowIconsFor() {
		return propertiesToShowIconsFor;
	}
}
