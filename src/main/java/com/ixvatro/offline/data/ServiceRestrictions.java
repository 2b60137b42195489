/*
 * Holds service calendars: each record pairs an id with one 32-bit day mask per month, and
 * isValidOnDate tests a yyyymmdd date against those masks. loadServiceRestrictions decodes records
 * back to back into a Vector, in buffer order.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Vector;

public class ServiceRestrictions implements IJPDataSerializable {
    public short id;
    public int[] validity;

    /**
     * Starts at offset ix rather than 0, so the caller can skip leading bytes of the buffer.
     */
    public static void loadServiceRestrictions(byte[] b, int ix, Vector v) throws MobileOfflineJPException {
        int ix2 = ix;
        while (ix2 < b.length) {
            ServiceRestrictions sr = new ServiceRestrictions();
            ix2 = sr.deserialize(b, ix2);
            v.addElement(sr);
        }
    }

    /**
     * Layout is a two-byte id, one unsigned count byte, then that many four-byte masks; the return
     * is startIndex + 3 + 4 × count.
     */
    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public int deserialize(byte[] b, int startIndex) throws MobileOfflineJPException {
        try {
            this.id = (short) DataConverter.getInstance().getWORD(b, startIndex);
            int idx = startIndex + 2;
            int len = DataConverter.getInstance().getUnsignedByte(b[idx]);
            int idx2 = idx + 1;
            this.validity = new int[len];
            for (int i = 0; i < len; i++) {
                this.validity[i] = (int) DataConverter.getInstance().getDWORD(b, idx2);
                idx2 += 4;
            }
            return idx2;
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
        return (this.validity.length * 4) + 2 + 1;
    }

    /**
     * Dates are yyyymmdd ints. For baseDate 20240115 and ymd 20240320, day is 20 − 15 = 5 and the
     * month index is 3 − 1 = 2, so bit 5 of validity[2] decides. When the day of month is below
     * the base day, the offset is negative, e.g. 3 − 15 = −12; Java shifts use only the low five
     * bits, so bit 20 is tested. Dates before baseDate and months beyond the array are reported
     * invalid.
     */
    public boolean isValidOnDate(int ymd, int baseDate) {
        int days = ymd - baseDate;
        if (days < 0) {
            return false;
        }
        int dayOfMonth = ymd % 100;
        int baseDayOfMonth = baseDate % 100;
        int day = dayOfMonth - baseDayOfMonth;
        while (day > 32) {
            day -= 32;
        }
        int yearMonth = ymd / 100;
        int monthIndex = (yearMonth % 100) - ((baseDate / 100) % 100);
        int year = ymd / 10000;
        int totalMonthIndex = monthIndex + (12 * (year - (baseDate / 10000)));
        // each validity entry is a day bitmask for one month, counted from baseDate
        return totalMonthIndex < this.validity.length && (this.validity[totalMonthIndex] & (1 << day)) > 0;
    }

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public byte[] serialize() {
        byte[] b = new byte[getRequiredBytes()];
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.id), b, 0);
        int ix = 0 + 1 + 1;
        b[2] = (byte) this.validity.length;
        int ix2 = ix + 1;
        for (int i = 0; i < this.validity.length; i++) {
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.validity[i]), b, ix2);
            ix2 += 4;
        }
        return b;
    }

    /**
     * Lists each month mask in binary, separated by commas; leading zero bits are not printed.
     */
    @Override
    public String toString() {
        String s = "";
        for (int i = 0; i < this.validity.length; i++) {
            s = s + Integer.toBinaryString(this.validity[i]);
            if (i < this.validity.length - 1) {
                s = s + ", ";
            }
        }
        return s;
    }
}
