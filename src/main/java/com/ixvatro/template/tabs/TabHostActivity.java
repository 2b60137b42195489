package com.ixvatro.template.tabs;

import android.app.Instrumentation;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.template.TicketingBaseActivity;

/**
 * Tab host for the tabable template screens: the ticketing tab of TicketingBaseActivity and the GL
 * map ("map"), both built through onCreateAsTab. The intent extra "tab" picks the tab to start with.
 */
public class TabHostActivity extends TicketingBaseActivity {

	public static final String MAP_TAG = "map";

	private MapGL map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTabWidget().setVisibility(View.VISIBLE);
		// Index 0 is the ticketing tab added by super.onCreate, and its indicator was created with
		// an empty label.
		View ticketingIndicator = getTabWidget().getChildTabViewAt(0);
		if (ticketingIndicator != null)
			((TextView) ticketingIndicator.findViewById(android.R.id.title)).setText(R.string.tab_host_ticketing);

		// The map tab is an activity of its own, attached to this screen (its touch handling needs a window)
		try {
			// Attached the same way as the ticketing tab, with MAP_TAG as id and this screen's
			// intent.
			map = (MapGL) new Instrumentation().newActivity(MapGL.class, this, null, getApplication(), getIntent(),
					getPackageManager().getActivityInfo(getComponentName(), 0), getTitle(), this, MAP_TAG, null);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		final LinearLayout mapRoot = new LinearLayout(this);
		mapRoot.setOrientation(LinearLayout.VERTICAL);
		getLayoutInflater().inflate(R.layout.tabbed_map_routing, mapRoot);
		// The map fills mapRoot before the tab is added, so the tab shows the map content at once.
		map.onCreateAsTab(this, mapRoot, savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(MAP_TAG).setIndicator(getString(R.string.tab_host_map)).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return mapRoot;
			}
		}));

		// Applied only after both tabs exist. A tag that matches no tab leaves the current tab
		// unchanged.
		String tab = getIntent().getStringExtra("tab");
		if (tab != null)
			showTab(tab);
	}

	private boolean mapShown() {
		return MAP_TAG.equals(getTabHost().getCurrentTabTag());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map resumes after the host and pauses before it.
		map.onResume();
	}

	@Override
	protected void onPause() {
		map.onPause();
		super.onPause();
	}

	// Keys and touches no view took go to the map while it is shown; what it leaves goes to the host
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (mapShown() && map.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return (mapShown() && map.onTouchEvent(event)) || super.onTouchEvent(event);
	}
}
