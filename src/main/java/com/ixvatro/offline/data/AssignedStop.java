/*
 * Reads and writes one assigned-stop record in the byte layout given below, using the shared
 * DataConverter. deserialize fills the parallel stopIDs and walkTimes arrays, serialize writes
 * them back in the same order, and getKey gives the id as an Integer.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

/**
 * The stops assigned to a location, with the walking time to each. Layout: 4-byte id, 1-byte
 * count, per stop 4-byte stop id and 1-byte walk time (minutes).
 */
public class AssignedStop implements IJPDataSerializable {
	public int id;
	public int[] stopIDs = new int[0];
	public byte[] walkTimes = new byte[0];

	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		DataConverter dc = DataConverter.getInstance();
		try {
			id = (int) dc.getDWORD(b, index);
			int count = dc.getUnsignedByte(b[index + 4]);
			int ix = index + 5;
			// The record is built in local arrays and stored only after it is fully read, so a
			// short buffer leaves the previous arrays in place.
			int[] stops = new int[count];
			byte[] times = new byte[count];
			for (int i = 0; i < count; i++) {
				stops[i] = (int) dc.getDWORD(b, ix);
				times[i] = b[ix + 4];
				ix += 5;
			}
			stopIDs = stops;
			walkTimes = times;
			return ix;
		} catch (Exception e) {
			// Any read failure, such as an index past the end of b, becomes a data format error.
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
	}

	@Override
	public Object getKey() {
		return Integer.valueOf(id);
	}

	@Override
	public int getRequiredBytes() {
		// Each stop takes 5 bytes, so 3 stops need 5 + 3 * 5 = 20.
		return 5 + stopIDs.length * 5;
	}

	@Override
	public byte[] serialize() {
		DataConverter dc = DataConverter.getInstance();
		byte[] b = new byte[getRequiredBytes()];
		dc.insertIntoArray(dc.DWORDToBytes(id), b, 0);
		b[4] = (byte) stopIDs.length;
		for (int i = 0; i < stopIDs.length; i++) {
			dc.insertIntoArray(dc.DWORDToBytes(stopIDs[i]), b, 5 + i * 5);
			b[9 + i * 5] = walkTimes[i];
		}
		return b;
	}
}
