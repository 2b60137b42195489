package unnamed;

/**
 * Reads the tariff text stream field by field: fixed-width decimal numbers and strings with a
 * 2-digit length prefix (see GlobalUtil.lengthPrefixed).
 */
public class BitReader {
	private final String data;
	private int pos = 0;

	public BitReader(String data) {
		// Null reads as empty, so any read then fails for lack of data.
		this.data = data == null ? "" : data;
	}

	/**
	 * A read past the end throws, and pos then stays unchanged.
	 */
	private String take(int n) {
		String s = data.substring(pos, pos + n);
		pos += n;
		return s;
	}

	public int readInt(int digits) {
		// Space padding is trimmed: readInt(3) on " 42" gives 42.
		return Integer.parseInt(take(digits).trim());
	}

	public long readLong(int digits) {
		// A width of zero or less reads nothing and gives 0.
		return digits <= 0 ? 0L : Long.parseLong(take(digits).trim());
	}

	public boolean readBoolean() {
		return readInt(1) == 1;
	}

	public String readString() {
		// Reading "05abcde" gives "abcde" and moves pos by 7.
		return take(readInt(2));
	}
}
