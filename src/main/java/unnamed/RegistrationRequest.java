/*
 * Builds a registration request and turns it into an XML string by joining strings under a regData
 * element. Text fields go through StringUtils.escapeXml, while numbers and booleans are written
 * raw. The payment block always follows, and the personal data block is added only for two payment
 * types. One Calendar is reused for both dates.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class RegistrationRequest extends BaseRequest {

	public String mobile = "";
	public int kvp = 0;
	public int counter = 0;
	
	public String kmType = "";
	public String kmNumber = "";
	public Date kmValidUntil = null;
	
	public PaymentInfo paymentInfo = new PaymentInfo(this);
	public PersonInfo personInfo = new PersonInfo(this);
	
	public String question = "";
	public String answer = "";
	public String salutation = "";
	public String lastName = "";
	public String firstName = "";
	public String email = "";
	public Date birthDate = null;
		
	public boolean infoFlag = false;
	public boolean acceptSepaMandat = false;
	public int mode = 0;
	
	@Override
	public String getElementName() {
		return "regData";
	}

	/**
	 * useLatin1 only reaches personInfo; paymentInfo is always serialized with true.
	 */
	public String toXml(boolean useLatin1) {

		// With no kmValidUntil, cal keeps the current time, so kmGueltigBis is written with it
		// instead of left empty.
		Calendar cal = Calendar.getInstance();
		if (this.kmValidUntil != null) {
			cal.setTime(kmValidUntil);
		}
		
		String result = "<regData>"
			+ "<mode>" + this.mode + "</mode>"
			+ "<kvp>" + this.kvp + "</kvp>"
			
			+ "<mob>" + StringUtils.escapeXml(this.mobile) + "</mob>"
			+ "<kmTyp>" + StringUtils.escapeXml(this.kmType) + "</kmTyp>"
			+ "<kmNr>" + StringUtils.escapeXml(this.kmNumber) + "</kmNr>"
			+ "<kmGueltigBis>" + DateUtil.formatXmlDateTime(cal) + "</kmGueltigBis>"
			
			+ "<frage>" + StringUtils.escapeXml(this.question) + "</frage>" 
			+ "<antwort>" + StringUtils.escapeXml(this.answer) + "</antwort>"
			
			+ "<email>" + StringUtils.escapeXml(this.email) + "</email>"
			+ "<info>" + this.infoFlag + "</info>"
			
			+ "<acceptSepaMandat>" + this.acceptSepaMandat + "</acceptSepaMandat>"
			+ paymentInfo.toXml(true);
			
		// When birthDate is null, cal keeps its earlier value, and geburtsDatum is written empty
		// instead.
		if (this.birthDate != null) {
			cal.setTime(birthDate);
		}
		
		// Only an exact match on BEZ_LEV or BEZ_CREDITCARD adds the name, birth date and person
		// data; any other type leaves them out.
		if (paymentInfo.type.compareTo("BEZ_LEV") == 0
				|| paymentInfo.type.compareTo("BEZ_CREDITCARD") == 0) {
			result +=
			"<anrede>" + StringUtils.escapeXml(this.salutation) + "</anrede>" 
			+ "<name>" + StringUtils.escapeXml(this.lastName) + "</name>"
			+ "<vorname>" + StringUtils.escapeXml(this.firstName) + "</vorname>"
			+ "<geburtsDatum>" + (this.birthDate != null ? DateUtil.formatXmlDateTime(cal) : "") + "</geburtsDatum>"
			+ personInfo.toXml(useLatin1);
		}
			
		result += "</regData>";
		
		return result;
	}

}
