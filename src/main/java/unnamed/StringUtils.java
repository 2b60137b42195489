/*
 * Static helpers that all accept null; the ones returning text give "" for null, except escapeXml,
 * which returns null.
 */
package unnamed;

import java.util.StringTokenizer;
import java.util.Vector;

public class StringUtils {
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True when s holds more than white space. */
	public static boolean hasContent(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static String trimString(String s) {
		return s == null ? "" : s.trim();
	}

	/** Lower case, trimmed text for comparisons. */
	public static String format(String s) {
		return trimString(s).toLowerCase();
	}

	/** Keeps letters, digits, '.', '-' and '_' of a name, so it fits into a header value. */
	public static String cleanName(String s) {
		// For example, "My App-1.0" becomes "MyApp-1.0"; non-ASCII letters are dropped as well.
		return s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "");
	}

	/**
	 * separators is a set of single characters and empty tokens are dropped, so "a,,b" split on
	 * "," gives a and b.
	 */
	public static Vector split(String s, String separators) {
		Vector v = new Vector();
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, separators);
			while (st.hasMoreTokens())
				v.addElement(st.nextToken());
		}
		return v;
	}

	public static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		// & is replaced first so that the entities added after it are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String escapeHtml(String s) {
		if (s == null)
			return "";
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			default:
				// Characters above 127 become decimal references, such as 'é' (233) to "&#233;",
				// which keeps the output ASCII; unlike escapeXml, apostrophes are left as they
				// are.
				if (c > 127)
					b.append("&#").append((int) c).append(';');
				else
					b.append(c);
			}
		}
		return b.toString();
	}
}
