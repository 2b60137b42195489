/*
 * A mutable address holder; toXml emits strasse, plz and ort as sibling elements without an
 * enclosing element.
 */
package unnamed;

/** Address part of a registration. */
public class PersonInfo {
	private final RegistrationRequest request;
	public String street = "";
	public String zip = "";
	public String city = "";

	public PersonInfo(RegistrationRequest request) {
		this.request = request;
	}

	public String toXml(boolean useLatin1) {
		return "<strasse>" + enc(street, useLatin1) + "</strasse>" + "<plz>" + zip + "</plz>" + "<ort>"
				+ enc(city, useLatin1) + "</ort>";
	}

	/**
	 * With useLatin1 false the text passes unchanged; with true, "Straße" becomes "Stra&#223;e".
	 */
	private static String enc(String s, boolean useLatin1) {
		return useLatin1 ? StringUtils.escapeHtml(s) : s;
	}
}
