/*
 * Exception type for a failed load of purchased tickets, carrying either a message or the
 * underlying cause.
 */
package com.ixvatro.efa.ticketing.exceptions;

/**
 * Loading the purchased tickets failed.
 */
public class PurchasedTicketsLoadingException extends MobileTicketingException {

	public PurchasedTicketsLoadingException(String s) {
		super(s);
	}

	public PurchasedTicketsLoadingException(Throwable throwable) {
		super(throwable);
	}
}
