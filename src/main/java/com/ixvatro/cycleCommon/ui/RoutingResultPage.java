/*
 * A LinearLayout page for routing results that holds a routing controller and a listener, both set
 * through setters. initUI only appends a TextView with a fixed caption, so each call adds one more
 * label. The listener reports the Trip the user picks.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.efa.basic.Trip;

public class RoutingResultPage extends LinearLayout {
	
	protected RoutingController routingController = null;
	protected RoutingResultPageListener listener = null;
	
	public RoutingResultPage(Context context) {
		super(context);
	}

	public RoutingResultPage(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public RoutingResultPageListener getListener() {
		return listener;
	}

	public void setListener(RoutingResultPageListener listener) {
		this.listener = listener;
	}

	/**
	 * Single trial method to initialize UI with test code.
	 */
	public void initUI() {
		// Builds a new TextView on every call; calling initUI twice leaves two identical captions
		// in the layout.
		TextView tv = new TextView(getContext());
		tv.setText("Routing results");
		addView(tv);
	}

	public RoutingController getRoutingController() {
		return routingController;
	}

	public void setRoutingController(RoutingController routingController) {
		this.routingController = routingController;
	}



	/**
	 * Receives the Trip chosen on this page.
	 */
	public interface RoutingResultPageListener {
		
		public void onTripSelected(Trip selectedTrip);
	}
	
}
