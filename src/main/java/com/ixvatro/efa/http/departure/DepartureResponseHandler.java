/*
 * Handles SAX events for a departure-monitor XML reply and turns them into Departure objects
 * appended to a list owned by the caller. It keeps a stack of open element names so each closing
 * element is handled by its own name together with its parent's, and collects the element's text
 * in innerText between start and end. startElement creates the object an element stands for
 * (departure, note, note link or passed stop), and endElement fills it in and, for departures,
 * adds it to the results and pushes it to the live listener. Once abort is called, every later SAX
 * event is ignored. The offset between device and server clock is also saved as a global value.
 */
package com.ixvatro.efa.http.departure;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DepartureResponseHandler extends DefaultHandler
{
	/**
	 * Attaches each globally stored report that references a line whose name equals the
	 * departure's line name and whose direction equals its towards text. A report already in the
	 * list is not added again, so repeated calls add nothing new; nothing happens when no
	 * "Reports" value is stored.
	 */
	public static void addReports(Departure dep)
	{
		// Find all reports for this departure
		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
		
		if(reports != null)
		{
			for(Report report : reports)
			{
				for(Line line : report.getReferencedLines())
				{
					if(dep.getLineName().equals(line.getName())
						&& dep.getTowardsText().equals(line.getDirection()))
					{
						if(!dep.getReports().contains(report))
							dep.getReports().add(report);
					}
				}
			}
		}
	}
	
	/**
	 * Cleared by abort and checked first in every SAX callback, so a cancelled parse stops
	 * changing state.
	 */
	private boolean active = true;
	private String currentDateString = null;
	private String currentRTDateString = null;
	private String currentRTTimeString = null;
	private String currentTimeString = null;
	private Departure currentDeparture;
	private Note currentNote;
	private Note.Link currentNoteLink;
	/**
	 * Holds the name from the last pa/n element, which the following pa/v element reads.
	 */
	private Object currentParameterName;
	private Odv currentPassedStop;
	private String innerText;
	private LiveUpdateListener liveListener = null;
	private String nextDepDateString;
	private String nextDepTimeString;
	private ArrayList<Departure> results = null;
	/**
	 * Local names of the open elements, innermost last; pushed in startElement and popped at the
	 * end of endElement.
	 */
	private final List<String> xPath = new LinkedList<String>();
	private final String[] showNotesForMots;
	/**
	 * Each entry is used as a regular expression and removed from towards and from texts; null
	 * when none is configured.
	 */
	private String[] towardsTextBlacklist;
	
	public DepartureResponseHandler(final ArrayList<Departure> results)
	{
		this.results = results;
		showNotesForMots = AppConfig.getInstance().Departures_ShowNotesForMots;
		
		// The blacklist is read from the "Efa1" config entry whatever profile is active.
		String towardsTextBlacklist = AppConfig.getInstance().EfaConfigs.get("Efa1").DepartureRequest_TowardsText_Blacklist;
		
		if(towardsTextBlacklist != null)
			this.towardsTextBlacklist = towardsTextBlacklist.split(";");
	}

	public void abort()
	{
		active = false;
	}

	/**
	 * SAX may deliver one element's text in several chunks, so they are concatenated; startElement
	 * resets the buffer to an empty string.
	 */
	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException
	{
		if (active)
		{
			super.characters(ch, start, length);

			innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (active)
		{
			super.endDocument();
		}
	}

	/**
	 * The branches form one else-if chain, so only the first matching test runs, and a name such
	 * as "n" or "hr" means different things under different parents. The "dp" check after the
	 * chain runs on its own, and the stack is popped last so parentTag stays right for this
	 * element.
	 */
	@Override
	public void endElement(final String uri, final String localName, final String name) throws SAXException
	{
		if (active)
		{
			super.endElement(uri, localName, name);
			
			final String tag = xPath.get(xPath.size() - 1);
			String parentTag = null;
			
			if(xPath.size() > 1)
				parentTag = xPath.get(xPath.size() - 2);

			// Stores device time minus server time in milliseconds after replacing the "T"
			// separator with a space; a value that fails to parse stores zero instead.
			if (tag.equals("now"))
			{
				try
				{
					String s1 = innerText.replace("T", " ");
					Date server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s1);
					long diff = System.currentTimeMillis() - server.getTime();
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference",diff);
				}
				catch (ParseException e)
				{
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", (int)0);
					
					e.printStackTrace();
				}
			}
			else if (tag.equals("n") && parentTag.equals("pa"))
			{
				currentParameterName = innerText;
			}
			else if (tag.equals("v") && parentTag.equals("pa"))
			{
				if (currentParameterName.equals("sessionID"))
				{
					MDVLogger.d("DM_REQUEST", "DM_REQUEST SessionID=" + innerText);
				}
				else if (currentParameterName.equals("serverID"))
				{
					MDVLogger.d("DM_REQUEST", "DM_REQUEST ServerID=" + innerText);
				}
			}
			else if (tag.equals("n") && parentTag.equals("dp"))
			{
				currentDeparture.getDeparturePoint().setName(innerText);
			}
			else if (tag.equals("id"))
			{
				// "id" is matched under any parent and also marks the departure point as a stop.
				currentDeparture.getDeparturePoint().setID(innerText);
				currentDeparture.getDeparturePoint().setType(Odv.TYPE_ODV_STOP);
			}
			else if (tag.equals("n") && parentTag.equals("m"))
			{
				currentDeparture.setLineName(innerText);
			}
			else if (tag.equals("nu"))
			{
				currentDeparture.setLineName(innerText);
			}
			else if (tag.equals("isArrival"))
			{
				currentDeparture.setArrival(true);
			}
			else if (tag.equals("des"))
			{
				String towardsText = innerText;
				
				if(towardsTextBlacklist != null)
				{
					for(int i=0;i<towardsTextBlacklist.length;i++)
						towardsText = towardsText.replaceAll(towardsTextBlacklist[i], "");
				}
				
				currentDeparture.setTowardsText(towardsText);
			}
			else if (tag.equals("from"))
			{
				String towardsText = innerText;
				
				if(towardsTextBlacklist != null)
				{
					for(int i=0;i<towardsTextBlacklist.length;i++)
						towardsText = towardsText.replaceAll(towardsTextBlacklist[i], "");
				}
				
				currentDeparture.setFromText(towardsText);
			}
			else if (tag.equals("dy"))
			{
				if (innerText.equals("-9999"))
				{
					currentDeparture.setOutfall(true);
				}
			}
			else if (tag.equals("branch") && parentTag.equals("dv"))
			{
				currentDeparture.getLine().setBranch(innerText);
			}
			else if (tag.equals("dct") && parentTag.equals("dv"))
			{
				currentDeparture.getLine().setDirection(innerText);
			}
			else if (tag.equals("li") && parentTag.equals("dv"))
			{
				// A five-character line ID is split into a two-character branch and the rest, e.g.
				// "12345" gives branch "12" and ID "345".
				String id = innerText;
				
				if (id.length() == 5)
				{
					currentDeparture.getLine().setBranch(id.substring(0, 2));
					currentDeparture.getLine().setId(id.substring(2, id.length()));
				}
				else
				{
					currentDeparture.getLine().setId(innerText);
				}
			}
			else if (tag.equals("su") && parentTag.equals("dv"))
			{
				currentDeparture.getLine().setExtension(innerText);
			}
			else if (tag.equals("pr") && parentTag.equals("dv"))
			{
				currentDeparture.getLine().setProject(innerText);
			}
			else if (tag.equals("ne") && parentTag.equals("dv"))
			{
				currentDeparture.getLine().setNet(innerText);
			}
			// Mot Type
			else if (tag.equals("ty"))
			{
				// "ty" sets the means of transport unless the config forces otherwise; "co" fills
				// it in only while getMot() is below zero, so a "ty" value already set wins.
				if (!AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT)
				{
					currentDeparture.setMot(Integer.parseInt(innerText));	
				}
			}
			else if (tag.equals("co"))
			{
				if (currentDeparture.getMot() < 0)
				{
					currentDeparture.setMot(Integer.parseInt(innerText));
				}
			}
			else if (tag.equals("c"))
			{
				// Expects "x,y"; text without exactly two parts is ignored.
				final String[] coords = innerText.split(",");

				if (coords.length == 2)
				{
					currentDeparture.getDeparturePoint().setCoordX(Float.parseFloat(coords[0]));
					currentDeparture.getDeparturePoint().setCoordY(Float.parseFloat(coords[1]));
				}
			}
			else if (tag.equals("pl") && parentTag.equals("r"))
			{
				if (AppConfig.getInstance().Departures_ShowPlatform)
				{
					String platformLabel = I18n.get("Platform");
					
					// Each "#" becomes the localized platform label plus a space, so "#3" turns
					// into that label followed by " 3".
					if (innerText.contains("#"))
					{
						String s2 = innerText.replace("#", platformLabel + " ");
						currentDeparture.setPlatform(s2);
					}
					else
					{
						currentDeparture.setPlatform(innerText);
					}
				}
			}
			else if (tag.equals("da") && parentTag.equals("st"))
			{
				currentDateString = innerText;
			}
			else if (tag.equals("t") && parentTag.equals("st"))
			{
				currentTimeString = innerText;

				final long time = DateTimeHelper.getStamp(currentDateString, currentTimeString);
				
				if (currentDateString != null)
				{
					currentDeparture.setPlannedDepartureTime(time);
				}
				
				if (currentDeparture.getRealtimeDepartureTime() == -1)
				{
					currentDeparture.setRealtimeDepartureTime(time);
				}
			}
			else if (tag.equals("rda") && parentTag.equals("st"))
			{
				currentRTDateString = innerText;
			}
			else if (tag.equals("rt") && parentTag.equals("st"))
			{
				// The realtime time changes only when an "rda" date was seen earlier under the
				// same parent name.
				currentRTTimeString = innerText;

				if (currentRTDateString != null)
				{
					final long time = DateTimeHelper.getStamp(currentRTDateString, currentRTTimeString);

					currentDeparture.setRealtimeDepartureTime(time);
				}
			}
			else if (tag.equals("realtime"))
			{
				final boolean isRealtimeMonitored = innerText.equals("1");

				currentDeparture.setRealtimeMonitored(isRealtimeMonitored);
			}
			else if (tag.equals("he") && parentTag.equals("no"))
			{
				// Escaped angle brackets are turned back into real ones; header and text each
				// stand in for the other when that one is empty.
				String s2 = innerText.replaceAll("&lt;", "<");
				s2 = s2.replaceAll("&gt;", ">");
				
				currentNote.setHeader(s2);
				
				if(currentNote.getText() == null || currentNote.getText().length() == 0)
					currentNote.setText(s2.trim());
			}
			else if (tag.equals("tx") && parentTag.equals("no"))
			{
				String s2 = innerText.replaceAll("&lt;", "<");
				s2 = s2.replaceAll("&gt;", ">");

				currentNote.setText(s2.trim());
				
				if(currentNote.getHeader() == null || currentNote.getHeader().length() == 0)
					currentNote.setHeader(s2);
			}
			else if (tag.equals("hr") && parentTag.equals("no"))
			{
				currentNote.setReferenceLink(innerText);
			}
			else if (tag.equals("apc") && parentTag.equals("no"))
			{
				currentNote.setAppearance(innerText);
			}
			else if (tag.equals("pri") && parentTag.equals("no"))
			{
				currentNote.setPriority(innerText);
			}
			else if (tag.equals("no"))
			{
				// On closing a note, a missing header is replaced by the text. The note is kept
				// only if its header has more than two characters and the departure's transport
				// type is listed for notes.
				if(currentNote.getHeader() == null || currentNote.getHeader().length() == 0)
				{
					currentNote.setHeader(currentNote.getText());
					currentNote.setText("");
				}
				
				if(currentNote.getHeader() != null
					&& currentNote.getHeader().length() > 2)
				{
					if(showNotesForMot(currentDeparture.getMot()))
						currentDeparture.getNotes().add(currentNote);
				}
				
				currentNote = null;
			}
			else if (tag.equals("lk") && parentTag.equals("lis") && currentNoteLink != null)
			{
				// A link exists only when its lk started inside a note, and it joins that note
				// when the lk closes under lis.
				currentNote.getLinks().add(currentNoteLink);
			}
			else if (tag.equals("n") && parentTag.equals("lk") && currentNoteLink != null)
			{
				currentNoteLink.setLabel(innerText);
			}
			else if (tag.equals("hr") && parentTag.equals("lk") && currentNoteLink != null)
			{
				currentNoteLink.setUrl(innerText);
			}	
			else if (localName.equals("s"))
			{
				// A passed stop reads "id;name;date;time", optionally followed by "x:y:map" and a
				// delay in minutes; badly formed coordinates or delay are skipped silently.
				// Example: delay "3" sets the real time to the planned stamp plus 180000 ms.
				final String[] cols = innerText.split(";");

				currentPassedStop.setID(cols[0]);
				currentPassedStop.setName(cols[1]);
				
				final long stamp = DateTimeHelper.getStamp(cols[2], cols[3]);

				currentPassedStop.setPlannedTime(stamp);

				// Koordinaten
				if (cols.length > 4)
				{
					try
					{
						final String[] coords = cols[4].split(":");
						currentPassedStop.setCoordX(Double.parseDouble(coords[0]));
						currentPassedStop.setCoordY(Double.parseDouble(coords[1]));
						currentPassedStop.setMapName(coords[2]);
					}
					catch (final Exception e)
					{
					}
				}

				// Minuten
				if (cols.length > 5)
				{
					try
					{
						final int delay = Integer.parseInt(cols[5]);

						currentPassedStop.setRealTime(stamp + delay * 60 * 1000);
					}
					catch (final Exception e)
					{
					}
				}

				// The stop is kept only with a real ID, a parsed planned time and valid
				// coordinates.
				if (currentPassedStop.getID() != null && !currentPassedStop.getID().equals("-1") && (stamp != -1) && currentPassedStop.hasValidCoordinates())
				{
					currentDeparture.getNextStops().add(currentPassedStop);
				}

				currentPassedStop = null;
			}
			else if (tag.equals("da") && parentTag.equals("dpt"))
			{
				nextDepDateString = innerText;
			}
			else if (tag.equals("t") && parentTag.equals("dpt"))
			{
				nextDepTimeString = innerText;

				final long time = DateTimeHelper.getStamp(nextDepDateString, nextDepTimeString);

				if (nextDepDateString != null)
				{
					if (currentDeparture.getNextRealtimeDepartures() == null)
					{
						currentDeparture.setNextRealtimeDepartures(new ArrayList<Long>());
					}
					
					// Only keep next departures within one hour of the planned departure time
					long base = currentDeparture.getPlannedDepartureTime();
					
					// For a planned time of 10:00 this keeps 9:00 through 11:00 inclusive; the
					// request stamp below is updated even when the time is dropped.
					if(time >= (base - 60*60*1000) && time <= (base + 60*60*1000))
						currentDeparture.getNextRealtimeDepartures().add(time);
					
					currentDeparture.setNextRealtimeDeparturesRequestStamp(DateTimeHelper.now());
				}
			}
			
			// Runs for every closing "dp" after the chain. Example of the 20-minute window:
			// realtime 10:15 and now 10:00 gives 9:55 < 10:00 < 10:35, so reports are attached.
			// The departure joins the results before the live listener sees it, and a listener
			// exception is printed without stopping the parse.
			if (localName.equals("dp"))
			{
				final long now = System.currentTimeMillis();

				// Attach reports only to departures within 20 minutes of now
				if(currentDeparture.getRealtimeDepartureTime()-(20*60*1000) < now && currentDeparture.getRealtimeDepartureTime()+(20*60*1000) > now)
				{
					addReports(currentDeparture);
				}

				results.add(currentDeparture);

				if (liveListener != null)
				{
					try
					{
						liveListener.onContentUpdate(null, currentDeparture);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					currentDeparture = null;
				}
			}

			xPath.remove(xPath.size() - 1);
		}
	}

	public LiveUpdateListener getLiveListener()
	{
		return liveListener;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setLiveListener(final LiveUpdateListener liveListener)
	{
		this.liveListener = liveListener;
	}

	/**
	 * Compares the decimal text of mot with each configured entry; with no list configured, no
	 * notes are shown.
	 */
	protected boolean showNotesForMot(int mot)
	{
		if(showNotesForMots != null)
		{
			for(int i=0;i<showNotesForMots.length;i++)
			{
				if(showNotesForMots[i].equals(""+mot))				
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Resets the text buffer and pushes the element name, then creates the object that the
	 * matching end tags will fill.
	 */
	@Override
	public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException
	{
		if (active)
		{
			super.startElement(uri, localName, name, attributes);
			
			innerText = "";
			xPath.add(localName);

			if (localName.equals("s"))
			{
				currentPassedStop = new Odv();
				currentPassedStop.setType(Odv.TYPE_ODV_STOP);
			}

			if (localName.equals("dp"))
			{
				currentDeparture = new Departure();
			}
			
			if(localName.equals("no"))
			{
				currentNote = new Note();
			}

			if(localName.equals("lk") && currentNote != null)
			{
				currentNoteLink = currentNote.new Link();
			}
		}
	}
}
