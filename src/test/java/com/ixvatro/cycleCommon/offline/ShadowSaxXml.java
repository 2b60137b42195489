/*
 * Both Xml.parse overloads build a new namespace-aware JDK SAX reader on each call and hand it the
 * caller's handler. They parse the whole input on the calling thread, so every handler callback
 * arrives before parse returns.
 */
package com.ixvatro.cycleCommon.offline;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Robolectric cannot run android.util.Xml.parse (its Expat parser is native); this shadow parses
 * with the JDK's namespace-aware SAX parser, which reports local names as Expat does.
 */
@Implements(Xml.class)
public class ShadowSaxXml {

	@Implementation
	protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
		reader(handler).parse(new InputSource(in));
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		// Xml.Encoding names use underscores where charset names use hyphens: UTF_8 becomes UTF-8,
		// and ISO_8859_1 becomes ISO-8859-1.
		source.setEncoding(encoding.name().replace('_', '-'));
		reader(handler).parse(source);
	}

	private static XMLReader reader(ContentHandler handler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			return reader;
		} catch (ParserConfigurationException e) {
			// The factory's configuration exception is wrapped, because parse may only throw
			// IOException or SAXException.
			throw new SAXException(e);
		}
	}
}
