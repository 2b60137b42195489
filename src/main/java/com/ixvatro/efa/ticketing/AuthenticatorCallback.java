package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * Receives the outcome of a backend's login / authentication process.
 */
public abstract class AuthenticatorCallback {

	/**
	 * An optional hook, empty by default; only the other two must be implemented.
	 */
	public void onAuthenticationProcessStarted() {
	}

	public abstract void onExceptionThrown(MobileTicketingException e);

	public abstract void onUserLoggedIn();
}
