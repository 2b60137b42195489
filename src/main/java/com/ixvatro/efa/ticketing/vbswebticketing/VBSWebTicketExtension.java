package com.ixvatro.efa.ticketing.vbswebticketing;

import com.ixvatro.efa.ticketing.TicketExtension;

/**
 * The sales service's ticket type of a ticket purchasable through VBSWebTicketing.
 */
public class VBSWebTicketExtension extends TicketExtension {
	/**
	 * Sent as "ticketType" in the purchase order.
	 */
	public String ticketType;
}
