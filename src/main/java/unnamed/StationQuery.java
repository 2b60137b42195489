/*
 * An immutable query; toXml yields a psaAnfrage element whose name attribute is the group name, or
 * empty when settings is null, wrapping escaped von and nach elements.
 */
package unnamed;

/** Price level query between two stations of a tariff group. */
public class StationQuery {
	private final String start, destination;
	private final ListItem settings;

	public StationQuery(String start, String destination, ListItem settings) {
		this.start = start;
		this.destination = destination;
		this.settings = settings;
	}

	public String toXml() {
		String[] attr = { "name" };
		String[] val = { settings == null ? "" : settings.getName() };
		return GlobalUtil.buildXmlElement("psaAnfrage", GlobalUtil.buildXmlElement("von", StringUtils.escapeHtml(start), null, null)
				+ GlobalUtil.buildXmlElement("nach", StringUtils.escapeHtml(destination), null, null), attr, val);
	}
}
