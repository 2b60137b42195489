/*
 * Carries the MobileTicketingException of a failed ticketing operation to listeners;
 * TicketingManager posts it for loading and purchase failures.
 */
package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * Posted when a ticketing operation failed.
 */
public class MobileTicketingExceptionThrownAppEvent {

	private final MobileTicketingException exception;

	public MobileTicketingExceptionThrownAppEvent(MobileTicketingException exception) {
		this.exception = exception;
	}

	public MobileTicketingException getException() {
		return exception;
	}
}
