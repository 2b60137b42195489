package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;

/**
 * The notes of a partial route or of one trip (first departures id and sequence number; -1 when
 * not for a trip). Layout: 2-byte id, 4-byte first departures id, 2-byte sequence number, 1-byte
 * note count, 2 bytes per note id.
 */
public class NoteIndex implements IJPDataSerializable {
	public short id;
	/**
	 * -1 in both trip fields marks an index that belongs to no single trip.
	 */
	public int firstDeparturesID = -1;
	public short sequenceNumber = -1;
	public short[] noteIDs = new short[0];

	/**
	 * The notes of the index that can be loaded.
	 */
	public ArrayList getAllNotes() {
		ArrayList notes = new ArrayList();
		for (int i = 0; i < noteIDs.length; i++) {
			// Goes through the DataManager singleton, so notes come from whatever loader init was
			// given.
			Note note = DataManager.getInstance().getNote(noteIDs[i]);
			// Notes that can't be found are skipped, so the list can be shorter than noteIDs.
			if (note != null) {
				notes.add(note);
			}
		}
		return notes;
	}

	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		DataConverter dc = DataConverter.getInstance();
		try {
			id = (short) dc.getWORD(b, index);
			firstDeparturesID = (int) dc.getDWORD(b, index + 2);
			// Cast to short so a stored -1 reads back as -1, the value getNoteIndex(int, short)
			// compares against.
			sequenceNumber = (short) dc.getWORD(b, index + 6);
			int len = dc.getUnsignedByte(b[index + 8]);
			int ix = index + 9;
			short[] ids = new short[len];
			for (int i = 0; i < len; i++) {
				ids[i] = (short) dc.getWORD(b, ix);
				ix += 2;
			}
			noteIDs = ids;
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
		// Example: 3 notes take 9 + 3 * 2 = 15 bytes.
		return 9 + noteIDs.length * 2;
	}

	@Override
	public byte[] serialize() {
		DataConverter dc = DataConverter.getInstance();
		byte[] b = new byte[getRequiredBytes()];
		dc.insertIntoArray(dc.WORDToBytes(id), b, 0);
		dc.insertIntoArray(dc.DWORDToBytes(firstDeparturesID), b, 2);
		dc.insertIntoArray(dc.WORDToBytes(sequenceNumber), b, 6);
		// The count is one byte, so at most 255 note ids fit.
		b[8] = (byte) noteIDs.length;
		for (int i = 0; i < noteIDs.length; i++) {
			dc.insertIntoArray(dc.WORDToBytes(noteIDs[i]), b, 9 + i * 2);
		}
		return b;
	}
}
