package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.Trip;

/**
 * A horizontal stripe showing a trip leg by leg; clicks go to the stripe listener.
 */
public interface ITripStripeView {

	void setTrip(Trip trip);

	void clear();

	void onResume();

	void onPause();

	/**
	 * Clicks on the overview, on a leg or on a turn instruction all go to this one listener.
	 */
	void setTripStripeListener(TripStripeView.TripStripeViewClickListener listener);
}
