/*
 * Parses a produktParameter element. It keeps the parameter number and text of the gebiet and
 * bezeichnung children, holds the start and ziel children as XmlNode trees, and serializes the
 * whole element as raw XML for display.
 */
package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProductParameter extends BaseRequest {

	 private int areaParamNr = 0;
	 private String areaParamText = "";
	 private int titleParamNr = 0;
	 private String titleParamText = "";
	 private XmlNode start = null;
	 private XmlNode destination = null;
	 
	 private String rawXml = "";
	 
	 public ProductParameter(Node node)
	   {
	   	parseNode(node);
	   }
	 
	public int getParameterNr() {
		return areaParamNr;
	}
	  
	public String getDisplayText(boolean tariffLevels) {		
		// Gives an empty string only when the area number is 0 and tariff levels are not
		// requested. Example: areaParamNr 0 with false gives "", and with true gives the raw XML.
		return (getParameterNr() == 0 && !tariffLevels ? "" : rawXml);
	}

	/**
	   * extrahiert alle selbst interpretierbaren Textelemente sowie Subnodes
	   * @param node Node
	   */
	  protected void parseNode(Node node) {

		// Only direct children and their direct children are examined. A parameterNr that is not
		// an integer throws NumberFormatException out of the constructor.
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node current = list.item(i);
			if (current.getNodeName().compareTo("gebiet") == 0) {
				NodeList subList = current.getChildNodes();
				for (int j = 0; j < subList.getLength(); j++) {
					Node subCurrent = subList.item(j);
					if (subCurrent.getNodeName().compareTo("parameterNr") == 0) {
						areaParamNr = Integer.parseInt(subCurrent.getFirstChild().getNodeValue());
					} else if (subCurrent.getNodeName().compareTo("parameterText") == 0) {
						areaParamText = subCurrent.getFirstChild().getNodeValue();
					}
				}
			} else if (current.getNodeName().compareTo("bezeichnung") == 0) {
				NodeList subList = current.getChildNodes();
				for (int j = 0; j < subList.getLength(); j++) {
					Node subCurrent = subList.item(j);
					if (subCurrent.getNodeName().compareTo("parameterNr") == 0) {
						titleParamNr = Integer.parseInt(subCurrent.getFirstChild().getNodeValue());
					}
					else if (subCurrent.getNodeName().compareTo("parameterText") == 0) {
						titleParamText = subCurrent.getFirstChild().getNodeValue();
					}				
				}
			}
			else if (current.getNodeName().compareTo("start") == 0) {
				// start and ziel are serialized and reparsed, so they are held as XmlNode and not
				// as DOM nodes.
				start = XmlNode.parse(LogFormatter.toXmlString(current));
			}
			else if (current.getNodeName().compareTo("ziel") == 0) {
				destination = XmlNode.parse(LogFormatter.toXmlString(current));
			}
		}
		rawXml = LogFormatter.toXmlString(node);
	  }

	  @Override
	  public String getElementName() {
	  	return "produktParameter";
	  }

	public int getTitleParamNr() {
		return titleParamNr;
	}

	public XmlNode getStart() {
		return start;
	}

	public XmlNode getDestination() {
		return destination;
	}
}
