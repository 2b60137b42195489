/*
 * Turns a trip-response XML stream into Trip objects appended to the caller's list, driven by SAX
 * callbacks. startElement pushes each local name onto xPath and creates the object that element
 * opens (trip, partial trip, point, note, ticket pair, turn instruction, passed stop or mot
 * helper), and characters gathers the element text into innerText. endElement dispatches on the
 * tag and its parent to copy that text into the current object, then links finished objects to
 * their parents and pops xPath. When a tp element closes, the collected tickets, platform texts
 * and disruption reports are applied, the trip is added and an optional live listener is told.
 * Session, request and server ids from pa elements are kept for the caller, and abort() makes the
 * overridden callbacks do nothing.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps parse state in "current" fields, one per kind of open element; each is replaced when the
 * next element of that kind starts, and several are set to null when their element ends.
 */
public class TripResponseHandler extends DefaultHandler {
	/**
	 * Cleared by abort() and never set back, so every later callback returns at once and trips
	 * already appended stay in the list.
	 */
	private boolean active = true;

	/**
	 * Owned by the caller; a trip is appended only when its tp element ends, so the list grows
	 * while parsing is still going on.
	 */
	private final ArrayList<Trip> trips;
	private Trip currentTrip = null;
	private PartialTrip currentPartialTrip;
	/**
	 * Footwalk built from an interchange element inside the current l; it is reset to null at each
	 * new l, so it can only follow the leg that contained it.
	 */
	private PartialTrip interchangeFootwalk;
	private Odv currentPoint;
	private TurnInstruction currentTurnInstruction = null;
	/**
	 * Filled from attr values inside an attrs element under i, and handed to the turn instruction
	 * when that attrs element ends.
	 */
	private HashMap<String,String> currentTurnInstructionsAttributes = null;
	private Odv currentPassedStop;
	private Note currentNote;
	private Note.Link currentNoteLink;
	/**
	 * Date and time from a dpt element, combined into one stamp when its t element ends.
	 */
	private String nextDepTimeString;
	private String nextDepDateString;

	/**
	 * Planned date/time and real-time date/time of the current st element, reset when st ends so
	 * the next stop starts empty.
	 */
	private String currentDateString;
	private String currentTimeString;
	/**
	 * Name from the latest pa/n; the following pa/v is matched against it.
	 */
	private String currentParameterName;
	private String currentRTDateString;
	private String currentRTTimeString;
	/**
	 * Key from the latest attr/n, used by the following attr/v for either the turn instruction map
	 * or the trip map.
	 */
	private String currentAttributeKey;

	private MotObject currentMotHelperObject; // some helper items used while reading mot values

	private Ticket currentTicketAdult;
	private Ticket currentTicketChild;
	/**
	 * Keyed by a partial trip index that counts only legs that are not artificial interchanges;
	 * cleared at every tp start so tickets never carry over between trips.
	 */
	private final HashMap<Integer, ArrayList<Ticket>> partialTripTickets = new HashMap<Integer, ArrayList<Ticket>>();
	private HashMap<String,String> genericTripAttributes = null;

	/**
	 * Reset to empty at every element start and extended by characters, so a leaf element sees
	 * exactly its own text, while an element with children sees only the text gathered since its
	 * last child started.
	 */
	private String innerText;
	private String requestID;
	private String serverID;
	private String sessionID;

	/**
	 * Set only when a turn instruction is kept; its distance becomes distanceTo of the next
	 * instruction, and it is not reset between partial trips or trips.
	 */
	private TurnInstruction previousTurnInstruction = null; // for displaying distances

	/**
	 * Stack of open local names: the last entry is the element being handled and the one before it
	 * is its parent.
	 */
	private final List<String> xPath = new LinkedList<String>();
	/**
	 * Passed unchanged to the live listener; it stays null when the one-argument constructor is
	 * used.
	 */
	private HttpRequest request;
	private LiveUpdateListener liveListener = null;
	/**
	 * True between the start and end of an attrs element under tp; it sends attr values to the
	 * trip's generic attributes rather than to a turn instruction.
	 */
	boolean inGenericAttributeList = false;

	public TripResponseHandler(ArrayList<Trip> trips) {
		this.trips = trips;
	}


	public TripResponseHandler(ArrayList<Trip> trips, HttpRequest request) {
		this(trips);
		this.request = request;
	}
	
	/**
	 * Only clears the flag; the parser keeps calling back, but each callback returns without doing
	 * anything.
	 */
	public void abort() {
		this.active = false;
	}
	


	/**
	 * Replaces the reports of the partial trip with those in the global "Reports" list that
	 * reference a line whose name equals its line name and whose direction equals its towards
	 * text. A report that matches through several lines is added once. With no global list the
	 * partial trip ends up with no reports.
	 */
	public static void addReports(PartialTrip pt) {
		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		pt.getReports().clear();
		if (reports != null) {
			for (Report report : reports) {
				for (Line line : report.getReferencedLines()) {
					if (pt.getLineName().equals(line.getName())
							&& pt.getTowardsText().equals(line.getDirection())) {
						if (!pt.getReports().contains(report)) {
							pt.getReports().add(report);
						}
					}
				}
			}
		}
	}


	/**
	 * Creates the ticket list for the index on first use and adds the ticket unless an equal one
	 * is already there; adding the same ticket twice for index 2 leaves one entry.
	 */
	protected void addPartialTripTicket(Ticket ticket, int partialTripIndex) {
		ArrayList<Ticket> tickets;
		if (!partialTripTickets.containsKey(partialTripIndex)) {
			tickets = new ArrayList<Ticket>();
			partialTripTickets.put(partialTripIndex, tickets);
		} else {
			tickets = partialTripTickets.get(partialTripIndex);
		}
		if (!tickets.contains(ticket)) tickets.add(ticket);
	}


	/**
	 * Maps each collected ticket index, which skips artificial interchanges, to a position in the
	 * trip's partial trip list and attaches that index's tickets there. Example: legs [bus,
	 * interchange, train] with index 1: the bus counts as 0, the interchange is skipped while the
	 * position goes on to 2, and the train matches, so the tickets go to position 2.
	 */
	protected void adjustPartialTripTickets(Trip trip) {

		Iterator<Integer> iter = partialTripTickets.keySet().iterator();
		while (iter.hasNext()) {
			Integer index = iter.next();
			ArrayList<Ticket> tickets = partialTripTickets.get(index);

			int ptIndex = 0;
			int i = 0;
			for (PartialTrip pt : trip.getPartialTrips()) {
				if (!pt.isArtificialInterchange()) {
					if (i == index.intValue()) break;
					else i++;
				}
				ptIndex++;
			}
			PartialTrip pt = trip.getPartialTrip(ptIndex);
			for (Ticket t : tickets) {
				// A fare that did not parse is stored as -1, so this filter leaves such tickets
				// out.
				if (t.getFare() >= 0)
					pt.getTickets().add(t);
			}
		}
		// Called only with currentTrip, so the customizer sees the same trip. The trip's own
		// tickets, added as each tc ended, are then replaced by this one combined ticket, or left
		// empty when the customizer returns null.
		Ticket tripTicket = ((AppConfig)AppConfig.getInstance()).Ticketing_Customizer.createTripTicketForTrip(currentTrip, partialTripTickets);
		trip.getTickets().clear();
		if (tripTicket != null) trip.addTicket(tripTicket);
	}


	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (active) {
			super.characters(ch, start, length);
			// SAX may split one element's text across several calls, so each chunk is appended and
			// none replaces the last.
			innerText += new String(ch, start, length);
		}
	}


	/**
	 * Builds the platform label from the "FromPlatform" template, or from "FromPlatform.<mot>"
	 * when that key exists. A template with <platform> gets the platform put in its place; a
	 * single-word platform is first given the PlatformWrapper prefix, and brackets are dropped
	 * when both the template and the platform have "(". Any other template just gets the platform
	 * after a space. A null platform yields "", which callers treat as leaving the stored string
	 * alone.
	 */
	protected String determinePlatformText(String platform, int mot) {
		String platformText;
		if (platform == null) {
			platformText = "";
		}
		else {
			String pl = platform;
			String template = I18n.get("FromPlatform");
			if (I18n.has("FromPlatform." + mot)) {
				template = I18n.get("FromPlatform." + mot);
			}
			if (template.contains("<platform>")) {
				int wordCount = 0;
				// Splits on single spaces and skips the empty pieces left by repeated spaces, so
				// "Gate  A" counts two words and " 7 " counts one.
				for (String s : pl.split(" ")) {
					if (!s.equalsIgnoreCase(""))
						wordCount += 1;
				}
				if (wordCount == 1) {
					String platformWrapper = I18n.get("PlatformWrapper");
					if (I18n.has("PlatformWrapper." + mot)) {
						platformWrapper = I18n.get("PlatformWrapper." + mot);
					}
					pl = platformWrapper + pl;
				}
				if (template.contains("(") && pl.contains("(")) {
					pl = pl.replace("(","").replace(")","");
				}
				platformText = template.replaceAll("<platform>", pl);
			}
			else {
				platformText = template + " " + pl;
			}
		}
		return 	platformText;	
	}


	@Override
	public void endDocument() throws SAXException {
		if (active) {
			super.endDocument();
		}
	}


	/**
	 * Handles the tag in two independent chains: the first copies innerText into the current
	 * object by tag and parent, and the second, keyed on localName, closes finished objects and
	 * links them to their parents. xPath is popped only after both, so both chains still see this
	 * tag as the last entry.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (active) {
			super.endElement(uri, localName, qName);

			// The closing element is still on the stack here, so the last entry is this tag and
			// the one before it is its parent.
			String tag = xPath.get(xPath.size()-1);
			String parentTag;
			if (xPath.size() > 1) {
				parentTag = xPath.get(xPath.size()-2);
			}
			else {
				parentTag = null;
			}

			if (tag.equals("now")) {
				// parse current server time
				try {
					// The server time comes in with a "T" between date and time; it is turned into
					// a space so the pattern can parse it in the device's default time zone.
					String s = innerText.replace("T", " ");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date server = sdf.parse(s);
					// Positive when the device clock is ahead of the server; when parsing fails, 0
					// is stored instead.
					long diff = System.currentTimeMillis() - server.getTime();
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
				}
				catch (ParseException pe) {
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
					pe.printStackTrace();
				}
			}

			else if (tag.equals("n") && parentTag.equals("pa")) { 
				// Remembered so the pa/v that follows knows which parameter it carries.
				currentParameterName = innerText;				
			}
			else if (tag.equals("v") && parentTag.equals("pa")) {						
				// Only these three parameter names are kept; values of any other name are ignored.
				if (currentParameterName.equals("sessionID")) {
					sessionID = innerText;
					MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST SessionID="+innerText);
				}
				else if (currentParameterName.equals("requestID")) {
					requestID = innerText;
				}
				else if (currentParameterName.equals("serverID")) {
					serverID = innerText;
					MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST ServerID="+innerText);
				}
			}			
			
			else if (tag.equals("label")) {
				currentTrip.setLabel(innerText);
			}


			else if (tag.equals("n") && parentTag.equals("p")) {
				// Placeholder tokens in point names are swapped for localized words, and a name
				// holding $UNKNOWN_POINT$ anywhere is replaced as a whole by the localized
				// unknown-point text.
				if (innerText != null) {
					String xint = I18n.get("CROSSING_SEPARATOR");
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
				if (innerText.contains("$UNKNOWN_POINT$")) {
					currentPoint.setName(I18n.get("UnknownPoint"));
				} else {
					currentPoint.setName(innerText);
				}
			}


			else if (tag.equals("id") && parentTag.equals("r")) {
				currentPoint.setID(innerText);
			}
			else if (tag.equals("pc") && parentTag.equals("r")) {
				currentPoint.setPlaceName(innerText);
			}
			else if (tag.equals("c") && parentTag.equals("r")) {
				// Expects "x,y" with exactly two parts; anything else is logged and the point
				// keeps no coordinates.
				String[] coords = innerText.split(",");
				if (coords.length == 2) {
					if (currentPoint != null) currentPoint.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
				} else {
					Log.e("TripResponse","Coordinates malformed: '"+innerText+"'.");
				}
			}
			else if (tag.equals("pl") && parentTag.equals("r")) {
				// Read only when the config shows platforms; "#" characters are removed, and a
				// value that ends up empty leaves the platform unset.
				if (((AppConfig)AppConfig.getInstance()).TripEvents_ShowPlatform) {
					String pl = innerText.trim();
					if (pl.contains("#")) {
						pl = pl.replace("#","").trim();
					}
					if (pl.length() > 0)
						currentPoint.setPlatformString(pl);
				}
			}


			else if (tag.equals("da") && parentTag.equals("st")) {
				// A date already held that is not 8 characters long gets this text appended, so a
				// date split over two da elements is joined; otherwise the new text replaces it.
				if (currentDateString != null && currentDateString.length() != 8) {
					currentDateString += innerText;
				} else {
					currentDateString = innerText;
				}
			} 
			else if (tag.equals("t") && parentTag.equals("st")) { 
				// Planned time needs a date read earlier in the same st. Real time starts equal to
				// planned time, but only while it is still -1, so an rt read earlier is kept.
				currentTimeString = innerText;
				if (currentDateString != null) {
					long time = DateTimeHelper.getStamp(currentDateString, currentTimeString);
					currentPoint.setPlannedTime(time);
					if (currentPoint.getRealTime() == -1)
						currentPoint.setRealTime(time);
				}

			}


			// RealTime - Times
			
			else if (tag.equals("rda") && parentTag.equals("st")) {
				// Same joining rule as for planned dates, except that a standalone value is kept
				// only when it has 8 characters; otherwise it becomes null and the following rt is
				// ignored.
				if (currentRTDateString != null && currentRTDateString.length() != 8) {
					currentRTDateString += innerText;
				} else {
					if (innerText.length() == 8) {
						currentRTDateString = innerText;
					} else {
						currentRTDateString = null;
					}
				}
			} 
			else if (tag.equals("rt") && parentTag.equals("st")) { 
				// Only a 4-character time with a valid real-time date sets the real time,
				// overriding the planned-time default.
				if (innerText.length() == 4) {
					currentRTTimeString = innerText;
					if (currentRTDateString != null) {
						long time = DateTimeHelper.getStamp(currentRTDateString, currentRTTimeString);
						if (currentPoint != null) {
							currentPoint.setRealTime(time);
						}
					}
				}
			} 


			// MOT

			else if (tag.equals("n") && parentTag.equals("m") && currentMotHelperObject != null) {
				// m/n fills lineName only while it is empty, and longLineName only the first time;
				// a later nu always overrides lineName, and a non-empty de overrides longLineName.
				if (currentMotHelperObject.lineName == null || currentMotHelperObject.lineName.length() == 0) {
					currentMotHelperObject.lineName = innerText;
				}
				if (currentMotHelperObject.longLineName == null) 
					currentMotHelperObject.longLineName = innerText;
			} 
			else if (tag.equals("nu") && currentMotHelperObject != null) {
				currentMotHelperObject.lineName = innerText;
				if (currentMotHelperObject.longLineName == null) 
					currentMotHelperObject.longLineName = innerText;
			} 
			else if (tag.equals("de") && parentTag.equals("m") && currentMotHelperObject != null) {
				if (!innerText.equals(""))
					currentMotHelperObject.longLineName = innerText;
			} 
			else if (tag.equals("des") && parentTag.equals("m") && currentMotHelperObject != null) {
				currentMotHelperObject.towardsText = innerText;
			} 
			else if (tag.equals("co") && parentTag.equals("m") && currentMotHelperObject != null) {
				currentMotHelperObject.motCode = innerText;
			} 
			else if (tag.equals("ty") && parentTag.equals("m") && currentMotHelperObject != null) {
				currentMotHelperObject.typeCode = innerText;
			} 
			
			else if (tag.equals("branch") && parentTag.equals("dv") && currentMotHelperObject != null) {
				// The dv values land in helper fields that default to "", so a line without them
				// gets empty strings rather than null.
				currentMotHelperObject.branch = innerText;
			} 
			else if (tag.equals("dct") && parentTag.equals("dv") && currentMotHelperObject != null) {
				currentMotHelperObject.direction = innerText;
			} 
			else if (tag.equals("li") && parentTag.equals("dv") && currentMotHelperObject != null) {
				currentMotHelperObject.lineId = innerText;
			} 
			else if (tag.equals("su") && parentTag.equals("dv") && currentMotHelperObject != null) {
				currentMotHelperObject.extension = innerText;
			} 
			else if (tag.equals("pr") && parentTag.equals("dv") && currentMotHelperObject != null) {
				currentMotHelperObject.project = innerText;
			} 
			else if (tag.equals("ne") && parentTag.equals("dv") && currentMotHelperObject != null) {
				currentMotHelperObject.net = innerText;
			} 
			
			
			else if (tag.equals("m") && parentTag.equals("l")) {
				// Copies the helper into the partial trip when m ends. The mot comes from co
				// unless the config forces type, and ty is used when no mot was set (mot still
				// negative); a code of 102 is stored as 107 either way. The helper is then set to
				// null, so later n, nu and similar tags outside an m no longer match.
				currentPartialTrip.setLineName(currentMotHelperObject.lineName);
				currentPartialTrip.setLongLineName(currentMotHelperObject.longLineName);
				currentPartialTrip.setTowardsText(currentMotHelperObject.towardsText);
				
				if (!((AppConfig)AppConfig.getInstance()).TripRequest_ForceUsingTypeAsMOT) {
					if (currentMotHelperObject.motCode != null) {
						int mot = Integer.parseInt(currentMotHelperObject.motCode);
						if (mot == 102) {
							mot = 107;
						}
						currentPartialTrip.setMot(mot);
					}
				}

				if (currentPartialTrip.getMot()<0 && currentMotHelperObject.typeCode != null) {
					int mot = Integer.parseInt(currentMotHelperObject.typeCode);
					if (mot == 102) {
						mot = 107;
					}
					currentPartialTrip.setMot(mot);
				}
				
				currentPartialTrip.getLine().setBranch(currentMotHelperObject.branch);
				currentPartialTrip.getLine().setDirection(currentMotHelperObject.direction);
				currentPartialTrip.getLine().setId(currentMotHelperObject.lineId);
				currentPartialTrip.getLine().setExtension(currentMotHelperObject.extension);
				currentPartialTrip.getLine().setProject(currentMotHelperObject.project);
				currentPartialTrip.getLine().setNet(currentMotHelperObject.net);
				
				currentMotHelperObject = null;
			}
			else if (tag.equals("pt") && parentTag.equals("interchange")) {
				// A pt inside interchange holds the footwalk path; every other pt goes to the
				// current partial trip.
				interchangeFootwalk.setCoordString(innerText);
			}
			else if(tag.equals("pt")){
				currentPartialTrip.setCoordString(innerText);
			}
			else if (tag.equals("realtime")) {
				// Only the text "1" marks the partial trip as real-time monitored; anything else,
				// including empty text, clears it.
				if (innerText.equals("1")) {
					currentPartialTrip.setRealtimeMonitored(true);
				} else {
					currentPartialTrip.setRealtimeMonitored(false);
				}
			}
			else if (tag.equals("he")) {
				// Header and text each fill the other while it is empty, so a note with only he or
				// only tx still has both; the second one read overwrites only its own field.
				String s = innerText.replaceAll("&lt;", "<");
				s = s.replaceAll("&gt;", ">");
				currentNote.setHeader(s);
				if (currentNote.getText() == null || currentNote.getText().length() == 0)
					currentNote.setText(s.trim());
			} 
			else if (tag.equals("tx")) {
				String s = innerText.replaceAll("&lt;", "<");
				s = s.replaceAll("&gt;", ">");
				currentNote.setText(s.trim());
				if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0)
					currentNote.setHeader(s);
			}
			else if (tag.equals("hr") && parentTag.equals("no")) {
				currentNote.setReferenceLink(innerText);
			}
			else if (tag.equals("apc") && parentTag.equals("no")) {
				currentNote.setAppearance(innerText);
			} 
			else if (tag.equals("pri") && parentTag.equals("no")) {
				// An empty priority leaves the note's default in place.
				if (innerText.length() > 0)
					currentNote.setPriority(innerText);
			} 
			/* BEGIN Turn instruction elements */
			else if (tag.endsWith("di") && parentTag.equals("i")) {
				currentTurnInstruction.setAction(innerText);
			} 
			else if (tag.equals("ds") && parentTag.equals("i")) {
				// ds, down and up are parsed as integers, so non-numeric text throws
				// NumberFormatException out of the handler.
				currentTurnInstruction.setDistance(Integer.parseInt(innerText));
			} 
			else if (tag.equals("down") && parentTag.equals("i")) {
				currentTurnInstruction.setDown(Integer.parseInt(innerText));
			} 
			else if (tag.equals("up") && parentTag.equals("i")) {
				currentTurnInstruction.setUp(Integer.parseInt(innerText));
			} 
			else if (tag.equals("n") && parentTag.equals("i")) {
				currentTurnInstruction.setLocationName(innerText);
			}
			else if (tag.equals("man") && parentTag.equals("i")) {
				currentTurnInstruction.setManAction(innerText);
			}
			else if (tag.equals("c") && parentTag.equals("i")) {
				// Expects "x,y"; too few parts or a bad number is logged, and x may already be set
				// when only y fails.
				String[] coords = innerText.split(",");
				try {
					currentTurnInstruction.setX(Float.parseFloat(coords[0]));
					currentTurnInstruction.setY(Float.parseFloat(coords[1]));
				} catch (Exception e) {
					Log.e("TripResponse","Coordinates malformed: '"+innerText+"'");
				}
			} 
			/* END Turn instruction elements */

			
			
			else if (tag.equals("instruction") && parentTag.equals("ind")) {
				// Indoor rows that cannot be parsed come back null and are skipped.
				TurnInstruction ti = generateIndoorTurnInstruction(innerText);
				if (ti != null) 
					currentPoint.getIndoorInstruction().add(ti);
			}


			else if (tag.equals("n") && parentTag.equals("tc")) {
				// Both tickets get localized names from the same raw name. The adult key is the
				// raw name, plus ".Taxi" when the taxi naming flag is on and the current partial
				// trip's mot is 105; the child key is always the raw name plus ".Child".
				String name = Ticket.getTranslatedName(innerText);
				String nameChild = Ticket.getTranslatedNameChild(innerText);
				
				String taxiKey = "";
				if (((AppConfig)AppConfig.getInstance()).Ticket_SpecificNamingForTaxi && currentPartialTrip.getMot() == 105) {
					taxiKey = taxiKey + ".Taxi";
				}
				
				currentTicketAdult.setName(name);
				currentTicketAdult.setKey(innerText+taxiKey);
				currentTicketChild.setName(nameChild);
				currentTicketChild.setKey(innerText+".Child");
			} 
			else if (tag.equals("fa") && parentTag.equals("tc")) {
				// Empty text leaves the fare unchanged, and unparsable text sets -1; a fare of -1
				// keeps the ticket out of the trip at tc end and out of the partial trips.
				if (innerText.trim().length()>0) {
					try {
						float fare = Float.parseFloat(innerText.trim());
						currentTicketAdult.setFare(fare);
					} catch  (NumberFormatException nfe) {
						currentTicketAdult.setFare(-1);
					}
				}
			} 
			else if (tag.equals("net") && parentTag.equals("tc")) {
				String net = innerText.trim();
				currentTicketAdult.setTrafficNetworkId(net);
				currentTicketChild.setTrafficNetworkId(net);
			}
			else if (tag.equals("pe") && parentTag.equals("tc")) {
				String person = innerText.trim();
				currentTicketAdult.setPerson(person);
				currentTicketChild.setPerson(person);
			}
			else if (tag.equals("fc") && parentTag.equals("tc")) {
				if (innerText.trim().length()>0) {
					try {
						// Same rule as the adult fare, applied to the child ticket.
						float fare = Float.parseFloat(innerText.trim());
						currentTicketChild.setFare(fare);
					} catch  (NumberFormatException nfe) {
						currentTicketChild.setFare(-1);
					}
				}
			} 
			else if (tag.equals("ua") && parentTag.equals("tc")) {
				// Units are stored as trimmed text; empty text clears them to null.
				if (innerText.trim().length()>0) {
					try {
						String units = innerText.trim();
						currentTicketAdult.setUnits(units);
					} catch  (NumberFormatException nfe) {
						currentTicketAdult.setUnits(null);
					}
				} else {
					currentTicketAdult.setUnits(null);
				}
			} 
			else if (tag.equals("uc") && parentTag.equals("tc")) {
				if (innerText.trim().length()>0) {
					try {
						String units = innerText.trim();
						currentTicketChild.setUnits(units);
					} catch  (NumberFormatException nfe) {
						currentTicketAdult.setUnits(null);
					}
				} else {
					currentTicketChild.setUnits(null);
				}
			} 
			else if (tag.equals("un") && parentTag.equals("tc")) {
				currentTicketAdult.setUnitName(innerText);
				currentTicketChild.setUnitName(innerText);
			} 
			else if (tag.equals("id") && parentTag.equals("tc")) {
				// id and ida both set the adult uid, so whichever closes last wins.
				currentTicketAdult.setUid(innerText);
			} 
			else if (tag.equals("ida") && parentTag.equals("tc")) {
				currentTicketAdult.setUid(innerText);
			} 
			else if (tag.equals("idc") && parentTag.equals("tc")) {
				currentTicketChild.setUid(innerText);
			}
			else if (tag.equals("cat") && parentTag.equals("tc")) {
				currentTicketAdult.setCategory(innerText);
				currentTicketChild.setCategory(innerText);
			}


			else if (tag.equals("z") && parentTag.equals("zs")) {
				// Tariff zones accumulate in document order, and duplicates are kept.
				currentTrip.getTariffZones().add(innerText);
			}


			else if ((tag.equals("ix") || tag.equals("fromPR")) && parentTag.equals("tc")) {
				// The number is the first real partial trip the adult ticket applies to. With
				// virtual tickets on all partial trips, the ticket goes into every index from
				// there up to the real partial trips added so far, stopping at the first list that
				// already holds it; e.g. with four real legs and 1, it goes to indices 1, 2 and 3.
				// Otherwise only that index gets it. A non-numeric value is swallowed and the
				// ticket is not attached.
				try {
					Integer firstIndex = new Integer(innerText);
					if (((AppConfig)AppConfig.getInstance()).Ticketing_UseVirtualTicketsOnAllPartialTrips) {
						// Counts only non-artificial legs already added when this element closes,
						// the same index space that partialTripTickets uses.
						int realPartialTripCount = 0;
						for (PartialTrip pt : currentTrip.getPartialTrips()) {
							if (!pt.isArtificialInterchange()) realPartialTripCount++;
						}
						for (int i = firstIndex; i<realPartialTripCount; i++) {
							ArrayList<Ticket> tickets;
							if (!partialTripTickets.containsKey(i)) {
								tickets = new ArrayList<Ticket>();
								partialTripTickets.put(i, tickets);
							} else {
								tickets = partialTripTickets.get(i);
							}
							if (tickets.contains(currentTicketAdult)) {
								break;
							}
							tickets.add(currentTicketAdult);
						}
					} else {
						addPartialTripTicket(currentTicketAdult, firstIndex);
					}

				} catch (Exception e) {}
			}


			else if (tag.equals("toPR") && parentTag.equals("tc")) {
				try {
					// Only with virtual tickets on all partial trips is the adult ticket also
					// attached to the index given here.
					if (((AppConfig)AppConfig.getInstance()).Ticketing_UseVirtualTicketsOnAllPartialTrips) {
						Integer index = new Integer(innerText);
						addPartialTripTicket(currentTicketAdult, index);
					}

				} catch (Exception e) {}
			}
			
			
			else if (tag.equals("attrs") && parentTag.equals("i")) {
				currentTurnInstruction.setAttributes(currentTurnInstructionsAttributes);
			} 
						
			else if (tag.equals("attrs") && parentTag.equals("tp")) {
				// Copies the map into the trip only when it has entries, so a trip with an empty
				// attrs element keeps no generic attributes.
				inGenericAttributeList = false;
				if (genericTripAttributes !=null && genericTripAttributes.size()>0) {
					HashMap<String, String> h = new HashMap<String, String>();
					h.putAll(genericTripAttributes);
					currentTrip.setGenericAttributes(h);
				}
			} 
			
			else if (tag.equals("n") && parentTag.equals("attr")) {
				currentAttributeKey = innerText;
			} 
			else if (tag.equals("v") && parentTag.equals("attr")  && !inGenericAttributeList) {
				// attr values outside a trip's attrs go to the current turn instruction map, and
				// only while one is open.
				if (currentTurnInstructionsAttributes!=null)
					currentTurnInstructionsAttributes.put(currentAttributeKey,innerText);
			} 
			else if (tag.equals("v") && parentTag.equals("attr")  && inGenericAttributeList) {
				genericTripAttributes.put(currentAttributeKey,innerText);
			} 
						
			
			else if (tag.equals("lk") && parentTag.equals("lis") && currentNote != null && currentNoteLink != null) {
				// The finished link is added to the note and cleared, so a later stray n or hr
				// cannot change it.
				currentNote.getLinks().add(currentNoteLink);
				currentNoteLink = null; 
			} 
			else if (tag.equals("n") && parentTag.equals("lk") && currentNoteLink != null) {
				currentNoteLink.setLabel(innerText);
			} 
			else if (tag.equals("hr") && parentTag.equals("lk") && currentNoteLink != null) {
				currentNoteLink.setUrl(innerText);
			}
			// Datum/Zeit des nächsten RT-Abfahrts-Timestamps
			else if (tag.equals("da") && parentTag.equals("dpt")) {
				nextDepDateString = innerText;
			} 
			else if (tag.equals("t") && parentTag.equals("dpt")) { 
				nextDepTimeString = innerText;
				// Kept only when a date was read and the stamp lies within one hour (3,600,000 ms)
				// of the partial trip's departure: one 45 minutes after departure is kept, one 61
				// minutes after is dropped. The request stamp is refreshed for every dpt, even
				// when its stamp is dropped.
				long time = DateTimeHelper.getStamp(nextDepDateString, nextDepTimeString);
				if (nextDepDateString != null) {
					if (currentPartialTrip.getNextRealtimeDepartures() == null)
						currentPartialTrip.setNextRealtimeDepartures(new ArrayList<Long>());
					long base = currentPartialTrip.getDepartureStamp(); 
					if (time >= base - 3600000 && time <= base + 3600000) // only use real time departures within -+60 minutes
						currentPartialTrip.getNextRealtimeDepartures().add(new Long(time));
					// Store when (at) the future real-time-stamps had been requested
					currentPartialTrip.setNextRealtimeDeparturesRequestStamp(DateTimeHelper.now());
				}
			}



			// Separate from the chain above, so a tag handled there can also be closed here.
			if (localName.equals("tp")) {
				// Calculate partial trip tickets
				boolean usePartialTripFares = ((AppConfig)AppConfig.getInstance()).TripCalculation_UsePartialTripFareInformation;
				
				// Tickets are spread over partial trips only when partial-trip fares are enabled
				// and some were collected, and not when taxi naming is on and the last leg read
				// has mot 105.
				if (!(((AppConfig)AppConfig.getInstance()).Ticket_SpecificNamingForTaxi && currentPartialTrip.getMot() == 105) &&
						usePartialTripFares && partialTripTickets.size()>0) {
					adjustPartialTripTickets(currentTrip);
				}
								
				fixSpecificCases(currentTrip);

				// Calculate reports relevant to this trip
				long now = System.currentTimeMillis();
				// Only show line realtime events if the estimated point in time is reasonal (between 20 minutes ago and in 20 minutes)
				if (currentTrip.getRealtimeDepartureStamp() - 20*60*1000 < now && 
						currentTrip.getRealtimeArrivalStamp() + 20*60*1000 > now) {
					// Example: for a trip whose real-time departure is 30 minutes from now,
					// departure minus 20 minutes is still after now, so no reports are added.
					for (PartialTrip pt : currentTrip.getPartialTrips()) {
						addReports(pt);
					}
				}
				
				// Done -> add trip
				trips.add(currentTrip);
				Log.v("TripResponse", ""+currentTrip.hashCode()+": "+currentTrip.toString());
				// Called once per finished trip; an exception from the listener is printed and
				// parsing goes on.
				if (liveListener != null) {
					try {
						liveListener.onContentUpdate(request, currentTrip);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			else if (localName.equals("l")) {
				// The leg is added, then its interchange footwalk, if it has route points. Origin
				// and destination of the footwalk are both set to the leg's destination, and
				// fixSpecificCases later moves its destination to the next leg's origin; mot 99
				// and an empty line name mark it.
				currentTrip.addPartialTrip(currentPartialTrip);
				if (interchangeFootwalk != null && interchangeFootwalk.getRoute().getNumRoutePoints() > 0) {
					RoutePoint rp = interchangeFootwalk.getRoute().getPoint(0);
					Odv o = new Odv();
					o.setCoords(rp.x, rp.y);
					interchangeFootwalk.setOrigin(currentPartialTrip.getDestination());
					interchangeFootwalk.setDestination(currentPartialTrip.getDestination());
					interchangeFootwalk.setMot(99);
					interchangeFootwalk.setLineName("");
					currentTrip.addPartialTrip(interchangeFootwalk);
				}
			}
			else if (localName.equals("p")) {
				// Points become stops except for two special IDs. The first point closed in a leg
				// becomes its origin and each later one replaces its destination, so the last
				// point wins.
				if (!currentPoint.getID().equals("99999997") && !currentPoint.getID().equals("99999998")) {
					currentPoint.setType(Odv.TYPE_ODV_STOP);
				}
				if (currentPartialTrip.getOrigin() == null) {
					currentPartialTrip.setOrigin(currentPoint);	
				}
				else {
					currentPartialTrip.setDestination(currentPoint);
				}
				currentPoint = null;
			}
			else if (localName.equals("sr") && parentTag.equals("seqroutes")) {
				// The text has the form "a-b" and a is 1-based, so "3-5" gives 2. It is then
				// raised by one for each artificial interchange at or before the running value,
				// and index 0 is never stored.
				int viaStart = Integer.parseInt(innerText.split("-")[0]) - 1;
				// Correct the viaStart index (as artificial interchanges were created while reading the partial trips, without
				// considering the "via" indices)
				for (int i=0;i<currentTrip.getPartialTrips().size();i++) {
					if (currentTrip.getPartialTrip(i).isArtificialInterchange() && i <= viaStart)
						viaStart++;
				}
				if (viaStart > 0)
					currentTrip.getViaIndices().add(new Integer(viaStart));
			}
			else if (localName.equals("no")) {
				// A note with no header has its text moved into the header; only notes whose
				// header is longer than two characters are kept.
				if (currentNote != null) {
					if (currentNote.getHeader() == null || currentNote.getHeader().length() == 0) {
						currentNote.setHeader(currentNote.getText());
						currentNote.setText("");
					}
					if (currentNote.getHeader() != null && currentNote.getHeader().length() > 2) {
						currentPartialTrip.getNotes().add(currentNote);
					}
					currentNote = null;
				}				
			}
			else if (localName.equals("i")) {
				// Instructions whose action is UNKNOWN_TURN_DIRECTION or NO_ACTION are dropped,
				// except unknown directions with a TRAVERSE_CROSSING man-action, which take that
				// as their action. previousTurnInstruction changes only for kept ones.
				if (!currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && !currentTurnInstruction.getAction().equals("NO_ACTION")) {
					previousTurnInstruction = currentTurnInstruction;
					currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
				} else {
					if (currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && currentTurnInstruction.getManAction().equals("TRAVERSE_CROSSING")) {
						// Add "Crossings" as turn instructions
						currentTurnInstruction.setAction(currentTurnInstruction.getManAction());
						previousTurnInstruction = currentTurnInstruction;
						currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
					}
					
				}
			}
			else if (localName.equals("tc")) {
				// Only fares above zero are added, so 0 and -1 tickets are dropped. An adult
				// ticket whose name contains the configured single-ticket identifier goes first in
				// the list.
				if (currentTicketAdult.getFare()>0) {
					if (((AppConfig)AppConfig.getInstance()).Ticket_SingleTicketIdentifier != null && currentTicketAdult.getName().contains(((AppConfig)AppConfig.getInstance()).Ticket_SingleTicketIdentifier)) {
						currentTrip.addTicket(0,currentTicketAdult);
					} else {
						currentTrip.addTicket(currentTicketAdult);
					}
				}
				if (currentTicketChild.getFare()>0) currentTrip.addTicket(currentTicketChild);
			}
			else if (localName.equals("st")) {
				// Without this reset, a leftover date that was not 8 characters long would be
				// joined with the next stop's date.
				currentRTDateString = null;// reset time/date
				currentDateString = null;
				currentRTTimeString = null;
				currentTimeString = null;
			} 
			else if (localName.equals("s")) {
				// <id;name;date;time;(coords:)(;delay)>
				String[] cols = innerText.split(";");
				// Needs at least four ";"-separated columns (id, name, date, time); fewer throw
				// ArrayIndexOutOfBoundsException out of the handler.
				currentPassedStop.setID(cols[0]);
				currentPassedStop.setName(cols[1]);
				long stamp = DateTimeHelper.getStamp(cols[2], cols[3]);
				currentPassedStop.setPlannedTime(stamp);

				// Coords
				if (cols.length > 4) {
					try {
						// Coordinates come as "x:y:map"; any failure is swallowed, possibly after
						// x or y was already set.
						String[] coords = cols[4].split(":");
						currentPassedStop.setCoordX(Double.parseDouble(coords[0]));
						currentPassedStop.setCoordY(Double.parseDouble(coords[1]));
						currentPassedStop.setMapName(coords[2]);
					} catch (Exception e) {}
				}

				// Delay
				if (cols.length > 5) {
					try {
						// The delay is in minutes, so a delay of 3 puts the real time 180,000 ms
						// after the planned stamp.
						int delay = Integer.parseInt(cols[5]);
						currentPassedStop.setRealTime(delay * 60 * 1000 + stamp);
					} catch (Exception e) {}
				}
				// A stop is kept only with an ID other than "-1" and a parsable planned stamp.
				if (currentPassedStop.getID() != null && !currentPassedStop.getID().equals("-1") && stamp != -1) {
					currentPartialTrip.getPassedStops().add(currentPassedStop);
				}
				currentPassedStop = null;
			}
			
			else if (localName.equals("lk") && parentTag.equals("bk")) {
				String bookingLink = innerText;
				if (!bookingLink.contains("://")) bookingLink = "http://"+bookingLink;
				currentPartialTrip.setBookingInfo(new BookingInfo());
				currentPartialTrip.getBookingInfo().setLabel(I18n.get("BookingRequired"));
				currentPartialTrip.getBookingInfo().setBookingLink(bookingLink);
			}
			
			
			// Popped last so that both dispatch chains saw this tag at the top of the stack.
			xPath.remove(xPath.size()-1);
		}
	}


	/**
	 * Walks all legs but the last: an artificial interchange takes the next leg's origin name as
	 * its towards text and that origin as its destination, and each destination platform is
	 * formatted. The last leg's destination is formatted next, and then every origin. Empty
	 * formatted text leaves the stored platform untouched.
	 */
	private void fixSpecificCases(Trip trip) {
		int i; 
			for (i=0; i<trip.getPartialTripCount()-1;i++) {
				PartialTrip current = trip.getPartialTrip(i);
				PartialTrip next = trip.getPartialTrip(i+1);
				
				if (current.isArtificialInterchange()) {
					// fill "towards" text for footwalks (when it was not set when going from stop to stop, without "fallback"
					current.setTowardsText(next.getOrigin().getName());
					// Also, change destination to new "origin" (to the board-this-stop point)!
					current.setDestination(next.getOrigin());
				}
				
				// Fix platform texts (calculate final "LineName/PlatformText/TowardsText) strings
				String platformText;
				// Mot 99 is what interchange footwalks get when their leg ends; for those and for
				// mot 100, the next leg's mot picks the template, so the text names the platform
				// of the vehicle to board.
				if (current.getMot() != 99 && current.getMot() != 100) {
					
					platformText = determinePlatformText(current.getDestination().getPlatformString(), current.getMot());
					if (platformText.length() > 0) {
						current.getDestination().setPlatformString(platformText);
					}
				} else {
						// show destination and next line
						// e.g.: From ... take X from ...
						platformText = determinePlatformText(current.getDestination().getPlatformString(), next.getMot());
						if (platformText.length() > 0) {
							current.getDestination().setPlatformString(platformText);
						}
				}
				
				
			}
			
			// The loop above stops one short, so the last leg's destination is formatted here with
			// its own mot.
			PartialTrip current = trip.getPartialTrip(trip.getPartialTripCount()-1);
			
			String platformText = determinePlatformText(current.getDestination().getPlatformString(), current.getMot());
			if (platformText.length() > 0) {
				current.getDestination().setPlatformString(platformText);
			}
			
		// Origins are formatted in a separate pass over every leg, including the first and the
		// last.
		for (i=0; i<trip.getPartialTripCount();i++) {
			current = trip.getPartialTrip(i);
			platformText = determinePlatformText(current.getOrigin().getPlatformString(), current.getMot());
			if (platformText.length() > 0) {
				current.getOrigin().setPlatformString(platformText);
			}
		}
		
		
	}

	/**
	 * Parses one "#"-separated indoor row after decoding &gt;, &quot; and &amp;, with &amp; last
	 * so "&amp;gt;" ends as "&gt;". Column 3 is a direction code, 4 the action, 6 the distance and
	 * 8 an image name appended to the configured base URL. Any exception, such as fewer than five
	 * columns, is printed and yields null.
	 */
	protected TurnInstruction generateIndoorTurnInstruction(String rowText) {
		try {
			rowText = rowText.replaceAll("&gt;", ">");
			rowText = rowText.replaceAll("&quot;", "\"");
			rowText = rowText.replaceAll("&amp;", "&");

			String[] cols = rowText.split("#");
			String dir = cols[3];
			int direction = -1;
			try {
				direction = Integer.parseInt(dir);
			} catch (Exception ex) {}
			String action = cols[4].trim();
			String floor = cols.length >5 ? cols[5] : "";
			String dist = "";
			if (cols.length >6) {
				dist = cols[6];
			}
			String imageURL = null;
			if (cols.length >8 && cols[8].length() > 0) {
				imageURL = ((AppConfig)AppConfig.getInstance()).TripEvents_IndoorImagesBaseURL+cols[8];
			}
			float distance = 0;
			try {
				// Spaces and the letters k, m and i are removed before parsing, so "12 m" gives 12
				// and "1.5 km" gives 1.5, with the unit dropped; a failure leaves 0.
				distance = Float.parseFloat(dist.replaceAll("[ kmi]", ""));
			} catch (Exception ex) {};

			TurnInstruction instruction = new TurnInstruction();
			instruction.setDistance(distance);
			instruction.setImageURL(imageURL);
			String actionString = "";
			if (direction != -1) {
				// Only these five direction codes add a localized word; any other code, or -1 from
				// an unparsable column, adds none.
				if (direction == 361) {
					actionString = I18n.get("TripAction.STRAIGHT");
				} else if (direction == 45) {
					actionString = I18n.get("TripAction.SLIGHT_RIGHT");
				} else if (direction == 90) {
					actionString = I18n.get("TripAction.RIGHT");
				} else if (direction == 270) {
					actionString = I18n.get("TripAction.LEFT");
				} else if (direction == 315) {
					actionString = I18n.get("TripAction.SLIGHT_LEFT");
				} 
			}
			// The direction word and the action are joined with ", ", and either part alone is
			// used unchanged.
			if (action != null && action.length() > 0) {
				if (actionString.length()>0) actionString+=", ";
				actionString += action;
			}
			instruction.setAction(actionString.trim());
			return instruction;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}


	/**
	 * Null until a pa element named requestID closes, unless the caller set it.
	 */
	public String getRequestID() {
		return requestID;
	}


	/**
	 * Set only from a pa element named serverID; there is no setter.
	 */
	public String getServerID() {
		return serverID;
	}


	public String getSessionID() {
		return sessionID;
	}


	public boolean isActive() {
		return active;
	}


	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}


	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}


	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}


	@Override
	public void startDocument() throws SAXException {
		if (active) {
			super.startDocument();
		}
	}


	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (active) {
			super.startElement(uri, localName, qName, attributes);
			// Text is collected per element, so it is cleared before any child text can arrive.
			innerText = "";
			xPath.add(localName);
			String parentTag;

			if (xPath.size() > 1) {
				parentTag = xPath.get(xPath.size()-2);
			}
			else {
				parentTag = null;
			}

			if (localName.equals("tp")) {
				currentTrip = new Trip();
				// Tickets are gathered per trip, so the map from the previous trip is dropped
				// here.
				partialTripTickets.clear();
			}
			else if (localName.equals("l")) {
				currentPartialTrip = new PartialTrip();
				// Clearing it stops one leg's interchange footwalk from being appended after a
				// later leg.
				interchangeFootwalk = null;
			} 
			else if (localName.equals("interchange")) {
				interchangeFootwalk = new PartialTrip();
				// The artificial flag makes ticket and via index counting skip this leg.
				interchangeFootwalk.setArtificialInterchange(true);
			}
			else if (localName.equals("p")) {
				currentPoint = new Odv();
			} 
			else if (localName.equals("no")) {
				// Note
				currentNote = new Note();
			} 
			else if (localName.equals("i")) {
				currentTurnInstruction = new TurnInstruction();
				// Uses the distance of the last kept instruction, which may come from an earlier
				// partial trip.
				if (previousTurnInstruction != null) {
					currentTurnInstruction.setDistanceTo(previousTurnInstruction.getDistance());
				}
			}
			else if (localName.equals("tc")) {
				// Each tc element describes one adult and one child variant, filled side by side.
				currentTicketAdult = new Ticket();
				currentTicketChild = new Ticket();
			} 
			else if (localName.equals("s")) {
				currentPassedStop = new Odv();
				// Passed stops are always stops; regular points get this type only when their p
				// element ends.
				currentPassedStop.setType(Odv.TYPE_ODV_STOP);
			}
			else if (localName.equals("attrs") && parentTag.equals("i")) {
				currentTurnInstructionsAttributes = new HashMap<String, String>();
			}
			
			else if (localName.equals("attrs") && parentTag.equals("tp")) {
				genericTripAttributes = new HashMap<String, String>();
				inGenericAttributeList = true;
			}
			
			else if (localName.equals("lk") && currentNote != null ) {
				// A link is an inner class of Note, so it can only be made while a note is open;
				// lk elements with no open note are ignored here.
				currentNoteLink = currentNote.new Link();
			}
			
			else if (localName.equals("m") && parentTag.equals("l")) {
				// The helper exists only for m directly under l, so mot and dv tags seen elsewhere
				// are ignored by the guarded branches.
				currentMotHelperObject = new MotObject();
			}
		}
	}

	/**
	 * Holds the m and dv values until the enclosing m ends, because the partial trip is filled in
	 * one step at that point.
	 */
	class MotObject {
		String longLineName;
		String lineName;
		String towardsText;
		String motCode;
		String typeCode;
		String branch = "";
		String lineId = "";
		String extension = "";
		String project = "";
		String direction = "";
		String net = "";
	}
}
