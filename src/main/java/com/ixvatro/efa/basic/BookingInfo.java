package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * Booking hint of a partial trip that must be reserved in advance (e.g. a call bus).
 */
public class BookingInfo implements Serializable {

	/**
	 * Both fields stay null until set. They are serialized along with the PartialTrip that holds
	 * this object.
	 */
	private String label;
	private String bookingLink;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getBookingLink() {
		return bookingLink;
	}

	public void setBookingLink(String bookingLink) {
		this.bookingLink = bookingLink;
	}
}
