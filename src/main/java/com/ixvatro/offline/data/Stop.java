/*
 * Decodes and encodes transit stops, each with a name, a place id, the lines serving it and real
 * coordinates. loadStops reads records back to back into a table keyed by Integer id, matching
 * getKey, and serialize writes the layout that deserialize reads. addServingLine extends
 * servingLines in memory, and isServedByLine searches it.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Stop extends Odv {
    /**
     * Starts empty, so a new Stop can be serialized or extended before any decode.
     */
    public short[] servingLines = new short[0];

    public static void loadStops(Hashtable t, byte[] b) throws MobileOfflineJPException {
        int ix = 0;
        while (ix < b.length) {
            Stop s = new Stop();
            ix = s.deserialize(b, ix);
            t.put(new Integer(s.id), s);
        }
    }

    public Stop() {
    }

    public Stop(int _id, String _name, short _placeId) {
        this.id = _id;
        this.name = _name;
        this.placeId = _placeId;
    }

    /**
     * Each call copies into an array one element longer, so adding n lines costs O(n²) copying in
     * total; duplicates are not filtered.
     */
    public void addServingLine(short lineID) {
        short[] v = new short[this.servingLines.length + 1];
        for (int i = 0; i < this.servingLines.length; i++) {
            v[i] = this.servingLines[i];
        }
        v[this.servingLines.length] = lineID;
        this.servingLines = v;
    }

    /**
     * Layout is a four-byte id, one unsigned name-length byte, the name, a two-byte place id and a
     * two-byte line count, then two bytes per line id, then a four-byte realX and a four-byte
     * realY. Any decoding exception becomes ERROR_DATA_FORMAT_INVALID.
     */
    @Override // com.ixvatro.offline.data.Odv, com.ixvatro.offline.data.IJPDataSerializable
    public int deserialize(byte[] b, int startIndex) throws MobileOfflineJPException {
        int ix = startIndex;
        try {
            int ix2 = ix + 4;
            this.id = (int) DataConverter.getInstance().getDWORD(b, ix);
            int ix3 = ix2 + 1;
            int len = DataConverter.getInstance().getUnsignedByte(b[ix2]);
            this.name = new String(b, ix3, len, DataManager.DATA_ENCODING);
            ix = ix3 + len;
            this.placeId = (short) DataConverter.getInstance().getWORD(b, ix);
            int ix4 = ix + 2;
            int len2 = DataConverter.getInstance().getWORD(b, ix4);
            int ix5 = ix4 + 2;
            this.servingLines = new short[len2];
            for (int i = 0; i < len2; i++) {
                short l = (short) DataConverter.getInstance().getWORD(b, ix5);
                ix5 += 2;
                this.servingLines[i] = l;
            }
            this.realX = (int) DataConverter.getInstance().getDWORD(b, ix5);
            int ix6 = ix5 + 4;
            this.realY = (int) DataConverter.getInstance().getDWORD(b, ix6);
            return ix6 + 4;
        } catch (Exception e) {
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
    }

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public Object getKey() {
        return new Integer(this.id);
    }

    /**
     * 17 fixed bytes (id 4, length 1, place 2, count 2, coordinates 8), plus two per line, plus
     * the encoded name; a 10-byte name with 3 lines needs 17 + 6 + 10 = 33 bytes.
     */
    @Override // com.ixvatro.offline.data.Odv, com.ixvatro.offline.data.IJPDataSerializable
    public int getRequiredBytes() {
        int len = 8 + 1 + (this.servingLines.length * 2) + 4 + 4;
        try {
            return len + this.name.getBytes(DataManager.DATA_ENCODING).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return len;
        }
    }

    /**
     * Linear scan; returns false for a stop with no serving lines.
     */
    public boolean isServedByLine(short lineID) {
        for (int i = 0; i < this.servingLines.length; i++) {
            if (this.servingLines[i] == lineID) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name length is written as one byte, so a name must encode to at most 255 bytes to read
     * back intact.
     */
    @Override // com.ixvatro.offline.data.Odv, com.ixvatro.offline.data.IJPDataSerializable
    public byte[] serialize() {
        byte[] b = new byte[getRequiredBytes()];
        int ix = 0;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.id), b, ix);
        ix += 4;
        try {
            b[ix] = (byte) this.name.getBytes(DataManager.DATA_ENCODING).length;
            ix++;
            DataConverter.getInstance().insertIntoArray(this.name.getBytes(DataManager.DATA_ENCODING), b, ix);
            ix += this.name.getBytes(DataManager.DATA_ENCODING).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.placeId), b, ix);
        ix += 2;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.servingLines.length), b, ix);
        ix += 2;
        for (int i = 0; i < this.servingLines.length; i++) {
            short l = this.servingLines[i];
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(l), b, ix);
            ix += 2;
        }
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.realX), b, ix);
        ix += 4;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.realY), b, ix);
        ix += 4;
        return b;
    }

    /**
     * Stops are referenced by id alone; id 100 gives type_<role>=stop&name_<role>=100.
     */
    @Override // com.ixvatro.offline.data.Odv
    public String toParameterString(String odvRole, String mapName) {
        String str = "";
        return ((str + "type_" + odvRole + "=stop") + "&") + "name_" + odvRole + "=" + this.id;
    }
}
