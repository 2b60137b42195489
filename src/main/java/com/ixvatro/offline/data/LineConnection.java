/*
 * Converts a line's interchange list between its fields and the byte layout given below. Each
 * Interchange is a fixed 13-byte entry, and getKey gives the source line id. deserialize,
 * getRequiredBytes and serialize all use that same 13-byte stride.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

/**
 * The interchanges from a line to other lines. Layout: 2-byte source line id, 2-byte interchange
 * count; per interchange 4-byte from stop id, 4-byte to stop id, 2-byte target line id, 1-byte
 * interchange time (minutes), 2-byte service restriction id.
 */
public class LineConnection implements IJPDataSerializable {
	public short sourceLineID;
	public Interchange[] interchanges = new Interchange[0];

	public class Interchange {
		public int fromStopID;
		public int toStopID;
		public short targetLineID;
		public byte interchangeTime;
		public short serviceRestrictionID;
	}

	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		DataConverter dc = DataConverter.getInstance();
		try {
			sourceLineID = (short) dc.getWORD(b, index);
			// The interchange count is a full unsigned WORD, so it can reach 65535. That is wider
			// than the one-byte counts of the other records.
			int count = dc.getWORD(b, index + 2);
			int ix = index + 4;
			Interchange[] list = new Interchange[count];
			// Within an entry, the offsets are: from stop at +0, to stop at +4, target line at +8,
			// interchange time at +10 and service restriction at +11.
			for (int i = 0; i < count; i++) {
				Interchange inter = new Interchange();
				inter.fromStopID = (int) dc.getDWORD(b, ix);
				inter.toStopID = (int) dc.getDWORD(b, ix + 4);
				inter.targetLineID = (short) dc.getWORD(b, ix + 8);
				inter.interchangeTime = b[ix + 10];
				inter.serviceRestrictionID = (short) dc.getWORD(b, ix + 11);
				ix += 13;
				list[i] = inter;
			}
			// The field is replaced only after every entry is read, so a failed read leaves the
			// old list.
			interchanges = list;
			return ix;
		} catch (Exception e) {
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
	}

	@Override
	public Object getKey() {
		return Short.valueOf(sourceLineID);
	}

	@Override
	public int getRequiredBytes() {
		// For example, 2 interchanges need 4 + 2 * 13 = 30 bytes.
		return 4 + interchanges.length * 13;
	}

	@Override
	public byte[] serialize() {
		DataConverter dc = DataConverter.getInstance();
		byte[] b = new byte[getRequiredBytes()];
		dc.insertIntoArray(dc.WORDToBytes(sourceLineID), b, 0);
		// Only the low 16 bits of the array length are written, matching the WORD that deserialize
		// reads.
		dc.insertIntoArray(dc.WORDToBytes(interchanges.length), b, 2);
		int ix = 4;
		for (int i = 0; i < interchanges.length; i++) {
			Interchange inter = interchanges[i];
			dc.insertIntoArray(dc.DWORDToBytes(inter.fromStopID), b, ix);
			dc.insertIntoArray(dc.DWORDToBytes(inter.toStopID), b, ix + 4);
			dc.insertIntoArray(dc.WORDToBytes(inter.targetLineID), b, ix + 8);
			b[ix + 10] = inter.interchangeTime;
			dc.insertIntoArray(dc.WORDToBytes(inter.serviceRestrictionID), b, ix + 11);
			ix += 13;
		}
		return b;
	}
}
