package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

/**
 * The stops and running times of a journey pattern, in partial routes. Layout: 2-byte id, 1-byte
 * partial route count; per partial route 2-byte direction id, 2-byte note index id (-1 for none),
 * 1-byte stop count and per stop 4-byte stop id, 1-byte duration and 1-byte wait duration (minutes).
 */
public class JourneyPatternTime implements IJPDataSerializable {
	public short id;
	public PartialRoute[] partialRoutes = new PartialRoute[0];

	/**
	 * A non-static inner class, so it is only built from a JourneyPatternTime instance.
	 */
	public class PartialRoute {
		public short directionId;
		/**
		 * -1 means the partial route has no note index.
		 */
		public short noteIndexID = -1;
		/** minutes from the previous stop to each stop */
		public byte[] duration = new byte[0];
		/** minutes waited at each stop */
		public byte[] waitDuration = new byte[0];
		public int[] stops = new int[0];
	}

	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		DataConverter dc = DataConverter.getInstance();
		try {
			int ix = index;
			id = (short) dc.getWORD(b, ix);
			// Partial routes and stops per route are each counted in one unsigned byte, so there
			// are at most 255 of either.
			int count = dc.getUnsignedByte(b[ix + 2]);
			ix += 3;
			PartialRoute[] routes = new PartialRoute[count];
			for (int j = 0; j < count; j++) {
				PartialRoute pr = new PartialRoute();
				pr.directionId = (short) dc.getWORD(b, ix);
				// Read signed so the -1 for no note index comes back as -1.
				pr.noteIndexID = (short) dc.getSignedWORD(b, ix + 2);
				int len = dc.getUnsignedByte(b[ix + 4]);
				ix += 5;
				pr.stops = new int[len];
				pr.duration = new byte[len];
				pr.waitDuration = new byte[len];
				for (int i = 0; i < len; i++) {
					pr.stops[i] = (int) dc.getDWORD(b, ix);
					pr.duration[i] = b[ix + 4];
					pr.waitDuration[i] = b[ix + 5];
					// Six bytes per stop: 4-byte stop id, duration and wait duration.
					ix += 6;
				}
				routes[j] = pr;
			}
			// partialRoutes is replaced only after the whole record is read; id is set before
			// that.
			partialRoutes = routes;
			return ix;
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
		int len = 3;
		for (int j = 0; j < partialRoutes.length; j++) {
			// Example: partial routes of 2 and 3 stops need 3 + (5 + 12) + (5 + 18) = 43 bytes.
			len += 5 + partialRoutes[j].stops.length * 6;
		}
		return len;
	}

	@Override
	public byte[] serialize() {
		DataConverter dc = DataConverter.getInstance();
		byte[] b = new byte[getRequiredBytes()];
		dc.insertIntoArray(dc.WORDToBytes(id), b, 0);
		b[2] = (byte) partialRoutes.length;
		int ix = 3;
		for (int j = 0; j < partialRoutes.length; j++) {
			PartialRoute pr = partialRoutes[j];
			dc.insertIntoArray(dc.WORDToBytes(pr.directionId), b, ix);
			dc.insertIntoArray(dc.signedWORDToBytes(pr.noteIndexID), b, ix + 2);
			// duration and waitDuration must be at least as long as stops.
			b[ix + 4] = (byte) pr.stops.length;
			ix += 5;
			for (int i = 0; i < pr.stops.length; i++) {
				dc.insertIntoArray(dc.DWORDToBytes(pr.stops[i]), b, ix);
				b[ix + 4] = pr.duration[i];
				b[ix + 5] = pr.waitDuration[i];
				ix += 6;
			}
		}
		return b;
	}
}
