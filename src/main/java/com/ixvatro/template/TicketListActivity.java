package com.ixvatro.template;

import android.os.Bundle;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.template.tabs.TabbedTicketingActivity;

/**
 * Ticketing screen opened from a trip (extra "TripSelected"): shows the tickets available for the
 * selected trip ("SelectedTrip" global value).
 */
public class TicketListActivity extends TicketingBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flag is saved before super.onCreate, so it is already set when the ticketing tab is
		// built there.
		if (getIntent().hasExtra("TripSelected"))
			GlobalDataManager.getInstance().saveGlobalValue(TabbedTicketingActivity.TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS, Boolean.TRUE);
		super.onCreate(savedInstanceState);
	}
}
