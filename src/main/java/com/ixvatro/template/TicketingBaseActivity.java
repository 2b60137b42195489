package com.ixvatro.template;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.template.tabs.TabbedTicketingActivity;

/**
 * Screen hosting the ticketing tab (TabbedTicketingActivity, run by the local activity manager and
 * built into this screen's tab through onCreateAsTab). While shown it is the activity the
 * ticketing backends use for their dialogs and the activities they start.
 */
public abstract class TicketingBaseActivity extends MdvTabActivity {

	private static final String TICKETING_TAB_ID = "TicketingTab";

	public static TicketingBaseActivity currentTicketingActivity;

	private TabbedTicketingActivity ticketingTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentTicketingActivity = this;
		setContentView(R.layout.ticketing_base);
		setActionBar(new ActionBarController(findViewById(R.id.ticketing_root), R.id.action_bar_icon, -1, R.id.action_bar_action_container));

		final LinearLayout tabRoot = new LinearLayout(this);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(TabbedTicketingActivity.TAB_TAG).setIndicator("").setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return tabRoot;
			}
		}));

		getLocalActivityManager().startActivity(TICKETING_TAB_ID, new Intent(this, TabbedTicketingActivity.class));
		ticketingTab = (TabbedTicketingActivity) getLocalActivityManager().getActivity(TICKETING_TAB_ID);
		ticketingTab.onCreateAsTab(this, tabRoot, savedInstanceState);
	}

	@Override
	protected void onResume() {
		currentTicketingActivity = this;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTicketingActivity == this)
			currentTicketingActivity = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (ticketingTab != null && ticketingTab.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TicketingManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void showTab(String id) {
		getTabHost().setCurrentTabByTag(id);
	}
}
