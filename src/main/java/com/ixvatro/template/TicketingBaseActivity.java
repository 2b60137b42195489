/*
 * Hosts a TabbedTicketingActivity inside this screen's single tab. onCreate adds a tab whose
 * content is an empty LinearLayout, creates the tab object as an Activity attached to this screen,
 * and lets it build its views into that layout through onCreateAsTab. Resume, pause, destroy and
 * key presses are then forwarded to the tab, and activity results also go to TicketingManager. The
 * static creatingHost carries this screen to the tab only while createTab runs.
 */
package com.ixvatro.template;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.events.AvailableTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.MobileTicketingExceptionThrownAppEvent;
import com.ixvatro.efa.ticketing.events.PurchasedTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.ShoppingCartChangedAppEvent;
import com.ixvatro.efa.ticketing.events.TicketPurchaseProgressUpdateAppEvent;
import com.ixvatro.efa.ticketing.events.TicketingAuthenticationStatusChangeAppEvent;
import com.ixvatro.template.tabs.TabbedTicketingActivity;
import com.squareup.otto.Subscribe;

/**
 * Screen hosting the ticketing tab: a TabbedTicketingActivity built into this screen's tab through
 * onCreateAsTab, which gets this screen's lifecycle calls. While shown it is the activity the
 * ticketing backends use for their dialogs and the activities they start.
 */
public abstract class TicketingBaseActivity extends MdvTabActivity {

	/**
	 * Set in onCreate and onResume. It is cleared in onDestroy only when it still points at this
	 * screen, so destroying an older screen leaves a newer one's entry in place.
	 */
	public static TicketingBaseActivity currentTicketingActivity;

	/**
	 * Non-null only inside createTab. The tab's field initializer and any early getResources or
	 * getApplicationContext call read it before the tab's own host field is set.
	 */
	private static TicketingBaseActivity creatingHost;

	private TabbedTicketingActivity ticketingTab;

	/**
	 * The tab, attached to this screen's context and application (so the Activity lifecycle calls
	 * work); it takes its resources from the host from the start.
	 */
	public static class HostedTicketingTab extends TabbedTicketingActivity {
		/**
		 * Field initializers run during the constructor. Instrumentation.newActivity calls that
		 * constructor while creatingHost is set, so this captures the creating screen.
		 */
		private final TicketingBaseActivity host = creatingHost;

		@Override
		public Resources getResources() {
			// A call made before the field initializer has run still sees host as null and uses
			// creatingHost instead.
			return (host != null ? host : creatingHost).getResources();
		}

		@Override
		public Context getApplicationContext() {
			return (host != null ? host : creatingHost).getApplicationContext();
		}

		// Otto finds only the subscriber methods a class declares itself, not inherited ones
		@Subscribe
		public void handleAvailableTicketsLoadedEvent(AvailableTicketsLoadedAppEvent event) {
			// Each override only passes the event on; the @Subscribe annotation on this class's
			// own method is what gets it delivered here.
			super.handleAvailableTicketsLoadedEvent(event);
		}

		@Subscribe
		public void handleMobileTicketingExceptionThrownAppEvent(MobileTicketingExceptionThrownAppEvent event) {
			super.handleMobileTicketingExceptionThrownAppEvent(event);
		}

		@Subscribe
		public void handlePurchasedTicketsLoadedEvent(PurchasedTicketsLoadedAppEvent event) {
			super.handlePurchasedTicketsLoadedEvent(event);
		}

		@Subscribe
		public void handleShoppingCartChangedEvent(ShoppingCartChangedAppEvent event) {
			super.handleShoppingCartChangedEvent(event);
		}

		@Subscribe
		public void handleTicketingAuthenticationStatusChangedAppEvent(TicketingAuthenticationStatusChangeAppEvent event) {
			super.handleTicketingAuthenticationStatusChangedAppEvent(event);
		}

		@Subscribe
		public void handleTicketPurchaseProgressUpdateEvent(TicketPurchaseProgressUpdateAppEvent event) {
			super.handleTicketPurchaseProgressUpdateEvent(event);
		}
	}

	/**
	 * newActivity builds and attaches the tab with this screen's application, a new intent for
	 * this class, this screen's ActivityInfo and title, this screen as parent, and TAB_TAG as id.
	 * The finally block clears creatingHost on success and failure alike, so the static never
	 * keeps a screen after the call.
	 */
	private TabbedTicketingActivity createTab() {
		try {
			creatingHost = this;
			return (TabbedTicketingActivity) new Instrumentation().newActivity(HostedTicketingTab.class, this, null, getApplication(),
					new Intent(this, getClass()), getPackageManager().getActivityInfo(getComponentName(), 0), getTitle(), this,
					TabbedTicketingActivity.TAB_TAG, null);
		} catch (PackageManager.NameNotFoundException e) {
			// Either failure leaves no tab to host, so it is rethrown unchecked and onCreate
			// fails.
			throw new IllegalStateException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			creatingHost = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the tab is built, so the static already points here while onCreateAsTab runs.
		currentTicketingActivity = this;
		setContentView(R.layout.ticketing_base);
		setActionBar(new ActionBarController(findViewById(R.id.ticketing_root), R.id.action_bar_icon, -1, R.id.action_bar_action_container));

		final LinearLayout tabRoot = new LinearLayout(this);
		TabHost tabHost = getTabHost();
		// The tab gets an empty indicator. Its content factory returns the layout made above,
		// which the tab fills in onCreateAsTab after the tab has been added.
		tabHost.addTab(tabHost.newTabSpec(TabbedTicketingActivity.TAB_TAG).setIndicator("").setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return tabRoot;
			}
		}));

		ticketingTab = createTab();
		// The tab receives the same saved state that this screen received.
		ticketingTab.onCreateAsTab(this, tabRoot, savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so the static is already current while the resume calls run.
		currentTicketingActivity = this;
		super.onResume();
		// The tab resumes after the host and, in onPause, pauses before it.
		ticketingTab.onResume();
	}

	@Override
	protected void onPause() {
		ticketingTab.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The tab is destroyed before the host.
		ticketingTab.onDestroy();
		super.onDestroy();
		if (currentTicketingActivity == this)
			currentTicketingActivity = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The tab sees a key only while its tab is the current one. If the tab consumes the key,
		// the host's handling is skipped. The null check covers keys that arrive before onCreate
		// has created the tab.
		if (ticketingTab != null && TabbedTicketingActivity.TAB_TAG.equals(getTabHost().getCurrentTabTag()) && ticketingTab.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to TicketingManager as well, after the superclass has handled them.
		TicketingManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void showTab(String id) {
		getTabHost().setCurrentTabByTag(id);
	}
}
