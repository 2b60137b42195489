package com.ixvatro.offline.data.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the numbers of the offline data files, little endian: WORD 2 bytes, DWORD
 * 4 bytes.
 */
public class DataConverter {

	/**
	 * Holds no state, so one shared instance serves all callers.
	 */
	private static final DataConverter instance = new DataConverter();

	public static DataConverter getInstance() {
		return instance;
	}

	/** unsigned 4-byte number at ix */
	public long getDWORD(byte[] b, int ix) {
		// Masking with 0xffL keeps each byte unsigned and the sum in a long, so values up to
		// 4294967295 fit. Callers that cast to int get negative ids from 2147483648 up.
		return (b[ix] & 0xffL) | ((b[ix + 1] & 0xffL) << 8) | ((b[ix + 2] & 0xffL) << 16) | ((b[ix + 3] & 0xffL) << 24);
	}

	/** unsigned 2-byte number at ix */
	public int getWORD(byte[] b, int ix) {
		return (b[ix] & 0xff) | ((b[ix + 1] & 0xff) << 8);
	}

	/** signed 2-byte number at ix */
	public int getSignedWORD(byte[] b, int ix) {
		// Example: bytes FF FF give 65535 from getWORD and -1 here.
		return (short) getWORD(b, ix);
	}

	public int getUnsignedByte(byte b) {
		return b & 0xff;
	}

	public byte[] DWORDToBytes(long v) {
		// Only the low 32 bits of v are written; an int of -1 gives FF FF FF FF.
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public byte[] WORDToBytes(int v) {
		// Only the low 16 bits are written; a short of -1 gives FF FF.
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	public byte[] signedWORDToBytes(int v) {
		return WORDToBytes(v);
	}

	/** copies src into dest from index on */
	public void insertIntoArray(byte[] src, byte[] dest, int index) {
		// dest needs src.length bytes free from index on, or System.arraycopy throws.
		System.arraycopy(src, 0, dest, index, src.length);
	}

	public byte[] getSubArray(byte[] b, int start, int length) {
		byte[] sub = new byte[length];
		System.arraycopy(b, start, sub, 0, length);
		return sub;
	}

	/**
	 * The whole content of a file: an absolute path is read from the file system, any other from
	 * the assets of the app. An unreadable file gives an empty array.
	 */
	public byte[] readBinaryFileAndroid(Context context, String path) {
		InputStream in = null;
		try {
			in = path.startsWith("/") ? new FileInputStream(path) : context.getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Stops at the end of the stream, where read returns -1.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
