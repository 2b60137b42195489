package com.ixvatro.efa.ticketing.exceptions;

/**
 * Loading the tickets available for a trip failed.
 */
public class AvailableTicketsLoadingException extends MobileTicketingException {

	public AvailableTicketsLoadingException(String s) {
		super(s);
	}

	/**
	 * Wraps the loader's error, as reported to onTicketsLoadingFailed.
	 */
	public AvailableTicketsLoadingException(Throwable throwable) {
		super(throwable);
	}
}
