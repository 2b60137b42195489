/*
 * Parses a stop-finder XML reply with SAX, turning each p element into an Odv that is appended to
 * a caller-owned list and announced to a listener. startElement pushes the tag onto xPath and
 * resets innerText, and characters collects the text. endElement pops the tag, using it and its
 * parent to record the server time offset and log pa parameters, then copies the text into the
 * current object's field named by the element. abort() sets a flag that makes each overridden
 * callback return at once. Match-quality statistics are logged at the end of the document.
 */
package com.ixvatro.efa.http.point;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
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

public class StopFinderResponseHandler extends DefaultHandler
{
	private long begin;
	/**
	 * Reset to "" after every element end, so the field switch in endElement only matches an
	 * element that had no child elements.
	 */
	private String currentElement = "";
	/**
	 * Created when a p element starts and filled by the leaf elements that follow it.
	 */
	private Odv currentOdv = null;
	private String innerText;
	private LiveUpdateListener listener = null;
	private StopFinderRequest liveUpdateSource = null;
	private ArrayList<Odv> possibleMatches = null;
	/**
	 * Stack of open element names: the last entry is the element now closing and the one before it
	 * is its parent.
	 */
	private final List<String> xPath = new LinkedList<String>();
	private String currentParameterName;
	private boolean isAborting;

	public StopFinderResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, StopFinderRequest liveUpdateSource)
	{
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.liveUpdateSource = liveUpdateSource;
	}

	public void abort()
	{
		isAborting = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (isAborting) { return; }
		super.characters(ch, start, length);
		// One element's text can arrive in several chunks, so it is appended; startElement resets
		// it to "".
		innerText += new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (isAborting) { return; }
		Log.d("Xml Parsing", "Finished Xml parsing for STOP_FINDER");

		printResponseStats();

		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (isAborting) { return; }
		super.endElement(uri, localName, qName);

		String tag = xPath.get(xPath.size()-1);
		String parentTag = null;
		if (xPath.size()>1) {parentTag = xPath.get(xPath.size()-2);}

		if (tag.equals("now"))
		{
			try
			{
				// Server time format: yyyy-MM-ddTHH:mm:ss
				final String serverTimeString = innerText.replace("T", " ");
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date serverTime = format.parse(serverTimeString);
				long serverTimeDifference = System.currentTimeMillis() - serverTime.getTime(); 

				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", serverTimeDifference);
			}
			catch (ParseException e)
			{
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
				e.printStackTrace();
			}
		}
		else if (tag.equals("n") && parentTag.equals("pa"))
		{
			// Within pa, the name from n is held until the matching v closes, so the value can be
			// routed by that name.
			this.currentParameterName = innerText;
		}
		else if (tag.equals("v") && parentTag.equals("pa"))
		{
			if (currentParameterName.equals("sessionID"))
			{
				MDVLogger.d("STOPFINDER_REQUEST", "STOPFINDER_REQUEST SessionID=" + this.innerText);
			}
			else if (currentParameterName.equals("requestID"))
			{
				// Ignore
			}
			else if (currentParameterName.equals("serverID"))
			{
				MDVLogger.d("STOPFINDER_REQUEST", "STOPFINDER_REQUEST ServerID=" + this.innerText);
			}
		}

		if (currentOdv != null)
		{
			if (currentElement.equals("n"))
			{
				if (innerText != null)
				{
					String xint = I18n.get("CROSSING_SEPARATOR");
					// Placeholders such as $N$ are replaced with localized words; the dollar signs
					// are escaped because replaceAll takes a regular expression.
					innerText = innerText.replaceAll("\\$XINT\\$", xint);
					String n = I18n.get("NORTH");
					innerText = innerText.replaceAll("\\$N\\$", n);
					String e = I18n.get("EAST");
					innerText = innerText.replaceAll("\\$E\\$", e);
					String s = I18n.get("SOUTH");
					innerText = innerText.replaceAll("\\$S\\$", s);
					String w = I18n.get("WEST");
					innerText = innerText.replaceAll("\\$W\\$", w);
				}
				if (innerText.contains("$UNKNOWN_POINT$"))
				{
					currentOdv.setName(I18n.get("UnknownPoint"));
				}
				else
				{
					currentOdv.setName(innerText);
				}
			}
			else if (currentElement.equals("ty"))
			{
				currentOdv.setType(innerText);
			}
			else if (currentElement.equals("stateless"))
			{
				currentOdv.setStatelessID(innerText);
			}
			else if (currentElement.equals("id"))
			{
				currentOdv.setID(innerText);
			}
			else if (currentElement.equals("omc"))
			{
				// Non-numeric text makes parseInt throw, which ends the parse; matches already
				// added stay in the list.
				currentOdv.setOmc(Integer.parseInt(innerText));
			}
			else if (currentElement.equals("pid"))
			{
				currentOdv.setPlaceID(Integer.parseInt(innerText));
			}
			else if (currentElement.equals("pc"))
			{
				currentOdv.setPlaceName(innerText);
			}
			else if (currentElement.equals("ds"))
			{
				currentOdv.getAttributes().put("RoutedDistance", innerText);
			}
			else if (currentElement.equals("c"))
			{
				String[] coordinates = innerText.split(",");
				// Only text with exactly two comma-separated parts, e.g. "1.5,2.5", sets the
				// coordinates; any other shape leaves them unchanged.
				if (coordinates.length == 2)
				{
					currentOdv.setCoordX(Float.parseFloat(coordinates[0]));
					currentOdv.setCoordY(Float.parseFloat(coordinates[1]));
				}
			}
			else if (currentElement.equals("qal"))
			{
				currentOdv.setMatchQuality(Integer.parseInt(innerText));
			}

			if (localName.equals("p"))
			{
				// When the name is the unknown-point text, it falls back to a non-empty place
				// name, unless that place name is the unknown-point text too.
				if (currentOdv.getName().equals(I18n.get("UnknownPoint")) && currentOdv.getPlaceName() != null &&
						currentOdv.getPlaceName().length()>0 && !currentOdv.getPlaceName().equals(I18n.get("UnknownPoint")))
				{
					currentOdv.setName(currentOdv.getPlaceName());
				}
				
				// Make sure the current ODV is not empty
				String testName = currentOdv.getFullName().replaceAll(" ", "").replaceAll(",", "");
				if (testName.length()>0)
				{
					// Add this ODV to the list of possible matches
					possibleMatches.add(currentOdv);

					if (listener != null)
					{
						try
						{
							listener.onContentUpdate(liveUpdateSource, currentOdv);
							currentOdv = null;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		currentElement = "";
		xPath.remove(xPath.size()-1);
	}

	public LiveUpdateListener getListener()
	{
		return listener;
	}

	/**
	 * Qualities 900, 750 and 1000 give min 750, max 1000 and avg 883 after integer division. With
	 * no matches, min stays Integer.MAX_VALUE and avg stays 0.
	 */
	protected void printResponseStats()
	{
		// Log statistics on match quality
		int minMQ = Integer.MAX_VALUE;
		int maxMQ = 0;
		int avgMQ = 0;
		for (Odv match:possibleMatches)
		{
			avgMQ += match.getMatchQuality();
			if (match.getMatchQuality()>maxMQ) { maxMQ = match.getMatchQuality(); }
			if (match.getMatchQuality()<minMQ) { minMQ = match.getMatchQuality(); }
		}
		if (possibleMatches.size()>0)
		{
			avgMQ = avgMQ / possibleMatches.size();
		}
		Log.v("STOP_FINDER", "Match quality (min, max, avg): " + minMQ + "-" + maxMQ + " (" + avgMQ + ")");
	}

	public void setListener(LiveUpdateListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void startDocument() throws SAXException
	{
		if (isAborting) { return; }
		super.startDocument();

		// Clearing here means the shared list only ever holds matches from the document being
		// parsed.
		possibleMatches.clear();
		Log.d("Xml Parsing", "Starting Xml parsing for STOP_FINDER");
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		if (isAborting) { return; }
		super.startElement(uri, localName, name, attributes);

		innerText = "";
		xPath.add(localName);
		currentElement = localName;

		if (currentElement.equals("p"))
		{
			currentOdv = new Odv();
			begin = System.currentTimeMillis();
		}
	}

}
