/*
 * A mutable holder whose public fields default to empty strings; toXml emits four sibling
 * elements, with no enclosing element, in a fixed order.
 */
package unnamed;

/** Payment part of a registration: the payment type and the account data. */
public class PaymentInfo {
	private final RegistrationRequest request;
	public String type = "";
	public String accountOwner = "";
	public String iban = "";
	public String bic = "";

	public PaymentInfo(RegistrationRequest request) {
		this.request = request;
	}

	public String toXml(boolean useLatin1) {
		// When useLatin1 is true, escapeHtml turns non-ASCII characters into numeric references;
		// otherwise escapeXml is used, which also escapes apostrophes.
		String owner = useLatin1 ? StringUtils.escapeHtml(accountOwner) : StringUtils.escapeXml(accountOwner);
		return "<zahlungsart>" + type + "</zahlungsart>" + "<kontoinhaber>" + owner + "</kontoinhaber>"
				+ "<iban>" + iban + "</iban>" + "<bic>" + bic + "</bic>";
	}
}
