/*
 * SAX handler that builds Note objects, with their concerned lines, stops, links, validity times
 * and map symbol, from an add-info XML response. Each note with a header or text is appended to
 * the list given at construction. startElement() pushes the element's local name onto xPath,
 * creates the object that element stands for and resets innerText. characters() accumulates text,
 * and endElement() chooses the target field by element and parent before popping. The now element
 * also stores the device-to-server clock offset globally. After abort(), each callback does
 * nothing.
 */
package com.ixvatro.efa.http.addInfo;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AddInfoResponseHandler extends DefaultHandler {

	/**
	 * Cleared by abort(); every SAX callback checks it first.
	 */
	private boolean active = true;
	
	private LiveUpdateListener liveListener = null;

	public void abort() {
		this.active = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (active) {
			super.characters(ch, start, length);
			// Text can arrive in several chunks per element, so it is appended rather than
			// assigned.
			innerText = innerText + new String(ch, start, length);
		}
	}

	/**
	 * The objects being filled; each is replaced whenever its start tag opens.
	 */
	private Odv currentStop;
	private Line currentLine;
	/**
	 * The date is shared by the created, from and until blocks and never reset, so a t element
	 * pairs with the most recently read da.
	 */
	private String currentDateString;
	private String currentTimeString;
	private Note currentNote;
	private Object currentParameterName;
	private ArrayList<Note> results = null;
	private Note.Link currentNoteLink;
	
	public AddInfoResponseHandler(ArrayList<Note> results) {
		this.results = results;
	}


	@Override
	public void endDocument() throws SAXException {
		if (active) {
			super.endDocument();
		}
	}


	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (active) {
			super.endElement(uri, localName, name);
			// currentTag is the top of the xPath stack and parentTag the entry below it; parentTag
			// is null at the root.
			String currentTag = xPath.get(xPath.size() - 1);
			String parentTag = null;
			if (xPath.size() > 1) {
				parentTag = xPath.get(xPath.size() - 2); 
			}
			if (currentTag.equals("now")) {
				try {
					String nowString = this.innerText;
					// Turns the ISO "T" separator into a space and parses in the device's default
					// time zone. A device two minutes ahead stores 120000 ms; an unparsable value
					// stores 0.
					nowString = nowString.replace("T", " ");
					Date serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(nowString);
					long difference = System.currentTimeMillis() - serverTime.getTime();
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", difference);
				} catch (ParseException e) {
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
					e.printStackTrace();
				}
			}
			else if (localName.equals("no")){
				// Notes whose header and text are both empty are not stored.
				if (currentNote.getHeader().length() > 0 || currentNote.getText().length() > 0) {
					// Store the data only if the note contains at least a header or description text
					results.add(currentNote);
					if (this.liveListener != null) {
						try {
							// The source is null here, and listener exceptions are printed so
							// parsing continues.
							this.liveListener.onContentUpdate(null, currentNote);
						} catch (Exception e) {
							e.printStackTrace();
						}
						currentNote = null;
					}
					currentNote = null;
				}
			}
			else if (localName.equals("li")){
				String name2 = currentLine.getName();
				// An unnamed line takes the translated mode name, such as key "Mot_4" for type 4,
				// when I18n has that key.
				if ((name2 == null || name2.length() == 0) && I18n.has("Mot_" + currentLine.getMotType())) {
					name2 = I18n.get("Mot_" + currentLine.getMotType());
					currentLine.setName(name2);
				}
				currentNote.addConcernedLine(currentLine);
			}
			else if (localName.equals("s")){
				currentNote.addConcernedStop(currentStop);
			}
			else if (currentTag.equals("he") && parentTag.equals("no")) {
				// Turns escaped angle brackets back into literal ones.
				String text = innerText.replaceAll("&lt;", "<");
				text = text.replaceAll("&gt;", ">");
				currentNote.setHeader(text);
			}
			else if (currentTag.equals("tx") && parentTag.equals("no")) {
				String text = innerText.replaceAll("&lt;", "<");
				text = text.replaceAll("&gt;", ">");
				// Removes CDATA markers that reached the text literally, then trims.
				text = text.replaceAll("<!\\[CDATA\\[", "");
				text = text.replaceAll("\\]\\]>", "");
				currentNote.setText(text.trim());
			}
			else if (currentTag.equals("hr") && parentTag.equals("no")) {
				// Appended, so several hr elements concatenate into one reference link.
				currentNote.setReferenceLink(currentNote.getReferenceLink() + innerText);
			}
			else if (currentTag.equals("apc") && parentTag.equals("no")) {
				currentNote.setAppearance(innerText);
			}
			else if (currentTag.equals("pri") && parentTag.equals("no")) {
				currentNote.setPriority(innerText);
			}
			else if (currentTag.equals("sid") && parentTag.equals("no")) {
				// The provider id is used as an I18n key and stored translated.
				String name2 = I18n.get(innerText);
				currentNote.setProvider(name2);
			}
			else if (currentTag.equals("ty") && parentTag.equals("no")) {
				currentNote.setType(innerText);
			}
			else if (currentTag.equals("sty") && parentTag.equals("no")) {
				currentNote.setSubType(innerText);
			}
			else if (currentTag.equals("id") && parentTag.equals("s")) {
				currentStop.setID(innerText);
			}
			else if (currentTag.equals("n") && parentTag.equals("s")) {
				String[] split = innerText.split(",");
				// A name such as "X, X" is stored as "X"; "X, Y" is kept whole.
				if (split.length > 1 && split[0].trim().equals(split[1].trim())) {
					currentStop.setName(split[0]);
				}
				else {
					currentStop.setName(innerText);
				}
			}
			else if (currentTag.equals("n") && parentTag.equals("li")) {
				// n only fills an empty name, while nu always overwrites, so nu wins in either
				// order.
				if (currentLine.getName() == null) {
					currentLine.setName(innerText);
				}
			}
			else if (currentTag.equals("nu") && parentTag.equals("li")) {
				currentLine.setName(innerText);
			}
			else if (currentTag.equals("co") && parentTag.equals("li")) {
				// MAX_VALUE counts as not set. With both flags off, co always sets the type and ty
				// only fills an unset one, so co wins in either order. With ForceUsingTypeAsMOT on
				// and ForceUsingCodeAsMOT off, ty always sets it, so ty wins.
				if (currentLine.getMotType() == Integer.MAX_VALUE || !AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().AddInfoRequest_ForceUsingCodeAsMOT) {
					int motType = Integer.parseInt(this.innerText);
					currentLine.setMotType(motType);
				}
			}
			else if (currentTag.equals("ty") && parentTag.equals("li")) {
				if (AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT || currentLine.getMotType() == Integer.MAX_VALUE) {
					int motType = Integer.parseInt(this.innerText);
					currentLine.setMotType(motType);
				}
			}
			else if (currentTag.equals("des") && parentTag.equals("li")) {
				currentLine.setDirection(this.innerText);
			}
			else if (currentTag.equals("net") && parentTag.equals("li")) {
				currentLine.setNet(this.innerText);
			}
			else if (currentTag.equals("lk") && parentTag.equals("lis") && currentNoteLink != null) {
				currentNote.getLinks().add(currentNoteLink);
			}
			else if (currentTag.equals("n") && parentTag.equals("lk") && currentNoteLink != null) {
				currentNoteLink.setLabel(innerText);
			}
			else if (currentTag.equals("hr") && parentTag.equals("lk") && currentNoteLink != null) {
				currentNoteLink.setUrl(innerText);
			}
			else if (currentTag.equals("da") && parentTag.equals("created")) {
				this.currentDateString = this.innerText;
			}
			else if (currentTag.equals("t") && parentTag.equals("created")) {
				this.currentTimeString = this.innerText;
				// A time with no date seen yet sets nothing.
				if (currentDateString != null) {
					long stamp = DateTimeHelper.getStamp(currentDateString, currentTimeString);
					currentNote.setCreationTime(stamp);
				}
			}
			else if (currentTag.equals("da") && parentTag.equals("from")) {
				this.currentDateString = this.innerText;
			}
			else if (currentTag.equals("t") && parentTag.equals("from")) {
				this.currentTimeString = this.innerText;
				if (currentDateString != null) {
					long stamp = DateTimeHelper.getStamp(currentDateString, currentTimeString);
					currentNote.setValidFrom(stamp);
				}
			}
			else if (currentTag.equals("da") && parentTag.equals("until")) {
				this.currentDateString = this.innerText;
			}
			else if (currentTag.equals("t") && parentTag.equals("until")) {
				this.currentTimeString = this.innerText;
				if (currentDateString != null) {
					long stamp = DateTimeHelper.getStamp(currentDateString, currentTimeString);
					currentNote.setValidUntil(stamp);
				}
			}
			else if (currentTag.equals("ty") && parentTag.equals("symbol")) {
				currentNote.setMapSymbolType(innerText);
			}
			else if (currentTag.equals("c") && parentTag.equals("symbol")) {
				// Only an exact "x,y" pair becomes the note's location; other shapes are ignored.
				String[] split = innerText.split(",");
				if (split.length == 2) {
					Odv loc = new Odv();
					loc.setCoordX(Float.parseFloat(split[0]));
					loc.setCoordY(Float.parseFloat(split[1]));
					currentNote.setLocation(loc);
				}
			}
			// Popped only after handling, so parentTag stays valid throughout the dispatch.
			xPath.remove(xPath.size() -1);
		}
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	/**
	 * Reset at every start tag, so for an element with children it holds only text since the last
	 * child opened; it is reliable for leaf elements.
	 */
	private String innerText;

	public boolean isActive() {
		return active;
	}


	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	/**
	 * Local names of the currently open elements, from the outermost inward.
	 */
	private final List<String> xPath = new LinkedList<String>();

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (active) {
			super.startElement(uri, localName, name, attributes);
			xPath.add(localName);
			// Container objects are created at their start tag so that child end tags can fill
			// them.
			if (localName.equals("no")){
				currentNote = new Note();
			}
			else if (localName.equals("li")) {
				currentLine = new Line();
			}
			else if (localName.equals("s")) {
				currentStop = new Odv();
			}
			else if (localName.equals("lk")) {
				if (currentNote != null) {
					currentNoteLink = currentNote.new Link();
				}
			}
			innerText = "";
		}
	}
}
