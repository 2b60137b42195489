package com.ixvatro.efa.basic;

import android.graphics.Rect;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A trip (journey) from the EFA trip response: an ordered list of partial trips plus the data
 * the server gives for the whole trip (tickets, tariff zones, via indices, attributes).
 */
public class Trip implements Serializable {

	/**
	 * Order matters: origin and departure come from the first leg, destination and arrival from
	 * the last.
	 */
	protected ArrayList<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
	protected String sessionId = null;
	protected String requestId = null;
	protected int resultIndex = -1;
	/**
	 * Null until setGenericAttributes() is called.
	 */
	protected HashMap<String, String> genericAttributes = null;
	protected ArrayList<Integer> viaIndices = new ArrayList<Integer>();
	/**
	 * Returned as the live list by getTickets(); callers add to it directly.
	 */
	private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private final ArrayList<String> tariffZones = new ArrayList<String>();
	private String label = null;
	private Object tag = null;
	private ElevationData elevationData = null;

	public void addPartialTrip(PartialTrip pt) {
		partialTrips.add(pt);
	}

	public ArrayList<PartialTrip> getPartialTrips() {
		return partialTrips;
	}

	public PartialTrip getPartialTrip(int index) {
		return partialTrips.get(index);
	}

	public int getPartialTripCount() {
		return partialTrips.size();
	}

	/**
	 * @return the origin of the first partial trip, null for an empty trip
	 */
	public Odv getOrigin() {
		return partialTrips.isEmpty() ? null : partialTrips.get(0).getOrigin();
	}

	/**
	 * @return the destination of the last partial trip, null for an empty trip
	 */
	public Odv getDestination() {
		return partialTrips.isEmpty() ? null : partialTrips.get(partialTrips.size() - 1).getDestination();
	}

	public long getPlannedDepartureStamp() {
		// -1 stands for "no time" when the trip has no legs; the same holds for the three getters
		// below.
		return partialTrips.isEmpty() ? -1 : partialTrips.get(0).getPlannedDepartureStamp();
	}

	public long getPlannedArrivalStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(partialTrips.size() - 1).getPlannedArrivalStamp();
	}

	public long getRealtimeDepartureStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(0).getDepartureStamp();
	}

	public long getRealtimeArrivalStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(partialTrips.size() - 1).getArrivalStamp();
	}

	/**
	 * @return true if the trip has legs and all of them are cycled
	 */
	public boolean isCycleTrip() {
		for (PartialTrip pt : partialTrips) {
			if (!pt.isCycleTrip())
				return false;
		}
		// Without this check an empty trip would count as a cycle trip, because the loop would
		// find no leg that fails.
		return !partialTrips.isEmpty();
	}

	/**
	 * @return true if the trip has legs and all of them are walked
	 */
	public boolean isWalk() {
		for (PartialTrip pt : partialTrips) {
			if (!pt.isWalk())
				return false;
		}
		return !partialTrips.isEmpty();
	}

	/**
	 * @return true if the trip uses public transport for at least one leg
	 */
	public boolean isPartialPublicTransport() {
		// An empty trip returns false here, so isIndividualTransportTrip() is true for it.
		for (PartialTrip pt : partialTrips) {
			if (!pt.isIndividualTransport())
				return true;
		}
		return false;
	}

	/**
	 * @return true if all legs are individual transport (walking, cycling, car), so no fare applies
	 */
	public boolean isIndividualTransportTrip() {
		return !isPartialPublicTransport();
	}

	public boolean isRealTimeMonitored() {
		for (PartialTrip pt : partialTrips) {
			if (pt.isRealtimeMonitored())
				return true;
		}
		return false;
	}

	public boolean hasNextRealtimeDepartures() {
		for (PartialTrip pt : partialTrips) {
			// Legs may return null as well as an empty list; both count as having no departures.
			if (pt.getNextRealtimeDepartures() != null && pt.getNextRealtimeDepartures().size() > 0)
				return true;
		}
		return false;
	}

	public boolean hasNotes(String minimumPriority) {
		for (PartialTrip pt : partialTrips) {
			if (Note.hasNotes(pt.getNotes(), minimumPriority))
				return true;
		}
		return false;
	}

	public boolean hasReports() {
		for (PartialTrip pt : partialTrips) {
			if (pt.getReports().size() > 0)
				return true;
		}
		return false;
	}

	/**
	 * @return the note of highest priority of all legs, null if there is none
	 */
	public Note getMostImportantNote() {
		ArrayList<Note> notes = new ArrayList<Note>();
		for (PartialTrip pt : partialTrips)
			notes.addAll(pt.getNotes());
		// Gathers the notes of all legs so that the priority is compared across the whole trip.
		return Note.getMostImportantNote(notes);
	}

	/**
	 * @return the route length per mean of transport
	 */
	public Map<Integer, Double> calculateMotRouteLengths() {
		Map<Integer, Double> lengths = new HashMap<Integer, Double>();
		for (PartialTrip pt : partialTrips) {
			// The first leg of a mot finds no entry, so it starts from 0. Example: walk legs of
			// 300 and 200 give one walk entry of 500.
			Double length = lengths.get(pt.getMot());
			lengths.put(pt.getMot(), (length == null ? 0 : length) + pt.getRoute().estimateLength());
		}
		return lengths;
	}

	/**
	 * @return the rectangle around all route points (left/top: minimum x/y, right/bottom: maximum)
	 */
	public Rect getBoundingBox() {
		Rect bb = null;
		for (PartialTrip pt : partialTrips) {
			for (RoutePoint rp : pt.getRoute().getPoints()) {
				if (bb == null)
					bb = new Rect((int) rp.x, (int) rp.y, (int) rp.x, (int) rp.y);
				else
					bb.union((int) rp.x, (int) rp.y);
			}
		}
		return bb == null ? new Rect() : bb;
	}

	/**
	 * @return true if the other trip is the same connection regardless of realtime: same legs
	 *         with the same mot, line and planned times
	 */
	public boolean timeInvariant(Trip other) {
		// A null trip or a different number of legs never matches.
		if (other == null || other.getPartialTripCount() != getPartialTripCount())
			return false;
		for (int i = 0; i < partialTrips.size(); i++) {
			PartialTrip a = partialTrips.get(i);
			PartialTrip b = other.getPartialTrip(i);
			if (a.getMot() != b.getMot() || a.getPlannedDepartureStamp() != b.getPlannedDepartureStamp()
					|| a.getPlannedArrivalStamp() != b.getPlannedArrivalStamp()
					|| !String.valueOf(a.getLineName()).equals(String.valueOf(b.getLineName())))
				return false;
		}
		return true;
	}

	/**
	 * @return true if a realtime departure or arrival of a leg differs from the other trip's
	 */
	public boolean hasRealtimeChanged(Trip other) {
		// Compares only the legs both trips have, so a difference in leg count alone returns
		// false. other must not be null.
		for (int i = 0; i < partialTrips.size() && i < other.getPartialTripCount(); i++) {
			PartialTrip a = partialTrips.get(i);
			PartialTrip b = other.getPartialTrip(i);
			if (a.getDepartureStamp() != b.getDepartureStamp() || a.getArrivalStamp() != b.getArrivalStamp())
				return true;
		}
		return false;
	}

	/**
	 * @return one line per leg: "HH:mm origin - HH:mm destination (line)"
	 */
	public String toFormattedString() {
		StringBuilder sb = new StringBuilder();
		for (PartialTrip pt : partialTrips) {
			// Shows the realtime stamps, not the planned ones. A missing origin or destination
			// prints as an empty name.
			sb.append(DateTimeHelper.getTimeString(pt.getDepartureStamp(), "HH:mm")).append(' ')
					.append(pt.getOrigin() == null ? "" : pt.getOrigin().getName()).append(" - ")
					.append(DateTimeHelper.getTimeString(pt.getArrivalStamp(), "HH:mm")).append(' ')
					.append(pt.getDestination() == null ? "" : pt.getDestination().getName())
					.append(" (").append(pt.getLineName()).append(")\n");
		}
		return sb.toString();
	}

	public ElevationData getElevationData() {
		return elevationData;
	}

	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	public void addTicket(Ticket ticket) {
		tickets.add(ticket);
	}

	public void addTicket(int index, Ticket ticket) {
		tickets.add(index, ticket);
	}

	public ArrayList<String> getTariffZones() {
		return tariffZones;
	}

	public ArrayList<Integer> getViaIndices() {
		return viaIndices;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public void setGenericAttributes(HashMap<String, String> genericAttributes) {
		this.genericAttributes = genericAttributes;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}
}
