/*
 * Converts a note between its fields and the byte layout given below. The text is encoded in
 * DataManager.DATA_ENCODING. textBytes is shared by getRequiredBytes and serialize, so the stored
 * length matches the bytes written.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;

/**
 * A note (e.g. a service remark). Layout: 2-byte id, 1-byte content type, 2-byte text length,
 * text.
 */
public class Note implements IJPDataSerializable {
	public short id;
	public byte contentType;
	public String text;

	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		DataConverter dc = DataConverter.getInstance();
		try {
			id = (short) dc.getWORD(b, index);
			contentType = b[index + 2];
			// The text length is an unsigned WORD, so it can be 0 to 65535 bytes.
			int len = dc.getWORD(b, index + 3);
			text = new String(b, index + 5, len, DataManager.DATA_ENCODING);
			// For example, 4 text bytes read from index 10 return 10 + 5 + 4 = 19.
			return index + 5 + len;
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
		return 5 + textBytes().length;
	}

	@Override
	public byte[] serialize() {
		DataConverter dc = DataConverter.getInstance();
		byte[] t = textBytes();
		byte[] b = new byte[5 + t.length];
		dc.insertIntoArray(dc.WORDToBytes(id), b, 0);
		b[2] = contentType;
		dc.insertIntoArray(dc.WORDToBytes(t.length), b, 3);
		dc.insertIntoArray(t, b, 5);
		return b;
	}

	private byte[] textBytes() {
		try {
			// A null text is stored with length 0 and reads back as an empty string.
			return text == null ? new byte[0] : text.getBytes(DataManager.DATA_ENCODING);
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}

	@Override
	public String toString() {
		// Returns the text itself, which is null until it is set or read.
		return text;
	}
}
