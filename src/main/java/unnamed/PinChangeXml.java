package unnamed;

/** Carries a PIN to the server, base64 coded. */
public class PinChangeXml {
	private final String pin;

	public PinChangeXml(String pin) {
		this.pin = pin == null ? "" : pin;
	}

	public String build() {
		// getBytes uses the platform default charset, so the bytes of non-ASCII PINs depend on it.
		return Base64Util.encode(pin.getBytes());
	}

	public String toXml() {
		return GlobalUtil.buildXmlElement("pin", build(), null, null);
	}
}
