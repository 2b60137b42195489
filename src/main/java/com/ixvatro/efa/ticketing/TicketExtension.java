package com.ixvatro.efa.ticketing;

import java.io.Serializable;

/**
 * Backend specific data carried by a ticket.
 */
public abstract class TicketExtension implements Serializable {
}
