package unnamed;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

/** Colours and images (base64) of a region's styling, stored in table styling. */
public class StyleInfo {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public void parseNode(Node node) {
		// Only element children are kept. A repeated element name overwrites the earlier value.
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				values.put(n.getNodeName(), XmlHelper.getNodeText(n));
	}

	public Bitmap getBitmap(String name) {
		String s = values.get(name);
		if (s == null || s.length() == 0)
			return null;
		byte[] data = Base64Util.decode(s);
		// If the decoded bytes are not an image, decodeByteArray returns null.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** Colour as int, 0 when unset or invalid. */
	public int getColor(String name) {
		try {
			// parseColor throws on null or bad input, and the catch maps that to 0. So an unset
			// colour cannot be told apart from "#00000000".
			return Color.parseColor(values.get(name));
		} catch (Exception e) {
			return 0;
		}
	}

	public String getSelectSql(int kvp) {
		// The column order must match load, which reads the name from column 0 and the value from
		// column 1.
		return "SELECT name, value FROM style WHERE id_kvp = " + kvp;
	}

	public void load(Cursor c) {
		// Reads every row after the cursor's current position; the cursor is not closed here.
		while (c.moveToNext())
			values.put(c.getString(0), c.getString(1));
	}

	/**
	 * Deletes every style row of the kvp.
	 */
	public String getResetSql(int kvp) {
		return "DELETE FROM style WHERE id_kvp = " + kvp;
	}

	/**
	 * One insert template (placeholders ##kvp##, ##name##, ##value##) as key and the Vector of
	 * its (name, value) pairs, already quoted as SQL literals, as value.
	 */
	public HashMap getInsertStatements(int kvp) {
		Vector v = new Vector();
		for (Map.Entry<String, String> e : values.entrySet())
			v.add(new String[] { DatabaseUtils.sqlEscapeString(e.getKey()), DatabaseUtils.sqlEscapeString(e.getValue()) });
		HashMap h = new HashMap();
		h.put("INSERT INTO style(id_kvp, name, value) VALUES (##kvp##, ##name##, ##value##)", v);
		return h;
	}
}
