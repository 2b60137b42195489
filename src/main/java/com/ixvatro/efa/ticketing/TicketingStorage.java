package com.ixvatro.efa.ticketing;

import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.List;

/**
 * Storage of a backend's purchased tickets in the ticketing database. The schema is given as a list
 * of statements; entry i brings the schema from version i to version i + 1.
 */
public abstract class TicketingStorage {

	protected SQLiteDatabase db;

	public TicketingStorage(SQLiteDatabase db) {
		this.db = db;
	}

	protected abstract String[] getUpdates();

	/**
	 * Runs the statements not yet applied to a schema of the given version.
	 *
	 * @return the version reached
	 */
	public int update(int version) throws TicketingStorageException {
		String[] updates = getUpdates();
		try {
			// Applies entries from version on. For example, version 1 with three entries runs
			// entries 1 and 2 and returns 3. A version at or past the length runs nothing.
			for (; version < updates.length; version++)
				db.execSQL(updates[version]);
		} catch (Exception e) {
			// Statements before the failing one stay applied, but the version they reached isn't
			// returned.
			throw new TicketingStorageException(e.getLocalizedMessage());
		}
		return version;
	}

	public abstract List<Ticket> loadPurchasedTickets() throws TicketingStorageException;

	public abstract void savePurchasedTicket(Ticket ticket) throws TicketingStorageException;
}
