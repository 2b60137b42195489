/*
 * Holds a small XML tree in memory and converts it both ways. write appends the start tag, the
 * escaped text content, each child's own output in the order the children were added, then the end
 * tag, so toString on the root gives the whole document with no attributes and no whitespace
 * between tags. fromXmlString walks the pull parser's events with a stack of open elements: a
 * start tag becomes a child of the element on top of the stack, or the root when the stack is
 * empty, text goes to the top element, and an end tag pops it.
 */
package com.ixvatro.common.xml.serializer;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * A node of a small XML tree: name, text content and child elements. toString gives the XML
 * text, fromXmlString reads it back.
 */
public class XmlElement {

	private final String name;
	private String content;
	private final ArrayList<XmlElement> children = new ArrayList<XmlElement>();

	public XmlElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<XmlElement> getChildren() {
		return children;
	}

	public void addChild(XmlElement child) {
		children.add(child);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(name).append('>');
		// Null content writes nothing between the tags, so an element with only children has no
		// text of its own.
		if (content != null)
			sb.append(escape(content));
		for (XmlElement child : children)
			child.write(sb);
		sb.append("</").append(name).append('>');
	}

	private static String escape(String s) {
		// The ampersand is replaced first; replacing it later would turn the ampersands of the
		// entities just made for <, > and the quote into &amp; again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Reads the root element of the XML document in the stream and closes the stream; null if the
	 * document cannot be read.
	 */
	public static XmlElement fromXmlString(InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			ArrayList<XmlElement> stack = new ArrayList<XmlElement>();
			XmlElement root = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					XmlElement elem = new XmlElement(parser.getName());
					if (stack.isEmpty())
						root = elem;
					else
						stack.get(stack.size() - 1).addChild(elem);
					stack.add(elem);
				} else if (event == XmlPullParser.TEXT && !stack.isEmpty() && !parser.isWhitespace()) {
					XmlElement elem = stack.get(stack.size() - 1);
					// Text split by child elements, as in <a>x<b/>y</a>, arrives as several events
					// and is joined here to "xy"; whitespace-only text is skipped, so indentation
					// between tags is not stored as content.
					elem.content = elem.content == null ? parser.getText() : elem.content + parser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					stack.remove(stack.size() - 1);
				}
				event = parser.next();
			}
			return root;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
