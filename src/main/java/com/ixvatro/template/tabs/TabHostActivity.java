package com.ixvatro.template.tabs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.content.MdvTabActivity;

import java.util.HashMap;

/**
 * Tab host for the tabable template screens: ticketing ("ticketing") and the GL map ("map").
 * Each tab builds its content through onCreateAsTab when it is first shown; the intent extra
 * "tab" picks the tab to start with.
 */
public class TabHostActivity extends MdvTabActivity {

	private final HashMap<String, TabableActivity> tabs = new HashMap<String, TabableActivity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_host_activity);
		setActionBar(new ActionBarController(findViewById(R.id.tab_host_root), R.id.action_bar_icon, -1,
				R.id.action_bar_action_container));

		addTab("ticketing", R.string.tab_host_ticketing, new TabbedTicketingActivity(), 0, savedInstanceState);
		addTab("map", R.string.tab_host_map, new MapGL(), R.layout.tabbed_map_routing, savedInstanceState);
		String tab = getIntent().getStringExtra("tab");
		if (tab != null) showTab(tab);
	}

	// The tab's root is a vertical LinearLayout, filled from layout when it is not 0
	private void addTab(String id, int label, final TabableActivity tab, final int layout, final Bundle savedInstanceState) {
		tabs.put(id, tab);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(id).setIndicator(getString(label)).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				LinearLayout root = new LinearLayout(TabHostActivity.this);
				root.setOrientation(LinearLayout.VERTICAL);
				if (layout != 0) getLayoutInflater().inflate(layout, root);
				tab.onCreateAsTab(TabHostActivity.this, root, savedInstanceState);
				return root;
			}
		}));
	}

	@Override
	public void showTab(String id) {
		getTabHost().setCurrentTabByTag(id);
	}

	// Keys go to the shown tab first; what it leaves unhandled (e.g. back) goes to the host
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		TabableActivity tab = tabs.get(getTabHost().getCurrentTabTag());
		return (tab != null && tab.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}
}
