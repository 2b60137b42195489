package unnamed;

import android.util.Base64;

public class Base64Util {
	public static String encode(byte[] data) {
		// NO_WRAP gives one line with no line breaks.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	/** Decodes len bytes of base64 text starting at offset. */
	public static byte[] convert(byte[] data, int offset, int len) {
		// offset and len count bytes of the base64 text, not of the decoded result.
		return Base64.decode(data, offset, len, Base64.DEFAULT);
	}
}
