/*
 * Runs ticketing over the backends listed in the app configuration, which createBackends builds
 * lazily and teardown resets. A trip's available tickets are requested from every backend at once
 * and merged in an AvailableTicketsSharedResult, which posts a single event when the last backend
 * has answered. A purchase runs separately for each ticket in the cart, and a shared counter posts
 * the finished state after the last answer. Results reach the screens only as events, on the
 * injected queue or on the global one before inject. The cart, the ticket about to be purchased
 * and the displayed ticket are kept here so the screens can share them.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.ui.views.OdvInputSeparatedFieldsListview;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.dummy.AsyncDummyMobileTicketing;
import com.ixvatro.efa.ticketing.events.AvailableTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.MobileTicketingExceptionThrownAppEvent;
import com.ixvatro.efa.ticketing.events.PurchasedTicketsLoadedAppEvent;
import com.ixvatro.efa.ticketing.events.ShoppingCartChangedAppEvent;
import com.ixvatro.efa.ticketing.events.TicketPurchaseProgressUpdateAppEvent;
import com.ixvatro.efa.ticketing.events.TicketingAuthenticationStatusChangeAppEvent;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketing;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketingSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The ticketing of the app over the backends named in AppConfig.Ticketing_Backends (by their
 * names: AsyncDummyMobileTicketing, VBSWebTicketing, HandyTicketDELib).
 */
public class TicketingManager implements ITicketingManager {

	private static final String LOG_TAG = "TicketingManager";
	/**
	 * Created lazily by getInstance, so one instance holds the cart and the backends for the whole
	 * app.
	 */
	private static TicketingManager instance;

	/**
	 * Application context, set by the first createBackends call and kept afterwards; used for
	 * strings, assets and the storage database.
	 */
	private Context context;
	private AppEventsQueue eventsQueue;
	/**
	 * Kept in the order of AppConfig.Ticketing_Backends. Teardown empties it, so the next
	 * createBackends call builds it again.
	 */
	private final List<MobileTicketing> backends = new ArrayList<MobileTicketing>();
	/**
	 * Only backends that have settings add an entry here (VBSWebTicketing), so loadSettings and
	 * saveSettings reach every one of them together.
	 */
	private final List<TicketingSettings> settings = new ArrayList<TicketingSettings>();
	private TicketingStorageManager storageManager;
	private final List<Ticket> shoppingCart = new ArrayList<Ticket>();
	private Ticket ticketAboutToPurchase;
	private Ticket displayedTicket;
	/**
	 * The request of the latest loadAvailableTickets call. An older request still merges its
	 * results but never posts them.
	 */
	private AvailableTicketsSharedResult currentAvailableTicketsResult;
	/**
	 * Keeps the full stop list of each option, so a search always filters all stops even after
	 * option.odvs was narrowed. An entry goes away once its option is no longer referenced
	 * elsewhere.
	 */
	private final Map<TicketOption, List<Odv>> allOdvsOfOption = new WeakHashMap<TicketOption, List<Odv>>();

	/**
	 * Collects the available tickets of one trip from all backends and posts them once every
	 * backend has answered.
	 */
	public class AvailableTicketsSharedResult {
		/**
		 * Backends still to report; the merged tickets are posted when this reaches zero.
		 */
		private int pending;
		private final List<Ticket> tickets = new ArrayList<Ticket>();
		/**
		 * Stays false when every backend only reported an error, so no empty ticket list is posted
		 * then.
		 */
		private boolean anyResult = false;

		AvailableTicketsSharedResult(int backendCount) {
			pending = backendCount;
		}

		/**
		 * Adds a backend's tickets; a ticket already there (same uid) is replaced when the new one
		 * is purchasable. complete says the backend sends no further results.
		 */
		public synchronized void addResult(Trip trip, List<Ticket> newTickets, boolean complete) {
			anyResult = true;
			// Tickets are matched by uid. If one backend gives uid x as not purchasable and
			// another gives x as purchasable, the second replaces the first. A ticket with a null
			// uid never matches an entry and is always added.
			for (Ticket ticket : newTickets) {
				int index = indexOf(ticket);
				if (index < 0)
					tickets.add(ticket);
				else if (ticket.isPurchasable() && !tickets.get(index).isPurchasable())
					tickets.set(index, ticket);
			}
			// A backend may send several partial results with complete false; only its final one
			// counts it as done.
			if (complete)
				backendDone();
		}

		/**
		 * An error still counts the backend as done, so the other backends' tickets are posted.
		 * With two backends where one fails and one returns tickets, pending goes 2, 1, 0, and
		 * both the error event and the tickets are posted.
		 */
		public synchronized void reportError(AvailableTicketsLoadingException e) {
			post(new MobileTicketingExceptionThrownAppEvent(e));
			backendDone();
		}

		/**
		 * Linear search; entries without a uid are skipped.
		 */
		private int indexOf(Ticket ticket) {
			for (int i = 0; i < tickets.size(); i++) {
				String uid = tickets.get(i).getUid();
				if (uid != null && uid.equals(ticket.getUid()))
					return i;
			}
			return -1;
		}

		private void backendDone() {
			pending--;
			// Posts a copy, so listeners do not share the list this object keeps merging into.
			if (pending == 0 && anyResult && this == currentAvailableTicketsResult)
				post(new AvailableTicketsLoadedAppEvent(new ArrayList<Ticket>(tickets)));
		}
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized TicketingManager getInstance() {
		if (instance == null)
			instance = new TicketingManager();
		return instance;
	}

	private void post(Object event) {
		// Falls back to the global queue, so posting works before inject has supplied one.
		AppEventsQueue queue = eventsQueue != null ? eventsQueue : AppEventsQueue.getInstance();
		queue.post(event);
	}

	/**
	 * Can be called repeatedly, because backends are built only while the list is empty. A
	 * configuration naming only unknown backends therefore rebuilds and warns on every call.
	 */
	private synchronized void createBackends(Context context) {
		// The first caller's context wins; its application context is stored so no activity is
		// held.
		if (this.context == null)
			this.context = context.getApplicationContext();
		String[] names = AppConfig.getInstance().Ticketing_Backends;
		if (!backends.isEmpty() || names == null)
			return;
		SharedPreferences prefs = ProfileManager.getInstance(this.context).getCurrentEfaPrefs();
		for (String name : names) {
			if ("AsyncDummyMobileTicketing".equals(name)) {
				backends.add(new AsyncDummyMobileTicketing());
			} else if ("VBSWebTicketing".equals(name)) {
				// The settings object is shared with the backend and also listed in settings, so
				// loadSettings and saveSettings reach it.
				VBSWebTicketingSettings s = new VBSWebTicketingSettings(prefs);
				settings.add(s);
				VBSWebTicketing vbs = new VBSWebTicketing(s);
				// the app's ticket keys and the sales service's ticket types, "key;type" a line
				try {
					// A missing mapping asset only logs a warning; the backend is still added.
					vbs.loadTicketMapping(TextHelper.readByLine(this.context.getAssets().open("vbs_ticket_mapping.csv")));
				} catch (IOException e) {
					MDVLogger.w(LOG_TAG, "No ticket mapping for VBSWebTicketing");
				}
				backends.add(vbs);
			} else if ("HandyTicketDELib".equals(name)) {
				backends.add(new HandyTicketDELib());
			} else {
				// Unknown names are skipped with a warning, leaving the other backends usable.
				MDVLogger.w(LOG_TAG, "Unknown ticketing backend " + name);
			}
		}
	}

	/**
	 * Returns null for an unknown or null name; if two backends share a name, the first wins.
	 */
	private MobileTicketing getBackend(String name) {
		for (MobileTicketing backend : backends) {
			if (backend.getName().equals(name))
				return backend;
		}
		return null;
	}

	/**
	 * Returns the UI of the backend the ticket was assigned to, or null when the ticket, its
	 * backend or that backend's name is missing.
	 */
	private MobileTicketingUI getUI(Ticket ticket) {
		MobileTicketing backend = ticket == null ? null : getBackend(ticket.getSelectedTicketingBackend());
		return backend == null ? null : backend.getUI();
	}

	@Override
	public synchronized void inject(Context context, AppEventsQueue appEventsQueue) throws MobileTicketingException {
		// Backends must exist before the storage is set up, because each one registers its storage
		// with the new manager.
		eventsQueue = appEventsQueue;
		createBackends(context);
		// The storage is set up once per inject/teardown cycle. Backends built earlier by another
		// call still get their storage here while storageManager is null.
		if (storageManager == null) {
			storageManager = new TicketingStorageManager(this.context);
			for (MobileTicketing backend : backends)
				backend.initStorageBackend(storageManager);
		}
	}

	@Override
	public synchronized void teardown() {
		if (storageManager != null) {
			storageManager.teardown();
			storageManager = null;
		}
		// the backends hold the closed database: the next inject creates them again
		backends.clear();
		// Settings are cleared along with the backends, because they are rebuilt together.
		settings.clear();
	}

	@Override
	public boolean isTicketingEnabled() {
		// Depends only on the configuration, not on whether the backends were built.
		String[] names = AppConfig.getInstance().Ticketing_Backends;
		return names != null && names.length > 0;
	}

	@Override
	public boolean supportsPurchasedTicketsManagement(String ticketingBackend) {
		for (MobileTicketing backend : backends) {
			// A null name asks whether any backend manages purchased tickets.
			if ((ticketingBackend == null || backend.getName().equals(ticketingBackend)) && backend.supportsPurchasedTicketsManagement())
				return true;
		}
		return false;
	}

	@Override
	public boolean userIsAllowedToUseTicketingSystem(String ticketingBackend) {
		// False both for an unknown backend and for a user who is not logged in.
		MobileTicketing backend = getBackend(ticketingBackend);
		return backend != null && backend.userIsAuthenticated();
	}

	@Override
	public void loadAvailableTickets(final Trip trip, Context context) {
		// Builds the backends on first use so this works before inject; it does not set up
		// storage.
		createBackends(context);
		final AvailableTicketsSharedResult result;
		synchronized (this) {
			// At least one report is pending, because with no backends the fallback loader below
			// reports once.
			result = new AvailableTicketsSharedResult(Math.max(1, backends.size()));
			currentAvailableTicketsResult = result;
		}
		if (backends.isEmpty()) {
			// no backend: the trip's tickets are shown, none purchasable
			AvailableTicketsLoader loader = new AvailableTicketsLoader();
			loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
				public void onTicketLoadingStarted() {
				}

				public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
					result.addResult(trip, tickets, true);
				}

				public void onTicketsLoadingFailed(Exception error) {
					result.reportError(new AvailableTicketsLoadingException(error));
				}
			});
			loader.loadTickets(context, trip);
			return;
		}
		// A copy is iterated, so a teardown during the loop does not change it. Each backend
		// reports to the shared result, possibly on its own thread.
		for (MobileTicketing backend : new ArrayList<MobileTicketing>(backends))
			backend.loadAvailableTickets(trip, context, result);
	}

	@Override
	public void loadPurchasedTickets() {
		// Backends read their storage here, so the work runs on a separate thread; either the list
		// or one error arrives as an event.
		new Thread(new Runnable() {
			public void run() {
				try {
					post(new PurchasedTicketsLoadedAppEvent(collectPurchasedTickets()));
				} catch (MobileTicketingException e) {
					post(new MobileTicketingExceptionThrownAppEvent(new PurchasedTicketsLoadingException(e)));
				}
			}
		}).start();
	}

	/**
	 * One failing backend aborts the whole collection, so the caller gets an error rather than a
	 * partial list. Backends without purchased ticket management are skipped.
	 */
	private List<Ticket> collectPurchasedTickets() throws MobileTicketingException {
		List<Ticket> tickets = new ArrayList<Ticket>();
		for (MobileTicketing backend : new ArrayList<MobileTicketing>(backends)) {
			if (backend.supportsPurchasedTicketsManagement())
				tickets.addAll(backend.loadPurchasedTickets());
		}
		return tickets;
	}

	private void postShoppingCart() {
		// Every change posts a fresh copy of the cart.
		post(new ShoppingCartChangedAppEvent(getTicketsInShoppingCart()));
	}

	@Override
	public void addToCart(Ticket ticket) {
		// Null is ignored; duplicates are kept, so the same ticket can be in the cart twice.
		if (ticket == null)
			return;
		synchronized (shoppingCart) {
			shoppingCart.add(ticket);
		}
		postShoppingCart();
	}

	@Override
	public void removeTicketFromShoppingCart(Ticket ticket) {
		synchronized (shoppingCart) {
			// Drops only the first equal entry. Listeners are notified even when nothing was
			// removed.
			shoppingCart.remove(ticket);
		}
		postShoppingCart();
	}

	@Override
	public void clearShoppingCart() {
		synchronized (shoppingCart) {
			shoppingCart.clear();
		}
		postShoppingCart();
	}

	@Override
	public List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart() {
		synchronized (shoppingCart) {
			// Returns a copy, so callers can iterate it while the cart changes.
			return new ArrayList<ShoppingCart.ShoppingCartItem>(shoppingCart);
		}
	}

	/**
	 * Buys every ticket in the cart through its backend. A ticket leaves the cart only when its
	 * backend reports it purchased; failures are posted as PurchaseTicketException.
	 */
	@Override
	public void purchaseTickets() {
		final List<Ticket> tickets;
		synchronized (shoppingCart) {
			// The copy is taken under the lock, so cart changes made by the callbacks below do not
			// affect the loop.
			tickets = new ArrayList<Ticket>(shoppingCart);
		}
		// An empty cart posts no progress events at all.
		if (tickets.isEmpty())
			return;
		post(new TicketPurchaseProgressUpdateAppEvent(TicketPurchaseProgressUpdateAppEvent.STATE_STARTED, null));
		// One-element arrays give the anonymous callbacks shared mutable state; pending counts the
		// tickets not yet answered.
		final int[] pending = { tickets.size() };
		// Set when at least one ticket was bought through a backend that manages purchased
		// tickets, so the list is reloaded at the end.
		final boolean[] purchasedWithManagement = { false };
		for (final Ticket ticket : tickets) {
			final MobileTicketing backend = getBackend(ticket.getSelectedTicketingBackend());
			MobileTicketingCallback callback = new MobileTicketingCallback() {
				// Each callback belongs to one ticket; answered guards against a backend reporting
				// more than once.
				private boolean answered = false;

				public void ticketPurchased(Ticket purchased) {
					if (!answer())
						return;
					removeTicketFromShoppingCart(ticket);
					if (backend.supportsPurchasedTicketsManagement())
						purchasedWithManagement[0] = true;
					done();
				}

				public void exceptionThrown(MobileTicketingException e) {
					if (!answer())
						return;
					// a direct purchase (cart not shown) leaves nothing in the cart to be bought again
					if (backend == null || !backend.supportsPurchasedTicketsManagement())
						removeTicketFromShoppingCart(ticket);
					// null: the user cancelled
					if (e != null)
						post(new MobileTicketingExceptionThrownAppEvent(e instanceof PurchaseTicketException ? e : new PurchaseTicketException(e.getMessage())));
					done();
				}

				// Returns true only for the first report, so pending is decremented once per
				// ticket. If a backend calls exceptionThrown and then ticketPurchased, the second
				// call is ignored.
				private synchronized boolean answer() {
					boolean first = !answered;
					answered = true;
					return first;
				}

				private void done() {
					synchronized (pending) {
						// With three tickets, pending goes 3, 2, 1, 0, and only the answer that
						// reaches 0 posts STATE_FINISHED and the reload, on whichever thread
						// delivered it.
						if (--pending[0] > 0)
							return;
					}
					post(new TicketPurchaseProgressUpdateAppEvent(TicketPurchaseProgressUpdateAppEvent.STATE_FINISHED, null));
					if (purchasedWithManagement[0]) {
						try {
							// The reload runs synchronously on the callback's thread.
							post(new TicketPurchaseProgressUpdateAppEvent(TicketPurchaseProgressUpdateAppEvent.STATE_PURCHASED_TICKETS_UPDATED, collectPurchasedTickets()));
						} catch (MobileTicketingException e) {
							post(new MobileTicketingExceptionThrownAppEvent(new PurchasedTicketsLoadingException(e)));
						}
					}
				}
			};
			// A ticket with no known backend, or one that is not purchasable, fails at once
			// through the same callback, so the counter and cart rules still apply. Without a
			// context the message is just the ticket's name.
			if (backend == null || !ticket.isPurchasable())
				callback.exceptionThrown(new PurchaseTicketException(context == null ? ticket.getName() : context.getString(R.string.ticket_not_purchasable, ticket.getName())));
			else
				backend.purchaseTicket(ticket, callback);
		}
	}

	@Override
	public void setTicketAboutToPurchase(Ticket ticket) {
		ticketAboutToPurchase = ticket;
	}

	@Override
	public Ticket getTicketAboutToPurchase() {
		return ticketAboutToPurchase;
	}

	@Override
	public void setDisplayedTicket(Ticket ticket) {
		displayedTicket = ticket;
	}

	@Override
	public Ticket getDisplayedTicket() {
		return displayedTicket;
	}

	@Override
	public void updateTicketOptions(Ticket ticket) {
		// Only stores the ticket as the one about to be purchased, so later option loads read its
		// options.
		ticketAboutToPurchase = ticket;
	}

	/**
	 * The options are valid when every option has a value.
	 */
	@Override
	public void verifyTicketOptions(Ticket ticket, IGenericProgressListener listener) {
		listener.onStarted();
		// A null ticket is invalid, a ticket without options is valid, and otherwise every option
		// must be valid. The listener is called synchronously and gets a message only when the
		// options are invalid and a context is known.
		boolean valid = ticket != null;
		if (ticket != null && ticket.getTicketOptions() != null) {
			for (TicketOption option : ticket.getTicketOptions())
				valid &= option.isValid();
		}
		listener.onFinished(valid, valid || context == null ? null : context.getString(R.string.ticket_options_incomplete));
	}

	/**
	 * Gives the choices of an option of the ticket about to be purchased: its stops (filtered by
	 * the search terms for a complex search), its routes or its generic values.
	 */
	@Override
	public void loadDataForTicketOption(Context context, int ticketOptionIndex, GenericCollectionLoaderListener listener, Map<String, String> searchTerms) {
		// Fails when there is no ticket, when it has no options or when the index is negative.
		TicketOption option = ticketAboutToPurchase == null || ticketAboutToPurchase.getTicketOptions() == null || ticketOptionIndex < 0 ? null
				: ticketAboutToPurchase.getTicketOptions().get(ticketOptionIndex);
		if (option == null) {
			listener.onCollectionLoadingFailed(null, context.getString(R.string.ticket_options_incomplete), 0);
			return;
		}
		List<String> result = new ArrayList<String>();
		// Stops take precedence over routes, and routes over generic data; only one kind is
		// listed.
		if (option.odvs != null) {
			// The first load keeps the option's full list.
			if (!allOdvsOfOption.containsKey(option))
				allOdvsOfOption.put(option, option.odvs);
			List<Odv> found = new ArrayList<Odv>();
			// Suppose the full stops are A, B and C and the name term matches B and C. The result
			// lists B and C, and option.odvs becomes [B, C]. A later search with empty terms lists
			// all three again from the map.
			for (Odv odv : allOdvsOfOption.get(option)) {
				if (searchTerms == null || (matches(odv.getPlaceName(), searchTerms.get(OdvInputSeparatedFieldsListview.FIELD_PLACE))
						&& matches(odv.getName(), searchTerms.get(OdvInputSeparatedFieldsListview.FIELD_NAME)))) {
					found.add(odv);
					result.add(odv.getFullName());
				}
			}
			// the list positions select from odvs
			option.odvs = found;
		} else if (option.routeTitles != null) {
			for (TicketOption.TicketOptionViaRoute route : option.routeTitles)
				result.add(route.title);
		} else if (option.data != null) {
			result.addAll(option.data.values());
		}
		listener.onCollectionLoadingFinished(result);
	}

	private static boolean matches(String value, String term) {
		// A null or empty term matches anything. Otherwise this is a case-insensitive substring
		// test, which a null value fails.
		return term == null || term.length() == 0 || (value != null && value.toLowerCase().contains(term.toLowerCase()));
	}

	@Override
	public boolean showButtonbarOnAdditionalTicketOptionsActivity() {
		return true;
	}

	@Override
	public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket) {
		return true;
	}

	@Override
	public View createHeaderViewForTickets(Context context, List<Ticket> tickets) {
		// The first backend, in configuration order, that offers a header wins.
		for (MobileTicketing backend : backends) {
			MobileTicketingUI ui = backend.getUI();
			View view = ui == null ? null : ui.generateAvailableTicketsListHeaderView(context, tickets);
			if (view != null)
				return view;
		}
		return null;
	}

	/**
	 * The login dialog of the ticket's backend; a successful login is also posted as
	 * TicketingAuthenticationStatusChangeAppEvent.
	 */
	@Override
	public Dialog createAuthenticationView(Context context, final AuthenticatorCallback callback, Ticket ticket) {
		MobileTicketingUI ui = getUI(ticket);
		if (ui == null)
			return null;
		// Wraps the callback so a successful login is also posted; the started and failure reports
		// are passed through unchanged.
		return ui.generateWelcomeView(context, new AuthenticatorCallback() {
			@Override
			public void onAuthenticationProcessStarted() {
				callback.onAuthenticationProcessStarted();
			}

			@Override
			public void onExceptionThrown(MobileTicketingException e) {
				callback.onExceptionThrown(e);
			}

			@Override
			public void onUserLoggedIn() {
				callback.onUserLoggedIn();
				post(new TicketingAuthenticationStatusChangeAppEvent(true));
			}
		});
	}

	@Override
	public LinearLayout createShoppingCartDisclaimerView(Context context) {
		// The cart stays locked while the UIs are asked; the first cart ticket whose backend
		// offers a disclaimer decides.
		synchronized (shoppingCart) {
			for (Ticket ticket : shoppingCart) {
				MobileTicketingUI ui = getUI(ticket);
				LinearLayout disclaimer = ui == null ? null : ui.generateShoppingCartDisclaimer(context);
				if (disclaimer != null)
					return disclaimer;
			}
		}
		return null;
	}

	@Override
	public LinearLayout createTicketView(Context context, Ticket ticket, MobileTicketingUI.TicketDetailsViewCallback callback) {
		MobileTicketingUI ui = getUI(ticket);
		LinearLayout view = ui == null || ticket == null ? null : ui.generateTicketDetailsView(ticket, context, callback);
		// If the backend has no UI or gives no view, a plain layout shows the ticket's name, left
		// empty for a null ticket.
		if (view == null) {
			view = new LinearLayout(context);
			TextView name = new TextView(context);
			name.setText(ticket == null ? "" : ticket.getName());
			view.addView(name);
		}
		return view;
	}

	/**
	 * The settings categories of the backends, added to the screen.
	 */
	public List<PreferenceCategory> createPreferenceCategories(Context context, PreferenceScreen preferenceScreen) {
		// Builds the backends here, so their settings entries exist before the screen is filled.
		createBackends(context);
		List<PreferenceCategory> categories = new ArrayList<PreferenceCategory>();
		for (MobileTicketing backend : backends) {
			MobileTicketingUI ui = backend.getUI();
			PreferenceCategory category = ui == null ? null : ui.generatePreferenceCatgory(context, preferenceScreen);
			if (category != null)
				categories.add(category);
		}
		return categories;
	}

	public void loadSettings(List<PreferenceCategory> categories) {
		// Each settings object reads from the preferences it was built with.
		for (TicketingSettings s : settings)
			s.load();
	}

	public void saveSettings(List<PreferenceCategory> categories, SharedPreferences preferences) {
		// Each settings object writes to the preferences it was built with.
		for (TicketingSettings s : settings)
			s.save();
	}

	/**
	 * Hands the result of an activity a backend started to the backends.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first backend that returns true handles the result, and the rest are not asked.
		for (MobileTicketing backend : new ArrayList<MobileTicketing>(backends)) {
			if (backend.onActivityResult(requestCode, resultCode, data))
				return;
		}
	}
}
