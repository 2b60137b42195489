package com.ixvatro.cycleCommon.offline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds OfflineMapRegions, but only when the document's version is newer than
 * oldVersion; otherwise getRegions returns null.
 */
class OfflineMapRegionParser extends DefaultHandler {

	// ==[PRIVATE MEMBERS]=================================================================

	/**
	 * The currently processed region
	 */
	private OfflineMapRegions.Region currentRegion;

	/**
	 * Temporary list for counties
	 */
	private List<Integer> currentCounties;

	/**
	 * Regions, which have been found so far
	 */
	private OfflineMapRegions regions;

	/**
	 * Parser active state
	 */
	private boolean isActive = true;

	/**
	 * Used for tracking the xml tree in the xml document
	 */
	private final List<String> xPath = new LinkedList<String>();

	/**
	 * Inner text of the xml tags
	 */
	private String innerText;

	/**
	 * The claimed version of the to be created region xml
	 */
	private int newVersion;
	
	/**
	 * The old version of the downloadable map regions
	 */
	private final int oldVersion;

	// ==[CONSTRUCTOR]=====================================================================

	public OfflineMapRegionParser(final int oldVersion) {
		this.oldVersion = oldVersion;
	}

	// ==[PUBLIC METHODS]==================================================================

	public void abort () {
		this.isActive = false;
	}

	@Override
	public void characters (final char[] ch, final int start, final int length) throws SAXException {
		// check active state
		if (!this.isActive)
			return;
		
		super.characters(ch, start, length);

		// innerText is reset in startElement, so a parent's text is lost once a child starts; only
		// leaf elements are read reliably.
		this.innerText += new String(ch, start, length);
	}

	@Override
	public void endDocument () throws SAXException {
		// check active state
		if (!this.isActive)
			return;
		
		super.endDocument();
	}

	@Override
	public void endElement (final String uri, final String localName, final String qName) throws SAXException {
		// check active state
		if (!this.isActive)
			return;
		
		super.endElement(uri, localName, qName);

		// get the most recent (current tag), here: end tag
		String currentTag = this.xPath.get(this.xPath.size() - 1);
		// get the parent tag
		String parentTag = null;
		if (xPath.size() > 1) {
			// there is a parent, so track it for later identification
			parentTag = xPath.get(xPath.size() - 2);
		}

		// check the current element for data extraction
		if (currentTag.equals("version")) {
			// Throws NumberFormatException on non-numeric or whitespace-padded text; it is not
			// caught here.
			final int version = Integer.parseInt(this.innerText);
			// see whether the claimed version is newer than the one we already have!
			if (version <= this.oldVersion) {
				// old version
				this.regions = null;
				// Clears any regions built so far and turns every later callback into a no-op, so
				// the version tag must appear before any region to stop parsing early.
				this.abort();
				// Returns before xPath is popped; this is harmless because the parser is inactive
				// from here on.
				return;
			}
			else {
				// set the new version
				this.newVersion = version;
			}
		}

		// check the region data tags
		else if (currentTag.equals("id") && parentTag.equals("region"))
			this.currentRegion.setId(Integer.parseInt(this.innerText));

		else if (currentTag.equals("name") && parentTag.equals("region"))
			this.currentRegion.setName(this.innerText);

		else if (currentTag.equals("desc") && parentTag.equals("region"))
			this.currentRegion.setDescription(this.innerText);

		else if (currentTag.equals("size") && parentTag.equals("region"))
			this.currentRegion.setSize(this.innerText);

		else if (currentTag.equals("sizeValue") && parentTag.equals("region"))
			this.currentRegion.setSizeValue(Integer.parseInt(this.innerText));

		// check the counties tag
		else if (currentTag.equals("county"))
			this.currentCounties.add(Integer.parseInt(this.innerText));

		else if (currentTag.equals("counties")) {
			// Hands over the list itself rather than a copy, which is why the field is then reset
			// to null instead of being cleared.
			this.currentRegion.setCounties(this.currentCounties);
			// reset the counties
			this.currentCounties = null;
		}

		// check the region tag, we are almost done here
		else if (currentTag.equals("region")) {
			// set the values within the temporary region to the region list entry
			this.regions.addRegion(this.currentRegion.getId(), this.currentRegion);
			// set region handle to null for next gc run
			this.currentRegion = null;
		}
		
		else if (currentTag.equals("offlineMapRegions"))
			this.regions.setVersion(this.newVersion);

		// Pops exactly once per startElement push, keeping xPath as the path of open elements.
		this.xPath.remove(xPath.size() - 1);
	}

	public OfflineMapRegions getRegions () {
		return this.regions;
	}

	public boolean isActive () {
		return this.isActive;
	}

	@Override
	public void startDocument () throws SAXException {
		// check active state
		if (!this.isActive)
			return;
		
		super.startDocument();
	}

	@Override
	public void startElement (final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		// check active state
		if (!this.isActive)
			return;
		
		super.startElement(uri, localName, qName, attributes);

		// clear inner text
		this.innerText = "";

		// store the start tag
		this.xPath.add(localName);

		// get the parent tag
		String parentTag = null;
		// parentTag is null at the root, so a root element named "counties" would throw a
		// NullPointerException in the check below.
		if (xPath.size() > 1) {
			// there is a parent, so track it for later identification
			parentTag = xPath.get(xPath.size() - 2);
		}

		// check the tag
		if (localName.equals("region")) {
			// create new map Region if not created yet
			if (this.regions == null)
				this.regions = new OfflineMapRegions();

			// always create a new region for the temporary region element
			this.currentRegion = this.regions.new Region();
		}

		else if (localName.equals("counties") && parentTag.equals("region")) {
			// create new Array list for counties to be discovered
			this.currentCounties = new ArrayList<Integer>();
		}
	}
}
