/*
 * Converts a line record between its fields and the byte layout given below. The name is encoded
 * in DataManager.DATA_ENCODING. getRequiredBytes and serialize both use nameBytes, so the length
 * byte and the written name agree.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;

/**
 * A line. Layout: 2-byte id, 1-byte name length, name, 1-byte mot type, 1-byte index of the
 * means of transport, 2-byte id of the service restriction of the whole line.
 */
public class Line implements IJPDataSerializable {
	public short id;
	public String name;
	public byte motType;
	public byte vmIndex;
	public short overallServiceRestrictionID;

	public int getMot() {
		return motType;
	}

	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		DataConverter dc = DataConverter.getInstance();
		try {
			int ix = index;
			id = (short) dc.getWORD(b, ix);
			ix += 2;
			// The name length is read unsigned, so it ranges from 0 to 255 bytes.
			int len = dc.getUnsignedByte(b[ix]);
			ix++;
			name = new String(b, ix, len, DataManager.DATA_ENCODING);
			ix += len;
			motType = b[ix++];
			vmIndex = b[ix++];
			overallServiceRestrictionID = (short) dc.getWORD(b, ix);
			// Adds the 2-byte service restriction id to give the index after the record. A name of
			// 2 bytes read from index 0 ends at 2 + 1 + 2 + 1 + 1 + 2 = 9.
			return ix + 2;
		} catch (Exception e) {
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
	}

	@Override
	public Object getKey() {
		return Short.valueOf(id);
	}

	@Override
	public int getRequiredBytes() {
		return 2 + 1 + nameBytes().length + 1 + 1 + 2;
	}

	@Override
	public byte[] serialize() {
		DataConverter dc = DataConverter.getInstance();
		// The name is encoded once and reused for the length byte and the copy, keeping the two
		// consistent.
		byte[] n = nameBytes();
		byte[] b = new byte[getRequiredBytes()];
		dc.insertIntoArray(dc.WORDToBytes(id), b, 0);
		b[2] = (byte) n.length;
		dc.insertIntoArray(n, b, 3);
		int ix = 3 + n.length;
		b[ix++] = motType;
		b[ix++] = vmIndex;
		dc.insertIntoArray(dc.WORDToBytes(overallServiceRestrictionID), b, ix);
		return b;
	}

	private byte[] nameBytes() {
		try {
			// A null name is written with length 0, so it reads back as an empty string rather
			// than null.
			return name == null ? new byte[0] : name.getBytes(DataManager.DATA_ENCODING);
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}
}
