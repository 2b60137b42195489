package com.ixvatro.efa.ticketing.exceptions;

/**
 * Reading or writing the ticketing database failed.
 */
public class TicketingStorageException extends MobileTicketingException {

	public TicketingStorageException(String s) {
		super(s);
	}

	/**
	 * Wraps the database error that made the read or write fail.
	 */
	public TicketingStorageException(Throwable throwable) {
		super(throwable);
	}
}
