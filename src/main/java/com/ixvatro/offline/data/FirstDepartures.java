/*
 * Decodes and encodes first-departure records, each tying an id to a line, a service restriction
 * and a list of trip launches (a departure time plus a journey pattern). loadFirstDepartures
 * decodes records back to back from one buffer and files each one into up to three caller-owned
 * tables. The inner Departure and Trip classes carry per-trip results, and Departure.gatherNotes
 * pulls notes from a DataManager's note indexes.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

public class FirstDepartures implements IJPDataSerializable {
    public int id;
    public short lineID;
    /**
     * Starts empty so that serialize and getRequiredBytes work on a new instance; deserialize
     * replaces it with an array sized from the record.
     */
    public TripLaunch[] launches = new TripLaunch[0];
    public short serviceRestrictionID;

    /**
     * For each matching record, its id is appended to the ArrayList under its line id in
     * lineToFirstDepartures, when that table is non-null; the list is created on first use.
     * serviceRestrictionToFirstDepartures maps a restriction id to a table from line id to record
     * id, and a later record for the same restriction and line overwrites the earlier one.
     * firstDepartures maps id to record. The last two tables must be non-null. With parID set,
     * scanning stops after the first match.
     */
    public static void loadFirstDepartures(Hashtable<Short, Hashtable<Short, Integer>> serviceRestrictionToFirstDepartures, Hashtable lineToFirstDepartures, Hashtable<Integer, FirstDepartures> firstDepartures, byte[] b, Integer parID) throws MobileOfflineJPException {
        FirstDepartures f = null;
        int ix = 0;
        while (ix < b.length) {
            f = new FirstDepartures();
            ix = f.deserialize(b, ix);
            if (parID == null || f.id == parID.intValue()) {
                if (lineToFirstDepartures != null) {
                    Short lKey = new Short(f.lineID);
                    if (!lineToFirstDepartures.containsKey(lKey)) {
                        lineToFirstDepartures.put(lKey, new ArrayList());
                    }
                    ArrayList lineVector = (ArrayList) lineToFirstDepartures.get(lKey);
                    lineVector.add(new Integer(f.id));
                }
                if (serviceRestrictionToFirstDepartures.containsKey(Short.valueOf(f.serviceRestrictionID))) {
                    Hashtable<Short, Integer> line2Fds = serviceRestrictionToFirstDepartures.get(Short.valueOf(f.serviceRestrictionID));
                    line2Fds.put(Short.valueOf(f.lineID), Integer.valueOf(f.id));
                } else {
                    Hashtable<Short, Integer> line2Fds2 = new Hashtable<>();
                    line2Fds2.put(Short.valueOf(f.lineID), Integer.valueOf(f.id));
                    serviceRestrictionToFirstDepartures.put(Short.valueOf(f.serviceRestrictionID), line2Fds2);
                }
                firstDepartures.put(Integer.valueOf(f.id), f);
                if (parID != null) {
                    return;
                }
            }
        }
    }

    /**
     * Layout is a four-byte id, a two-byte service restriction id, a two-byte line id and a
     * two-byte launch count, followed by a signed two-byte departure time and a two-byte journey
     * pattern id for each launch. Any decoding exception becomes ERROR_DATA_FORMAT_INVALID.
     */
    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public int deserialize(byte[] b, int ix) throws MobileOfflineJPException {
        try {
            this.id = (int) DataConverter.getInstance().getDWORD(b, ix);
            int ix2 = ix + 4;
            this.serviceRestrictionID = (short) DataConverter.getInstance().getWORD(b, ix2);
            int ix3 = ix2 + 2;
            this.lineID = (short) DataConverter.getInstance().getWORD(b, ix3);
            int ix4 = ix3 + 2;
            int len = (short) DataConverter.getInstance().getWORD(b, ix4);
            int ix5 = ix4 + 2;
            this.launches = null;
            this.launches = new TripLaunch[len];
            for (int i = 0; i < len; i++) {
                this.launches[i] = new TripLaunch();
                this.launches[i].depTime = (short) DataConverter.getInstance().getSignedWORD(b, ix5);
                int ix6 = ix5 + 2;
                this.launches[i].journeyPatternID = (short) DataConverter.getInstance().getWORD(b, ix6);
                ix5 = ix6 + 2;
            }
            return ix5;
        } catch (Exception e) {
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
    }

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public Object getKey() {
        return new Integer(this.id);
    }

    /**
     * Ten header bytes plus four per launch; three launches give 10 + 12 = 22 bytes.
     */
    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public int getRequiredBytes() {
        return (this.launches.length * 4) + 8 + 2;
    }

    /**
     * Writes the fields at the same offsets deserialize reads them from, into a buffer sized by
     * getRequiredBytes.
     */
    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public byte[] serialize() {
        byte[] b = new byte[getRequiredBytes()];
        int ix = 0;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.id), b, ix);
        ix += 4;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.serviceRestrictionID), b, ix);
        ix += 2;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.lineID), b, ix);
        ix += 2;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.launches.length), b, ix);
        ix += 2;
        for (int i = 0; i < this.launches.length; i++) {
            TripLaunch tl = this.launches[i];
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().signedWORDToBytes(tl.depTime), b, ix);
            ix += 2;
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(tl.journeyPatternID), b, ix);
            ix += 2;
        }
        return b;
    }

    /**
     * Holds one departure found for a query; notes starts empty and is filled by gatherNotes.
     */
    public class Departure {
        public short directionID;
        public int firstDeparturesID;
        public long departureTime;
        public short lineID;
        public int originStopID;
        public String directionTowardsText = null;
        public short journeyPatternID;
        public int lastStopID;
        public short sequenceNumber;
        public ArrayList notes = new ArrayList();

        public Departure() {
        }

        /**
         * Takes a Departure parameter, so it overloads rather than overrides Object.equals. Two
         * departures match when departure time, line, origin stop and direction agree, ignoring
         * journey pattern and sequence number.
         */
        public boolean equals(Departure dep) {
            return this.departureTime == dep.departureTime && this.lineID == dep.lineID && this.originStopID == dep.originStopID && this.directionID == dep.directionID;
        }

        @Override
        public String toString() {
            // DataManager splits the long departureTime into separate date and time numbers, as in
            // Trip.toString.
            int date = DataManager.getInstance().getDate(this.departureTime);
            int time = DataManager.getInstance().getTime(this.departureTime);
            return "" + date + " " + time + " from " + this.originStopID + " with " + ((int) this.lineID);
        }

        /**
         * Clears notes first so that repeated calls don't accumulate. The trip-specific NoteIndex
         * is tried only when both firstDeparturesID and sequenceNumber are set, with -1 meaning
         * unset; if it is found, its notes are the whole result.
         */
        public void gatherNotes(DataManager dmgr) {
            this.notes.clear();
            if (this.firstDeparturesID != -1 && this.sequenceNumber != -1) {
                NoteIndex ni = dmgr.getNoteIndex(this.firstDeparturesID, this.sequenceNumber);
                if (ni != null) {
                    this.notes.addAll(ni.getAllNotes());
                    return;
                }
            }
            // Without a trip-specific note index, collect the notes of all partial routes
            if (this.journeyPatternID >= 0) {
                JourneyPatternTime jpt = dmgr.getJourneyPatternTime(this.journeyPatternID);
                if (jpt == null) {
                    return;
                }
                for (int i = 0; i < jpt.partialRoutes.length; i++) {
                    // A negative note index id marks a partial route without notes; the contains
                    // check drops notes repeated across partial routes.
                    if (jpt.partialRoutes[i].noteIndexID >= 0) {
                        NoteIndex ni2 = dmgr.getNoteIndex(jpt.partialRoutes[i].noteIndexID);
                        if (ni2 != null) {
                            ArrayList prNotes = ni2.getAllNotes();
                            for (int j = 0; j < prNotes.size(); j++) {
                                Note n = (Note) prNotes.get(j);
                                if (!this.notes.contains(n)) {
                                    this.notes.add(n);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One scheduled launch of a first-departure record; deserialize decodes each launch as a pair
     * of two-byte values.
     */
    public class TripLaunch {
        public short depTime;
        public short journeyPatternID;

        public TripLaunch() {
        }
    }

    /**
     * Describes one trip; the id fields default to -1 as the unset marker.
     */
    public class Trip {
        public long arrivalTime;
        public long departureTime;
        public int destinationStopID;
        public int originStopID;
        public short directionID = -1;
        public int firstDepartureID = -1;
        public short journeyPatternID = -1;
        public int lastStopID = -1;
        public short sequenceNumber = -1;

        public Trip() {
        }

        @Override
        public String toString() {
            int date = DataManager.getInstance().getDate(this.departureTime);
            int time = DataManager.getInstance().getTime(this.departureTime);
            return "" + date + " " + time + " from " + this.originStopID + " to " + this.destinationStopID;
        }
    }
}
