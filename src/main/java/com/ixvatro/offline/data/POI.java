/*
 * Decodes and encodes points of interest, each with a name and a list of nearby stops with walk
 * times. loadPOIs reads records back to back from one buffer into a table, and serialize and
 * getRequiredBytes write the same layout. The omc field is not part of that layout and only feeds
 * toParameterString.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class POI extends Odv {
    public Vector assignedStops = new Vector();
    public int omc = -1;

    public POI() {
    }

    public POI(short _id, String _name) {
        this.id = _id;
        this.name = _name;
    }

    /**
     * Entries are keyed by a Short made from the id, while getKey returns an Integer, so lookups
     * in t must use a Short.
     */
    public static void loadPOIs(Hashtable t, byte[] b) throws MobileOfflineJPException {
        int ix = 0;
        while (ix < b.length) {
            POI p = new POI();
            ix = p.deserialize(b, ix);
            t.put(new Short((short) p.id), p);
        }
    }

    /**
     * Appends without checking whether an entry already exists for the same stop.
     */
    public void addAssignedStop(int stopID, byte walkTime) {
        AssignedStop s = new AssignedStop();
        s.stopID = stopID;
        s.walkTime = walkTime;
        this.assignedStops.addElement(s);
    }

    /**
     * Layout is a two-byte id, one unsigned name-length byte, the name and one unsigned stop-count
     * byte, followed by a four-byte stop id and a one-byte walk time for each stop. assignedStops
     * is emptied first so that decoding into a reused instance doesn't keep old stops.
     */
    @Override // com.ixvatro.offline.data.Odv, com.ixvatro.offline.data.IJPDataSerializable
    public int deserialize(byte[] b, int startIndex) throws MobileOfflineJPException {
        try {
            int ix = startIndex;
            this.id = (short) DataConverter.getInstance().getWORD(b, ix);
            ix += 2;
            int nameLen = DataConverter.getInstance().getUnsignedByte(b[ix]);
            ix++;
            this.name = new String(b, ix, nameLen, DataManager.DATA_ENCODING);
            ix += nameLen;
            int cStops = DataConverter.getInstance().getUnsignedByte(b[ix]);
            ix++;
            this.assignedStops.removeAllElements();
            for (int i = 0; i < cStops; i++) {
                AssignedStop s = new AssignedStop();
                s.stopID = (int) DataConverter.getInstance().getDWORD(b, ix);
                ix += 4;
                s.walkTime = (byte) DataConverter.getInstance().getUnsignedByte(b[ix]);
                ix++;
                this.assignedStops.addElement(s);
            }
            return ix;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
    }

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public Object getKey() {
        return new Integer(this.id);
    }

    /**
     * Four fixed bytes, five per assigned stop and the encoded name; a 6-byte name with 2 stops
     * needs 4 + 10 + 6 = 20 bytes.
     */
    @Override // com.ixvatro.offline.data.Odv, com.ixvatro.offline.data.IJPDataSerializable
    public int getRequiredBytes() {
        int len = 3 + 1 + (this.assignedStops.size() * 5);
        try {
            return len + this.name.getBytes(DataManager.DATA_ENCODING).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return len;
        }
    }

    /**
     * The id is written in two bytes and the name length and stop count in one byte each. Only ids
     * in short range, names up to 255 bytes and up to 255 stops read back unchanged.
     */
    @Override // com.ixvatro.offline.data.Odv, com.ixvatro.offline.data.IJPDataSerializable
    public byte[] serialize() {
        int ix = 0;
        byte[] b = new byte[getRequiredBytes()];
        int ix2 = ix + 1 + 1;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes((short) this.id), b, 0);
        try {
            b[ix2] = (byte) this.name.getBytes(DataManager.DATA_ENCODING).length;
            ix = ix2 + 1;
            DataConverter.getInstance().insertIntoArray(this.name.getBytes(DataManager.DATA_ENCODING), b, ix);
            ix2 = ix + this.name.getBytes(DataManager.DATA_ENCODING).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        b[ix2] = (byte) this.assignedStops.size();
        int ix3 = ix2 + 1;
        for (int i = 0; i < this.assignedStops.size(); i++) {
            AssignedStop s = (AssignedStop) this.assignedStops.elementAt(i);
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(s.stopID), b, ix3);
            int ix4 = ix3 + 4;
            b[ix4] = s.walkTime;
            ix3 = ix4 + 1;
        }
        return b;
    }

    /**
     * Refers to the POI by id and omc; id 12 and omc 5 give name_<role>=12%3A5%3A-1.
     */
    @Override // com.ixvatro.offline.data.Odv
    public String toParameterString(String odvRole, String mapName) {
        String str = "";
        return ((str + "type_" + odvRole + "=poiID") + "&") + "name_" + odvRole + "=" + this.id + "%3A" + this.omc + "%3A-1";
    }

    public class AssignedStop {
        public int stopID;
        public byte walkTime;

        public AssignedStop() {
        }
    }
}
