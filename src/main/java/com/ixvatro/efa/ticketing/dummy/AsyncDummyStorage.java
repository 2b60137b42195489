/*
 * Persists purchased tickets in a local SQLite table and reads them back as Ticket objects. The
 * base class receives the database, and getUpdates supplies the schema steps in order: first
 * creating the table, then adding three date columns. savePurchasedTicket writes one row per call,
 * and loadPurchasedTickets reads every row back. Both methods print the stack trace of any failure
 * and rethrow it as TicketingStorageException with the original message.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AsyncDummyStorage extends TicketingStorage {

    final static String TABLE_NAME = "TicketsAsyncDummy";
    private final String createTableStatement = "create table " + TABLE_NAME + "(" + BaseColumns._ID + " integer primary key autoincrement, name text not null, fare real not null)";


    public AsyncDummyStorage(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected String[] getUpdates() {
        // The alter statements assume the table from the first entry already exists, so this order
        // must be kept and new steps appended at the end.
        return new String[]{createTableStatement, "alter table " + TABLE_NAME + " add column purchasedAt integer",
                "alter table " + TABLE_NAME + " add column validFrom integer", "alter table " + TABLE_NAME + " add column validTo integer"};
    }

    @Override
    public List<Ticket> loadPurchasedTickets() throws TicketingStorageException {
        List<Ticket> retVal = new ArrayList<Ticket>();
        try {
            // All columns of all rows are read with no filter or ordering, so the list follows the
            // order SQLite returns rows in.
            Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));
                float fare = c.getFloat(c.getColumnIndex("fare"));

                Ticket ticket = new Ticket();
                ticket.setName(name);
                ticket.setFare(fare);
                // The three dates are stored as epoch milliseconds in integer columns and rebuilt
                // with new Date(long).
                ticket.setPurchasedAt(new Date(c.getLong(c.getColumnIndex("purchasedAt"))));
                ticket.setValidFrom(new Date(c.getLong(c.getColumnIndex("validFrom"))));
                ticket.setValidTo(new Date(c.getLong(c.getColumnIndex("validTo"))));
                retVal.add(ticket);
            }
            c.close();
            return retVal;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TicketingStorageException(e.getLocalizedMessage());
        }
    }

    @Override
    public void savePurchasedTicket(Ticket ticket) throws TicketingStorageException {
        try {
            String name = ticket.getName();
            Float fare = ticket.getFare();

            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("fare", fare);
            // getTime converts each date to epoch milliseconds to match the integer columns; a
            // null date throws here, and the catch turns that into TicketingStorageException.
            values.put("purchasedAt", ticket.getPurchasedAt().getTime());
            values.put("validFrom", ticket.getValidFrom().getTime());
            values.put("validTo", ticket.getValidTo().getTime());

            // _ID is not put into the values, so the autoincrement primary key assigns it.
            db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TicketingStorageException(e.getLocalizedMessage());
        }
    }
}
