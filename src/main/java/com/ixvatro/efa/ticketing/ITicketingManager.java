/*
 * Contract of the app-wide ticketing component. It is set up with inject and released with
 * teardown, and it answers per-backend questions by backend name. It also loads available and
 * purchased tickets, keeps a shopping cart and the ticket being bought or shown, and creates the
 * views that ticketing screens display. Loading and purchase methods return nothing; their outcome
 * arrives as app events on the queue passed to inject.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.Map;

/**
 * Ticketing of the app over all configured backends: available tickets, shopping cart, purchase
 * and purchased tickets. Results are posted as app events on the injected queue.
 */
public interface ITicketingManager {

	/**
	 * Supplies the queue that results are posted on, so it comes before the loading and purchase
	 * calls.
	 */
	public void inject(Context context, AppEventsQueue appEventsQueue) throws MobileTicketingException;

	public void teardown();

	public boolean isTicketingEnabled();

	/**
	 * The backend name is the one MobileTicketing.getName returns, by default the backend's simple
	 * class name.
	 */
	public boolean supportsPurchasedTicketsManagement(String ticketingBackend);

	public boolean userIsAllowedToUseTicketingSystem(String ticketingBackend);

	public void loadAvailableTickets(Trip trip, Context context);

	public void loadPurchasedTickets();

	public void addToCart(Ticket ticket);

	public void removeTicketFromShoppingCart(Ticket ticket);

	public void clearShoppingCart();

	public List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart();

	public void purchaseTickets();

	public void setTicketAboutToPurchase(Ticket ticket);

	public Ticket getTicketAboutToPurchase();

	public void setDisplayedTicket(Ticket ticket);

	public Ticket getDisplayedTicket();

	public void updateTicketOptions(Ticket ticket);

	public void verifyTicketOptions(Ticket ticket, IGenericProgressListener listener);

	public void loadDataForTicketOption(Context context, int ticketOptionIndex, GenericCollectionLoaderListener listener, Map<String, String> searchTerms);

	public boolean showButtonbarOnAdditionalTicketOptionsActivity();

	public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket);

	public View createHeaderViewForTickets(Context context, List<Ticket> tickets);

	/**
	 * The dialog's outcome goes to callback, whose methods cover a successful login and a
	 * MobileTicketingException.
	 */
	public Dialog createAuthenticationView(Context context, AuthenticatorCallback callback, Ticket ticket);

	public LinearLayout createShoppingCartDisclaimerView(Context context);

	public LinearLayout createTicketView(Context context, Ticket ticket, MobileTicketingUI.TicketDetailsViewCallback callback);
}
