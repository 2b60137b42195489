/*
 * Hosts one content container that swaps between a settings menu and two transport option pages,
 * re-inflating the container on each switch. currentState records which screen is up, so the back
 * key returns from an option page to the menu instead of leaving the activity. The two option
 * layouts and the information entry are looked up by name at runtime. If the option layout is
 * missing, the container stays empty. If the information entry is missing, it gets no click
 * handler.
 */
package com.ixvatro.cycleCommon.template;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;

public class TabbedSettings extends CycleCommonActivity {
	
	private static final int STATE_MENU                     = 0;
	private static final int STATE_PUBLIC_TRANSPORT_OPTIONS = 1;
	private static final int STATE_PRIVATE_TRANSPORT_OPTIONS = 2;	
	
	/**
	 * -1 means no screen has been shown yet; onCreate sets STATE_MENU straight away through
	 * switchToMenu.
	 */
	private int currentState = -1;
	
    @Override
    public void onBackPressed() {
    	// From either option page, back goes to the menu; from the menu it falls through to the
    	// normal activity back handling.
    	if (currentState == STATE_PUBLIC_TRANSPORT_OPTIONS || currentState == STATE_PRIVATE_TRANSPORT_OPTIONS) { 
    		switchToMenu();
    	} else {
    		super.onBackPressed();
    	}
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before switchToMenu, which looks up routing_activity_content inside this
        // layout.
        setContentView(R.layout.tabbed_routing_activity);
        switchToMenu();
    }

	protected void switchToMenu() {
		currentState = STATE_MENU;

		LinearLayout layout = (LinearLayout) findViewById(R.id.routing_activity_content);
        // Clearing first keeps only one screen in the container; inflating with the container as
        // root attaches the new views to it.
        layout.removeAllViews();
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.tabbed_settings_menu, layout);
        
        // Listeners are attached again on every switch because removeAllViews discarded the
        // previous menu views along with their handlers.
        TextView pt = (TextView) findViewById(R.id.public_transport_settings);
        pt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchToPublicTransportOptions();
			}
		});
        
        TextView it = (TextView) findViewById(R.id.private_transport_settings);
        it.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchToPrivateTransportOptions();
			}
		});
	    // getIdentifier returns 0 when no id named "information" exists, so the info entry is
	    // wired only when that resource is present.
	    int infoPage = getResources().getIdentifier("information", "id", getPackageName());
	    if (infoPage > 0) {
			TextView ip = (TextView) findViewById(infoPage);
	        ip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(TabbedSettings.this, InfoPage.class);
					startActivity(intent);
				}
			});
	    }
	}
	
	protected void switchToPublicTransportOptions() {
		currentState = STATE_PUBLIC_TRANSPORT_OPTIONS;
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.routing_activity_content);
        layout.removeAllViews();
		
		// If no layout of this name exists, res is 0 and the container stays empty, but the state
		// still changes, so back returns to the menu.
		int res = getResources().getIdentifier("tabbed_settings_public_transport", "layout", getPackageName());
	    if (res > 0) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        layoutInflater.inflate(res, layout);
	    }
	}
	
	protected void switchToPrivateTransportOptions() {
		currentState = STATE_PRIVATE_TRANSPORT_OPTIONS;
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.routing_activity_content);
        layout.removeAllViews();
		
		// Same name lookup as the public page; a missing layout leaves the container empty.
		int res = getResources().getIdentifier("tabbed_settings_private_transport", "layout", getPackageName());
	    if (res > 0) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        layoutInflater.inflate(res, layout);
	    }
	}
	
}
