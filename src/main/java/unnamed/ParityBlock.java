package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * State of the ticket being put together: one bit mask per product type (0-5), the texts of the
 * other fields (6-11, see GlobalUtil.fieldNames) and the fields still to enter. As a "ticket"
 * string it is stored in favourites and sections (length prefixed fields, KVP id first).
 */
public class ParityBlock {
	/**
	 * Bit n of a mask selects entry n of that product type. Fields 0-5 are masks and fields 6-11
	 * are texts.
	 */
	public long[] bitMasks = new long[6];
	public String[] values = new String[12];
	public boolean[] enabled = new boolean[12];
	public int[] ids = new int[12];
	public boolean[] checkOk = { true, true, true, true };
	public int routeFlag = 0;
	public int fromToFlag = 0;
	public int tariffMode = 0;
	public int group = 0;
	public int flags = 0;
	private int[] params = new int[0];
	private int[] nextParams = new int[0];
	private Place start = null;
	/**
	 * Creation time in milliseconds, kept as text.
	 */
	private String sessionKey = Long.toString(System.currentTimeMillis());

	/**
	 * Sets both lists, so the fields still to enter start again from the full list.
	 */
	public void setParams(int[] p) {
		params = p;
		nextParams = p;
	}

	public int[] getNextParams() {
		return nextParams;
	}

	public void setNextParams(int[] p) {
		nextParams = p;
	}

	/** True when field "param" already holds a value. */
	public boolean hasFlag(int param) {
		// A mask counts as set only when it is positive, so a mask with bit 63 reads as empty.
		// Fields 12 and up are never set, and a negative param throws.
		return param < 6 ? bitMasks[param] > 0 : param < 12 && enabled[param];
	}

	public void setValue(int i, long mask) {
		bitMasks[i] = mask;
		// A zero mask clears the field. updateFlags only reacts to the area mask (field 1).
		enabled[i] = mask > 0;
		updateFlags();
	}

	public void setValue(int i, String s) {
		values[i] = s;
		enabled[i] = true;
	}

	/** Selects entry "index" of product type "param". */
	public void setParam(int param, int index) {
		if (param >= 0 && param < 6)
			setValue(param, 1L << index);
	}

	public void setStart(Place place) {
		start = place;
		if (place != null)
			setValue(7, place.getDisplayName());
	}

	public String getSessionKey() {
		return sessionKey;
	}

	private void updateFlags() {
		// With no area set, routeFlag and fromToFlag keep their previous values.
		if (bitMasks[1] > 0) {
			TicketProp area = TariffStore.getInstance(TicketNavigator.getContext()).getProduct(1, GlobalUtil.log2(bitMasks[1]));
			routeFlag = area.needsRoute();
			fromToFlag = area.needsFromTo();
		}
	}

	/** Adds the area of a journey planner result to the allowed areas. */
	public void addProduct(ProductParameter p) {
		if (p != null && p.getParameterNr() > 0)
			bitMasks[1] |= 1L << (p.getParameterNr() - 1);
	}

	/** Takes over the area of one journey planner result together with its route text. */
	public void applyProduct(ProductParameter p, String pv, String vias, int mode) {
		tariffMode = mode;
		// The area is cleared first, so only this result's area remains.
		bitMasks[1] = 0;
		addProduct(p);
		if (vias != null && vias.length() > 0)
			setValue(11, vias);
		if (pv != null && pv.length() > 0)
			setValue(0, Long.parseLong(pv));
	}

	/** Topsellers whose area lies within the allowed areas. */
	public List getMatchingAreas() {
		List res = new ArrayList();
		for (Object o : TariffStore.getInstance(TicketNavigator.getContext()).getTopsellers()) {
			Product p = (Product) o;
			// All bits of the area must lie within the allowed mask: area 6 fits mask 7 but not
			// mask 5. Area 0 never matches.
			if (p.getArea() != 0 && (p.getArea() & bitMasks[1]) == p.getArea())
				res.add(p);
		}
		return res;
	}

	public void selectArea(long area) {
		setValue(1, area);
	}

	public boolean selectRoute(ProductParameter p, String pv, String vias, int mode) {
		if (p == null)
			return false;
		applyProduct(p, pv, vias, mode);
		if (bitMasks[1] > 0)
			updateFlags();
		// False when the parameter number produced no area bit.
		return bitMasks[1] > 0;
	}

	/** Field number to {field name, shown value} of every field that holds a value. */
	public HashMap<Integer, String[]> getParams() {
		HashMap<Integer, String[]> map = new HashMap<Integer, String[]>();
		TariffStore ts = TariffStore.getInstance(TicketNavigator.getContext());
		for (int i = 0; i < 12; i++)
			if (hasFlag(i))
				map.put(i, new String[] { GlobalUtil.fieldNames[i], i < 6 ? ts.getProductName(i, bitMasks[i]) : values[i] });
		return map;
	}

	private String fieldValue(int i) {
		// A product field is sent as log2 of its mask plus one, a 1-based entry number.
		return i < 6 ? Integer.toString(GlobalUtil.log2(bitMasks[i]) + 1) : values[i];
	}

	/** The fields as XML elements of the purchase and price requests. */
	public String buildXml() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 12; i++)
			if (hasFlag(i))
				b.append(GlobalUtil.buildXmlElement(GlobalUtil.fieldNames[i], StringUtils.escapeHtml(fieldValue(i)), null, null));
		return b.toString();
	}

	public FormTemplate getFormTemplate() {
		TariffStore ts = TariffStore.getInstance(TicketNavigator.getContext());
		String name = ts.getProductName(0, bitMasks[0]);
		FormTemplate f = new FormTemplate(ActiveSelection.activeKvp, 0, name, buildDescription(ts), ts.getVersion());
		f.setXmlData(getCurrentTicket());
		return f;
	}

	private String buildDescription(TariffStore ts) {
		StringBuffer b = new StringBuffer();
		// Starts at 1 because field 0's name is already the template name.
		for (int i = 1; i < 12; i++) {
			if (!hasFlag(i))
				continue;
			String v = i < 6 ? ts.getProductName(i, bitMasks[i]) : values[i];
			if (v != null && v.length() > 0)
				b.append(b.length() > 0 ? ", " : "").append(v);
		}
		return b.toString();
	}

	public String getCurrentTicket() {
		// Layout: region id, tariff version, six masks, six texts as "1"+text or "0", the count of
		// remaining fields, then each one. loadTicket reads in exactly this order.
		StringBuffer b = new StringBuffer(GlobalUtil.lengthPrefixed(String.valueOf(ActiveSelection.activeKvp)));
		b.append(GlobalUtil.lengthPrefixed(TariffStore.getInstance(TicketNavigator.getContext()).getVersion()));
		for (int i = 0; i < 6; i++)
			b.append(GlobalUtil.lengthPrefixed(Long.toString(bitMasks[i])));
		for (int i = 6; i < 12; i++)
			b.append(GlobalUtil.lengthPrefixed(enabled[i] && values[i] != null ? "1" + values[i] : "0"));
		b.append(GlobalUtil.lengthPrefixed(Integer.toString(nextParams.length)));
		for (int p : nextParams)
			b.append(GlobalUtil.lengthPrefixed(Integer.toString(p)));
		return b.toString();
	}

	/**
	 * Restores the state from a ticket string.
	 *
	 * @return 0 when loaded, 1 when it was made for another tariff version, 2 when unreadable
	 */
	public int loadTicket(String ticket) {
		try {
			BitReader r = new BitReader(ticket);
			// The region id is skipped and not compared.
			r.readString();
			String version = r.readString();
			// A version mismatch returns before any field is changed.
			if (!version.equals(TariffStore.getInstance(TicketNavigator.getContext()).getVersion()))
				return 1;
			for (int i = 0; i < 6; i++)
				bitMasks[i] = Long.parseLong(r.readString());
			for (int i = 6; i < 12; i++) {
				String v = r.readString();
				// "1" alone restores an empty text as set, while "0" leaves the field unset.
				enabled[i] = v.startsWith("1");
				values[i] = enabled[i] ? v.substring(1) : null;
			}
			nextParams = new int[Integer.parseInt(r.readString())];
			for (int i = 0; i < nextParams.length; i++)
				nextParams[i] = Integer.parseInt(r.readString());
			updateFlags();
			return 0;
		} catch (RuntimeException e) {
			return 2;
		}
	}

	@Override
	public String toString() {
		return getCurrentTicket();
	}
}
