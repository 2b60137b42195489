/*
 * Decodes and encodes places, each a short id with a name, stored back to back in one buffer.
 * loadPlaces reads them into a table, and serialize writes the layout that deserialize reads.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Place implements IJPDataSerializable {
    public short id;
    public String name;

    /**
     * With parID null, every record goes into t under its Short id and null is returned. With
     * parID set, the first matching record is stored in t and returned, and null is returned when
     * none matches.
     */
    public static Place loadPlaces(Hashtable t, byte[] b, Short parID) throws MobileOfflineJPException {
        int ix = 0;
        Place p = null;
        while (ix < b.length) {
            p = new Place();
            ix = p.deserialize(b, ix);
            if (parID == null || parID.shortValue() == p.id) {
                t.put(new Short(p.id), p);
                if (parID != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Layout is a two-byte id, one unsigned length byte, then that many name bytes; a 5-byte name
     * returns startIndex + 8. Any decoding exception becomes ERROR_DATA_FORMAT_INVALID.
     */
    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public int deserialize(byte[] b, int startIndex) throws MobileOfflineJPException {
        int ix = startIndex;
        int len = 0;
        try {
            this.id = (short) DataConverter.getInstance().getWORD(b, ix);
            int ix2 = ix + 2;
            len = DataConverter.getInstance().getUnsignedByte(b[ix2]);
            this.name = new String(b, ix2 + 1, len, DataManager.DATA_ENCODING);
            ix = ix2 + 1 + len;
            return ix;
        } catch (Exception e) {
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
    }

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public Object getKey() {
        return new Short(this.id);
    }

    /**
     * Three header bytes plus the encoded name; if the encoding is unsupported, only 3 is
     * returned.
     */
    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public int getRequiredBytes() {
        int len = 3;
        try {
            len = 3 + this.name.getBytes(DataManager.DATA_ENCODING).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return len;
    }

    /**
     * The name length is stored in one byte at offset 2, so a name must encode to at most 255
     * bytes to read back intact.
     */
    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public byte[] serialize() {
        byte[] b = new byte[getRequiredBytes()];
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.id), b, 0);
        try {
            int ix = 0 + 1 + 1;
            b[2] = (byte) this.name.getBytes(DataManager.DATA_ENCODING).length;
            DataConverter.getInstance().insertIntoArray(this.name.getBytes(DataManager.DATA_ENCODING), b, 3);
            int ix2 = ix + 1 + this.name.getBytes(DataManager.DATA_ENCODING).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return b;
    }
}
