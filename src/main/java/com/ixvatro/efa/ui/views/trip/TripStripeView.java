package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

/**
 * Holds the click listener of trip stripes. The stripe view itself is
 * com.ixvatro.cycleCommon.ui.TripStripeView, which implements ITripStripeView.
 */
public final class TripStripeView {

	public interface TripStripeViewClickListener {
		void onTripOverviewClicked(Trip trip);

		void onTripStripePartialTripClicked(PartialTrip pt);

		void onTripStripeTurnInstructionClicked(TurnInstruction ti);
	}

	/**
	 * Never instantiated; the class only holds the listener interface.
	 */
	private TripStripeView() {
	}
}
