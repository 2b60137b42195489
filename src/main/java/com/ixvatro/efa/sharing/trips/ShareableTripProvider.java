package com.ixvatro.efa.sharing.trips;

import android.content.Context;

import com.ixvatro.efa.basic.Trip;

import java.util.List;

/**
 * A way to share trips (e-mail, SMS, calendar, ...).
 */
public interface ShareableTripProvider {

	/**
	 * Tells callers whether setTrips may be given more than one trip.
	 */
	boolean areMultipleTripsSupported();

	/**
	 * @return the I18n key of the label shown for this way of sharing
	 */
	String getLabel();

	void setContext(Context context);

	void setTrips(List<Trip> trips);

	/**
	 * @return true if the trips were handed on for sharing
	 */
	boolean share();
}
