/*
 * Decodes and encodes direction records, each a short id paired with a text description, in a
 * packed byte buffer. loadDirections walks the buffer by passing the end offset returned from
 * deserialize back in as the next start, so records must lie back to back. serialize and
 * getRequiredBytes produce the same layout.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Direction implements IJPDataSerializable {
    public String description;
    public short id;

    public Direction() {
    }

    public Direction(short _id, String _description) {
        this.id = _id;
        this.description = _description;
    }

    /**
     * With parID null, every record is stored in t under its Short id and null is returned. With
     * parID set, the first matching record is returned without being put into t, and null is
     * returned when none matches.
     */
    public static Direction loadDirections(Hashtable t, byte[] b, Short parID) throws MobileOfflineJPException {
        int ix = 0;
        Direction d = null;
        while (ix < b.length) {
            d = new Direction();
            ix = d.deserialize(b, ix);
            if (parID == null || parID.shortValue() == d.id) {
                if (parID != null) {
                    return d;
                }
                t.put(new Short(d.id), d);
            }
        }
        return null;
    }

    /**
     * Layout is a two-byte id, one unsigned length byte, then that many encoded description bytes;
     * a 4-byte description makes a 7-byte record and returns startIndex + 7. Any exception, such
     * as reading past a truncated buffer, becomes ERROR_DATA_FORMAT_INVALID.
     */
    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public int deserialize(byte[] b, int startIndex) throws MobileOfflineJPException {
        DataConverter dc = DataConverter.getInstance();
        int ix = startIndex;
        int len = 0;
        try {
            this.id = (short) dc.getWORD(b, ix);
            int ix2 = ix + 2;
            len = dc.getUnsignedByte(b[ix2]);
            int ix3 = ix2 + 1;
            this.description = new String(dc.getSubArray(b, ix3, len), DataManager.DATA_ENCODING);
            ix = ix3 + len;
            return ix;
        } catch (Exception e) {
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
    }

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public Object getKey() {
        return new Short(this.id);
    }

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public int getRequiredBytes() {
        int len = 2;
        try {
            len = 2 + this.description.getBytes(DataManager.DATA_ENCODING).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return len + 1;
    }

    /**
     * The length is written as a single byte, so a description must encode to at most 255 bytes to
     * read back intact.
     */
    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public byte[] serialize() {
        DataConverter dc = DataConverter.getInstance();
        byte[] b = new byte[getRequiredBytes()];
        int ix = 0;
        dc.insertIntoArray(dc.WORDToBytes(this.id), b, 0);
        int ix2 = ix + 2;
        try {
            int ix3 = ix2 + 1;
            b[ix2] = (byte) this.description.getBytes(DataManager.DATA_ENCODING).length;
            dc.insertIntoArray(this.description.getBytes(DataManager.DATA_ENCODING), b, ix3);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return b;
    }
}
