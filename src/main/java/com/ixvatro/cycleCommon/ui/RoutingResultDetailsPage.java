/*
 * A LinearLayout page that holds the trip picked for detail display, the routing controller and a
 * listener, each set through its setter. setSelectedTrip stores the trip and then calls initUI,
 * which does nothing here, so an override of initUI already sees the new trip. The listener
 * reports a tapped partial trip together with the selected Odv.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

public class RoutingResultDetailsPage extends LinearLayout {
	
	protected RoutingController routingController;
	protected Trip selectedTrip;
	protected RoutingResultDetailsPageListener listener;

	public RoutingResultDetailsPage(Context context) {
		super(context);
	}

	public RoutingResultDetailsPage(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public Trip getSelectedTrip() {
		return selectedTrip;
	}

	/**
	 * Stores the trip before initUI runs, so the UI is rebuilt for the new trip on every call.
	 */
	public void setSelectedTrip(Trip selectedTrip) {
		this.selectedTrip = selectedTrip;
		initUI();
	}
	
	protected void initUI() {
		
	}

	public RoutingController getRoutingController() {
		return routingController;
	}

	public void setRoutingController(RoutingController routingController) {
		this.routingController = routingController;
	}
	
	public RoutingResultDetailsPageListener getListener() {
		return listener;
	}

	public void setListener(RoutingResultDetailsPageListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports a tapped leg of the selected trip along with the Odv chosen on it.
	 */
	public interface RoutingResultDetailsPageListener {
		
		public void onRoutingResultDetailsPartialTripClicked(PartialTrip partialTrip, Odv selectedOdv);
	}
	
}
