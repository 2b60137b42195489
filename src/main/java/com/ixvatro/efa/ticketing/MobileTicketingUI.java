package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * The views a ticketing backend adds to the ticketing screens and the settings.
 */
public abstract class MobileTicketingUI {

	/**
	 * Actions offered on the details view of a purchased ticket.
	 */
	public interface TicketDetailsViewCallback {
		public void onTicketDetailsActionRepurchaseTicket(View view, Ticket ticket);

		public void onTicketDetailsActionDeleteTicket(View view, Ticket ticket);
	}

	/**
	 * Adds the backend's settings category to the screen.
	 *
	 * @return the category, null if the backend has no settings
	 */
	public abstract PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen preferenceScreen);

	/**
	 * When this returns null, TicketingManager shows a plain view with just the ticket's name.
	 */
	public abstract LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback);

	/**
	 * @return the login dialog, which reports to callback
	 */
	public abstract Dialog generateWelcomeView(Context context, AuthenticatorCallback callback);

	/**
	 * @return the terms shown in the shopping cart, null for none
	 */
	public LinearLayout generateShoppingCartDisclaimer(Context context) {
		// The first ticket in the cart whose backend returns a disclaimer decides the one shown.
		return null;
	}

	/**
	 * @return a view above the list of available tickets, null for none
	 */
	public View generateAvailableTicketsListHeaderView(Context context, List<Ticket> ticketList) {
		// Only the first backend, in configured order, that returns a header has it shown.
		return null;
	}

	/**
	 * @return a view that starts a purchase without choosing a ticket, null for none
	 */
	public View generateCommonPurchaseView(Context context, List<Ticket> ticketList) {
		return null;
	}
}
