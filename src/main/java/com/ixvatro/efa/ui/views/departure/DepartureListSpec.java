package com.ixvatro.efa.ui.views.departure;

/**
 * Resource ids a DepartureList is built from: the header layout and the ids of its status icon,
 * label and map button, the two status icons and the typed array with the header colours and sizes.
 */
public class DepartureListSpec {
	/**
	 * Each id stays 0 until the caller sets it.
	 */
	public int headerViewID;
	public int statusIconID;
	public int headerLabelID;
	public int headerButtonID;
	public int maximizedIconID;
	public int minimizedIconID;
	public int departureHeaderStyle;
}
