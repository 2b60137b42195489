/*
 * Holds a configuration read from a DOM node: display names for km types, control questions and
 * countries, a list of payment type names, two URLs and an abbreviation. The constructor calls
 * parseConfig, which walks the node's direct children by tag name and fills the maps through
 * parseNodeMap. A null node is replaced by a built-in default configuration.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KvpConfig extends BaseRequest {
	private Map kmTypes = new HashMap(); // tag -> displayName
	private Map questions = new HashMap(); // question-tag => localized question
	private Map countries = new HashMap(); // country key => country value
	private Vector bezTypes = new Vector(); // Zahlarttypen
	private String agbUrl = "";
	private String dsUrl = "";
    private String abbreviation = ""; // Mandanten-Kennzeichen
	
	@Override
	public String getElementName() {
		return null;
	}
	
	public KvpConfig(Node resultElement) {
		parseConfig(resultElement);
	}
	
	public Map getQuestions() {
		return questions;
	}
	
	/**
	 * Maps each element child's tag to its displayName attribute, or to the tag itself when it has
	 * no attributes; other node types are skipped. Example: <KM_EC/> gives KM_EC to KM_EC, and <Q1
	 * displayName="Name?"/> gives Q1 to Name?. A repeated tag keeps its last value.
	 */
	public Map parseNodeMap(NodeList list) {
		Map resultHash = new HashMap();
		
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				String name = list.item(i).getNodeName();

				if (list.item(i).getAttributes() != null && list.item(i).getAttributes().getLength() > 0) {
					String display = list.item(i).getAttributes().getNamedItem("displayName").getNodeValue();
					resultHash.put(name, display);
				} else {
					resultHash.put(name, name);
				}
			}
		}
		return resultHash;
	}
	
	/**
	 * countries and abbreviation are not reset here, so values from an earlier parse stay until
	 * overwritten.
	 */
	protected void parseConfig(Node resultElement) {
		this.kmTypes.clear();
		this.questions.clear();
		this.bezTypes.clear();
		this.agbUrl = "";
		this.dsUrl = "";
				
		// Default used for a null node: four km types, three payment types and both URLs; its mode
		// element matches no branch below.
		if (resultElement == null) {
			// Standardkonfiguration
			String kvpConfigXml = "<kvpConfig><mode>0</mode>";
			kvpConfigXml += "<kmTypen><KM_DPA/><KM_REISEPASS/><KM_KREDITKARTE/><KM_EC/></kmTypen>";
			kvpConfigXml += "<bezTypen><BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/></bezTypen>";
			kvpConfigXml += "<agb>http://www.transit-portal.example/portals/web/x/region/agb.html</agb><ds>http://www.regional-transit.example/de/Startseite/Interaktiv/Impressum#datenschutz</ds>";
			kvpConfigXml += "</kvpConfig>";
			Element elem = BaseRequest.parseXmlNode(kvpConfigXml);
			resultElement = elem;
		}

        // Only direct children are examined, and unknown tags are skipped.
        NodeList nodes = resultElement.getChildNodes();
        for (int j = 0; j < nodes.getLength(); j++) {
            if (nodes.item(j).getNodeName().equals("kmTypen")) {
                kmTypes.putAll(parseNodeMap(nodes.item(j).getChildNodes()));
            } else if (nodes.item(j).getNodeName().equals("kontrollFragen")) {
                questions.putAll(parseNodeMap(nodes.item(j).getChildNodes()));
            } else if (nodes.item(j).getNodeName().equals("countryList")) {
                countries.putAll(parseNodeMap(nodes.item(j).getChildNodes()));
            } else if (nodes.item(j).getNodeName().equals("bezTypen")) {
                NodeList bezTypenNodes = nodes.item(j).getChildNodes();

                for (int k = 0; k < bezTypenNodes.getLength(); k++) {
                    if (bezTypenNodes.item(k).getNodeType() == Node.ELEMENT_NODE) {
                        bezTypes.add(bezTypenNodes.item(k).getNodeName());
                    }
                }
            } else if (nodes.item(j).getNodeName().equals("agb")) {
                // URL and abbreviation are taken from the element's first child node, its text.
                agbUrl = nodes.item(j).getChildNodes().item(0).getNodeValue();
            } else if (nodes.item(j).getNodeName().equals("ds")) {
                dsUrl = nodes.item(j).getChildNodes().item(0).getNodeValue();
            } else if (nodes.item(j).getNodeName().equals("abbr")) {
                this.abbreviation = nodes.item(j).getChildNodes().item(0).getNodeValue();
            }
        }
	}
}
