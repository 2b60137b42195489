package com.ixvatro.efa.ticketing.events;

/**
 * Posted when the user logged in to (or out of) a ticketing backend.
 */
public class TicketingAuthenticationStatusChangeAppEvent {

	/**
	 * True after a login, false after a logout; the value is fixed once the event exists.
	 */
	private final boolean userLoggedIn;

	public TicketingAuthenticationStatusChangeAppEvent(boolean userLoggedIn) {
		this.userLoggedIn = userLoggedIn;
	}

	public boolean isUserLoggedIn() {
		return userLoggedIn;
	}
}
