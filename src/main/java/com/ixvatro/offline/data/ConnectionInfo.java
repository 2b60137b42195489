package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

/**
 * A note on the connection from a stop to another stop; a stop may have several. Layout: 4-byte
 * from stop id, 4-byte to stop id, 2-byte note id.
 */
public class ConnectionInfo implements IJPDataSerializable {
	public int fromStopID;
	public int toStopID;
	public short noteID;

	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		DataConverter dc = DataConverter.getInstance();
		try {
			fromStopID = (int) dc.getDWORD(b, index);
			toStopID = (int) dc.getDWORD(b, index + 4);
			// Read unsigned; the short cast turns ids from 32768 to 65535 into negative values.
			noteID = (short) dc.getWORD(b, index + 8);
			// Fixed size: 4 + 4 + 2 = 10 bytes.
			return index + 10;
		} catch (Exception e) {
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
	}

	@Override
	public Object getKey() {
		// Keyed by the from stop, so the several notes of one stop share this key.
		return Integer.valueOf(fromStopID);
	}

	@Override
	public int getRequiredBytes() {
		return 10;
	}

	@Override
	public byte[] serialize() {
		DataConverter dc = DataConverter.getInstance();
		byte[] b = new byte[10];
		dc.insertIntoArray(dc.DWORDToBytes(fromStopID), b, 0);
		dc.insertIntoArray(dc.DWORDToBytes(toStopID), b, 4);
		dc.insertIntoArray(dc.WORDToBytes(noteID), b, 8);
		return b;
	}
}
