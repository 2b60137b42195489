/*
 * Models one leg of a connection, written as the element "teilstrecke": origin and destination
 * Places, actual and planned departure and arrival times, a VehicleInfo and an info text. parseXml
 * reads the "von" and "nach" children into places and times, and reads a "fahrzeug", "fussweg" or
 * "unbekannt" child into the VehicleInfo. It then sets the VehicleInfo position to the leg's
 * duration in minutes. toXml writes both stops back through xmlStop and appends the vehicle
 * description. The planned-time getters fall back to the actual times when none was read, and keep
 * them.
 */
package unnamed;

import android.location.Location;

import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RouteSegment extends BaseRequest {
	private Place origin = new Place();
	private Place destination = new Place();
	private Calendar departureTime = null;
	private Calendar departureTimePlanned = null;
	private Calendar arrivalTime = null;
	private Calendar arrivalTimePlanned = null;
	private String infoText = "";
	private VehicleInfo transport = null;
	private boolean hasPlannedTimes = false; // true once a planned time (datumZeitSoll) has been parsed
	
	public RouteSegment()
	{
		super();
		origin = new Place();
		destination = new Place();
		departureTime = null;
		departureTimePlanned = null;
		arrivalTime = null;
		arrivalTimePlanned = null;
		infoText = "";
		transport = null;
	}

	public RouteSegment(Node data)
	{
		super();
		parseXml(data);
	}
	
	/**
	 * Writes datumZeit, adds datumZeitSoll only when a planned time exists, then writes the place
	 * name under a tag chosen by point type: 1 gives adresseText, 2 poiText, 4 haltestelleText.
	 * Any other type leaves the tag name empty.
	 */
	private String xmlStop(String tag, Place place, Calendar clock, Calendar clockPlanned)
	{
		String res = "<" + tag + ">";
		res += xmlElement("datumZeit", DateUtil.formatXmlDateTime(clock));
		if (clockPlanned != null)
			res += xmlElement("datumZeitSoll", DateUtil.formatXmlDateTime(clockPlanned));
		
		String field = "";
		switch (place.getPointType())
		{
		case 1: field = "adresseText"; break;
		case 2: field = "poiText"; break;
		case 4: field = "haltestelleText"; break;
		}
		
		res += xmlElement(field, place.getDisplayName());
		
		res += "</" + tag + ">";
		
		return res;
	}
	
	/**
	 * first is true for the von element and false for nach. datumZeit sets that end's actual time,
	 * datumZeitSoll sets its planned time, and any planned time at either end marks the whole
	 * segment through hasPlannedTimes.
	 */
	private void parseTimes(Node node, boolean first)
	{
		NodeList children = node.getChildNodes();
		for (int k = 0; k < children.getLength(); k++)
		{
			Node child = children.item(k);
			if (child.getNodeName().compareTo("datumZeit") == 0)
				parseTime(first, child);
			else if (child.getNodeName().compareTo("datumZeitSoll") == 0)
			{
				parseArrivalTime(first, child);
				hasPlannedTimes = true;
			}
		}
	}

	private void parseTime(boolean first, Node child) {
		Calendar date = DateUtil.parseXmlDate(child.getFirstChild().getNodeValue());
		if (first)
			departureTime = date;
		else
			arrivalTime = date;
	}
	
	private void parseDepartures(Node node)
	{
		parseTimes(node, true);
	}
	
	/**
	 * Stores a planned time: departureTimePlanned when first is true, otherwise
	 * arrivalTimePlanned.
	 */
	private void parseArrivalTime(boolean first, Node child) {
		Calendar date = DateUtil.parseXmlDate(child.getFirstChild().getNodeValue());
		if (first)
			departureTimePlanned = date;
		else
			arrivalTimePlanned = date;
	}

	private void parseArrivals(Node node)
	{
		parseTimes(node, false);
	}
	
	/**
	 * Builds a fresh Place from a stop element. Whichever of haltestelleText, adresseText or
	 * poiText comes last decides the name and the type. Times in the same element are read
	 * separately by parseTimes.
	 */
	private Place parseStop(Node node)
	{
		Place place = new Place();
		for (int i = 0; i < node.getChildNodes().getLength(); i++)
		{
			if (node.getChildNodes().item(i).getNodeName().compareTo("haltestelleText") == 0)
			{
				place.setPointName(node.getChildNodes().item(i).getFirstChild().getNodeValue());
				place.setPointType(Place.pointTypeFromName("haltestelleText"));
			}
			else if (node.getChildNodes().item(i).getNodeName().compareTo("adresseText") == 0)
			{
				place.setPointName(node.getChildNodes().item(i).getFirstChild().getNodeValue());
				place.setPointType(Place.pointTypeFromName("adresseText"));
			}
			else if (node.getChildNodes().item(i).getNodeName().compareTo("poiText") == 0)
			{
				place.setPointName(node.getChildNodes().item(i).getFirstChild().getNodeValue());
				place.setPointType(Place.pointTypeFromName("poiText"));
			}
			else if (node.getChildNodes().item(i).getNodeName().compareTo("koordinaten") == 0)
			{
				// The provider label only tags the Location. Its coordinates come from the
				// children, x as longitude and y as latitude.
				Location loc = new Location("network");
				NodeList locNodes = node.getChildNodes().item(i).getChildNodes();
				for (int k = 0; k < locNodes.getLength(); k++)
				{
					if (locNodes.item(k).getNodeName().compareTo("x") == 0)
						loc.setLongitude(Double.parseDouble(locNodes.item(k).getFirstChild().getNodeValue()));
					else if (locNodes.item(k).getNodeName().compareTo("y") == 0)
						loc.setLatitude(Double.parseDouble(locNodes.item(k).getFirstChild().getNodeValue()));
				}
				place.setLocation(loc);
			}
			else if (node.getChildNodes().item(i).getNodeName().compareTo("platform") == 0)
				place.setNote(node.getChildNodes().item(i).getFirstChild().getNodeValue());
		}
		
		return place;
	}
	
	/**
	 * Gives whole minutes, truncated by integer division: a departure at 10:00:00 and an arrival
	 * at 10:14:50 differ by 890000 ms, which gives 14. Both times must already be parsed, because
	 * a null time throws NullPointerException.
	 */
	private int durationMinutes()
	{
		long millis = arrivalTime.getTimeInMillis() - departureTime.getTimeInMillis();
		return (int)(millis / (60 * 1000));
	}
	
	public Place getOrigin() {
		return origin;
	}

	/**
	 * The origin is paired with the departure times and the destination with the arrival times.
	 * infoText is written only when it is non-empty.
	 */
	public String toXml(boolean locationOnly) {
		String res = prefixXml();
		res += xmlStop("von", origin, departureTime, departureTimePlanned);
		res += xmlStop("nach", destination, arrivalTime, arrivalTimePlanned);
		
		// A segment without transport gets an empty VehicleInfo here, so describe() always has an
		// object to run on.
		if (transport == null)
			transport = new VehicleInfo();
		res += transport.describe(false);
		
		if (infoText.length() > 0)
			res += xmlElement("infoText", infoText);
		
		res += suffixXml();
		
		return res;		
	}

	/**
	 * The duration is computed after the loop, so both von and nach have been read whatever their
	 * order in the document.
	 */
	protected void parseXml(Node data) {
		NodeList children = data.getChildNodes();
		for (int k = 0; k < children.getLength(); k++)
		{
			Node child = children.item(k);
			if (child.getNodeName().compareTo("von") == 0)
			{
				origin = parseStop(child);
				parseDepartures(child);
			}
			else if (child.getNodeName().compareTo("nach") == 0)
			{
				destination = parseStop(child);
				parseArrivals(child);
			}
			else if (child.getNodeName().compareTo("fahrzeug") == 0 || child.getNodeName().compareTo("fussweg") == 0 || child.getNodeName().compareTo("unbekannt") == 0)
			{
				transport = new VehicleInfo(child);
			}
			else if (child.getNodeName().compareTo("infoText") == 0)
			{
				// A missing or empty text child gives "" rather than null, and the text is
				// trimmed, so the length check in toXml always has a string.
				infoText = child.getFirstChild() == null || child.getFirstChild().getNodeValue() == null ? "" : child.getFirstChild().getNodeValue().trim(); 
			}
		}
		// Even a segment with no vehicle-type child ends with a VehicleInfo, so getTransport
		// returns non-null after parsing.
		if (transport == null)
			transport = new VehicleInfo();
		transport.setPosition(durationMinutes());
	}

	public Place getDestination() {
		return destination;
	}

	public Calendar getDepartureTime() {
		return departureTime;
	}
	
	/**
	 * The fallback is stored, so later calls return the same object. After that, only
	 * hasPlannedTimes tells whether a planned departure was actually read.
	 */
	public Calendar getDepartureTimePlanned() {
		if (departureTimePlanned == null)
			departureTimePlanned = departureTime;
		
		return departureTimePlanned;
	}

	public Calendar getArrivalTime() {
		return arrivalTime;
	}
	
	/**
	 * Same stored fallback as getDepartureTimePlanned, here from the actual arrival time.
	 */
	public Calendar getArrivalTimePlanned() {
		if (arrivalTimePlanned == null)
			arrivalTimePlanned = arrivalTime;
		
		return arrivalTimePlanned;
	}

	@Override
	public String getElementName() {
		return "teilstrecke";
	}

	public String getInfoText() {
		return infoText;
	}

	public VehicleInfo getTransport() {
		return transport;
	}

	public boolean hasPlannedTimes() {
		return hasPlannedTimes;
	}
}
