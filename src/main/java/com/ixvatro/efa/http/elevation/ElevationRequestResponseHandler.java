/*
 * SAX handler that collects each element's text and maps it onto an ElevationData. "ur" sets the
 * image URL, each "n" followed by a "v" adds a name/value pair to a map, and the closing "attrs"
 * hands that map to ElevationData.
 */
package com.ixvatro.efa.http.elevation;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;

/**
 * Reads an elevation profile response (as written by ElevationResponseCreator) into an
 * ElevationData: the image URL from "ur" and the figures from the "attrs" name/value pairs.
 */
public class ElevationRequestResponseHandler extends DefaultHandler {

	private final ElevationData data;
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private String innerText = "";
	private String currentName = null;

	public ElevationRequestResponseHandler(ElevationData data) {
		this.data = data;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		innerText = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may deliver an element's text in several chunks, so they are appended;
		// startElement resets the buffer for the next element.
		innerText += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// localName is empty when the parser is not namespace aware, so the qualified name is used
		// instead.
		String tag = localName.length() > 0 ? localName : qName;
		if (tag.equals("ur")) {
			data.setElevationUrl(innerText.trim());
		} else if (tag.equals("n")) {
			currentName = innerText.trim();
		} else if (tag.equals("v") && currentName != null) {
			attributes.put(currentName, innerText.trim());
			currentName = null;
		} else if (tag.equals("attrs")) {
			// The map is never cleared, so a second "attrs" block would pass the pairs of the
			// first as well.
			data.fillFromAttributes(attributes);
		}
	}
}
