/*
 * Holds one leg of a trip with its endpoints, line, geometry, realtime data and annotation lists.
 * Departure and arrival stamps are read from the origin and destination, real or planned, and are
 * -1 when that endpoint is not set. The geometry is kept as a coordinate string and parsed into a
 * Route only on the first getRoute after setCoordString, which drops the cached route. The mot
 * code alone decides isCycleTrip, isWalk and isIndividualTransport.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a trip: a ride with one line or a footway/cycle section between origin and
 * destination. The route geometry is read lazily from the coordinate string.
 */
public class PartialTrip implements Serializable {

	private Odv origin = null;
	private Odv destination = null;
	/**
	 * -1 until set, a value none of the checks below match, so such a leg is neither a walk, a
	 * cycle leg nor individual transport.
	 */
	private int mot = -1;
	private String lineName = "";
	private String longLineName = "";
	private String towardsText = "";
	/**
	 * Starts as an empty Line so getLineID and setLineID work without a call to setLine.
	 */
	private Line line = new Line();
	private String coordString = null;
	private Route route = null;
	private boolean isRealtimeMonitored = false;
	private boolean isArtificialInterchange = false;
	private BookingInfo bookingInfo = null;
	/**
	 * Stays null, not an empty list, until set.
	 */
	private ArrayList<Long> nextRealtimeDepartures = null;
	private long nextRealtimeDeparturesRequestStamp = -1;
	private ArrayList<Note> notes = new ArrayList<Note>();
	private ArrayList<Odv> passedStops = new ArrayList<Odv>();
	private ArrayList<TurnInstruction> turnInstructions = new ArrayList<TurnInstruction>();
	private ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private final ArrayList<Report> reports = new ArrayList<Report>();

	public Odv getOrigin() {
		return origin;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public Odv getDestination() {
		return destination;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public int getMot() {
		return mot;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public boolean isCycleTrip() {
		return mot == 107;
	}

	/**
	 * @return true for walking, cycling and car legs (mot 99 and above, except 105 taxi)
	 */
	public boolean isIndividualTransport() {
		// Example: 99 and 100, which isWalk also accepts, and 107, the cycle code, count; 105 does
		// not, and no code below 99 does.
		return mot >= 99 && mot != 105;
	}

	/**
	 * Splits the leg into sections of the same path name (turn instruction attribute
	 * HIKE_PATH_NAME).
	 * @return per section the index of its first turn instruction and its length in metres
	 */
	public List<TwoReturnValues<Integer, Float>> segmentHikingPath() {
		List<TwoReturnValues<Integer, Float>> segments = new ArrayList<TwoReturnValues<Integer, Float>>();
		TwoReturnValues<Integer, Float> current = null;
		String currentName = null;
		for (int i = 0; i < turnInstructions.size(); i++) {
			TurnInstruction ti = turnInstructions.get(i);
			String name = ti.getAttributes() == null ? null : ti.getAttributes().get("HIKE_PATH_NAME");
			// A section starts at the first instruction and wherever an instruction names a path
			// other than the current one; one without a name continues the current section.
			// Example: names A, none, A, B with distances 100, 50, 20, 30 give (0, 170) and (3,
			// 30). With no instructions the list is empty.
			if (current == null || (name != null && !name.equals(currentName))) {
				current = new TwoReturnValues<Integer, Float>();
				current.firstValue = i;
				current.secondValue = 0f;
				segments.add(current);
				currentName = name;
			}
			// Each instruction's distance is added to the section it belongs to, including the one
			// that opened it.
			current.secondValue += ti.getDistance();
		}
		return segments;
	}

	public boolean isWalk() {
		return mot == 99 || mot == 100;
	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public String getLongLineName() {
		return longLineName;
	}

	public void setLongLineName(String longLineName) {
		this.longLineName = longLineName;
	}

	public String getTowardsText() {
		return towardsText;
	}

	public void setTowardsText(String towardsText) {
		this.towardsText = towardsText;
	}

	public Line getLine() {
		return line;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public String getLineID() {
		return line.getEfaLineID();
	}

	public void setLineID(String lineID) {
		// A null id is ignored, so the current line stays as it is.
		if (lineID != null)
			line.setFromEfaID(lineID);
	}

	public String getCoordString() {
		return coordString;
	}

	/**
	 * Sets the "x,y x,y ..." geometry; the route is parsed from it on the next getRoute.
	 */
	public void setCoordString(String coordString) {
		this.coordString = coordString;
		// Dropping the cached route makes the next getRoute parse the new string; a route given
		// through setRoute stays until setCoordString is called again.
		this.route = null;
	}

	public Route getRoute() {
		if (route == null) {
			route = new Route();
			// The parsed route is kept, and later calls return the same object until
			// setCoordString.
			Route.parseRoute(route, coordString, 0);
		}
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public long getDepartureStamp() {
		return origin == null ? -1 : origin.getRealTime();
	}

	public long getArrivalStamp() {
		return destination == null ? -1 : destination.getRealTime();
	}

	public long getPlannedDepartureStamp() {
		return origin == null ? -1 : origin.getPlannedTime();
	}

	public long getPlannedArrivalStamp() {
		return destination == null ? -1 : destination.getPlannedTime();
	}

	public boolean isRealtimeMonitored() {
		return isRealtimeMonitored;
	}

	public void setRealtimeMonitored(boolean isRealtimeMonitored) {
		this.isRealtimeMonitored = isRealtimeMonitored;
	}

	public boolean isArtificialInterchange() {
		return isArtificialInterchange;
	}

	public void setArtificialInterchange(boolean isArtificialInterchange) {
		this.isArtificialInterchange = isArtificialInterchange;
	}

	public BookingInfo getBookingInfo() {
		return bookingInfo;
	}

	public void setBookingInfo(BookingInfo bookingInfo) {
		this.bookingInfo = bookingInfo;
	}

	public ArrayList<Long> getNextRealtimeDepartures() {
		return nextRealtimeDepartures;
	}

	public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures) {
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}

	public long getNextRealtimeDeparturesRequestStamp() {
		return nextRealtimeDeparturesRequestStamp;
	}

	public void setNextRealtimeDeparturesRequestStamp(long nextRealtimeDeparturesRequestStamp) {
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public ArrayList<Odv> getPassedStops() {
		return passedStops;
	}

	public ArrayList<TurnInstruction> getTurnInstructions() {
		return turnInstructions;
	}

	public void setTurnInstructions(ArrayList<TurnInstruction> turnInstructions) {
		this.turnInstructions = turnInstructions;
	}

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	public ArrayList<Report> getReports() {
		return reports;
	}
}
