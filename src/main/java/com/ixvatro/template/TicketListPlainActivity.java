package com.ixvatro.template;

/**
 * Ticketing screen opened without a trip; it shows the page last shown (first the available
 * tickets).
 */
public class TicketListPlainActivity extends TicketingBaseActivity {
}
