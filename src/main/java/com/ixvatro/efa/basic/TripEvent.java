/*
 * Turns a Trip into an ordered, doubly linked list of display events: start, walks,
 * individual-transport legs, vehicle enter and exit, connection info, indoor guidance and the
 * final arrival. generateFromTrip walks the partial trips in order and branches on each one's mot:
 * 99 for walking, 100/101/102/104/106/107 for individual modes, 97 and 98 for connection info, and
 * any other value for a public-transport leg. A running route-point offset, grown by each route's
 * point count, lets events point into the concatenated route of the whole trip. Turn instructions,
 * passed stops and indoor steps become child events with their own predecessor/successor chain
 * under a parent. The three-argument overload can then drop events flagged as non-HERMES.
 */
package com.ixvatro.efa.basic;

import android.util.Log;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds one step of a trip for display; times are millisecond stamps where -1 means unset. equals
 * and hashCode look only at action, longLineName, location, mot, plannedTime, time and
 * towardsText, so the line name, line ID, distance, children and links do not affect identity.
 */
public final class TripEvent implements Cloneable {

	private final static String LOG_TAG = "TripEvent";
	
	// values are used to generate the string resources
	public enum Action {
		/**
		 * Set by generateFromTrip for a partial trip with mot 97; the event takes its line,
		 * towards text, mot, notes and reports from the following partial trip.
		 */
		CONNECTION_INFO_97, // add info for a connection
		/**
		 * Set for a partial trip with mot 98; that event carries no time, location data or line
		 * data.
		 */
		CONNECTION_INFO_98, // add info for a connection
		CYCLING,
		CYCLING_ARRIVE,
		DRIVING,
		ENTER_VEHICLE,
		EXIT_VEHICLE,
		GOTO,
		INDOOR_NAVIGATION_ARRIVAL,
		INDOOR_NAVIGATION_DEPARTURE,
		LEFT,
		NO_ACTION, //default empty action
		PASS_THROUGH_STOP,
		PLAIN_TEXT,
		/**
		 * generateFromTrip appends this after its loop, so it is always the last element of the
		 * list that overload returns.
		 */
		REACHED_DESTINATION,
		RIGHT,
		SHARP_LEFT,
		SHARP_RIGHT,
		SLIGHT_LEFT,
		SLIGHT_RIGHT,
		STARTING_AT,
		STRAIGHT,
		TRAVERSE_CROSSING,
		UNKNOWN_TURN_DIRECTION,
		UNKNOWN_TURN_INSTRUCTION,
		WALK,
		WALK_ARRIVE, // used to indicate , that the user has arrived on
						// his walking route
		WALK_PT,
		/**
		 * This is what the direction string "U_TURN" maps to in directionString2Action.
		 */
		WALK_U_TURN,
		/**
		 * addTurnInstructions appends one of these as the final child after the turn children.
		 */
		ARRIVE,
		/**
		 * Used for partial trips with mot 104.
		 */
		PARK,
		FOLLOW
	}

	// indicates, which journey we are actually travelling in order to display the trip table correctly
	int partialTripIndex=-1;
	
	/**
	 * Filled once at class load from configuration strings parsed with Integer.parseInt, so a
	 * non-numeric entry throws during class initialisation. getDisplayLineName checks a mot
	 * against this list.
	 */
	protected static ArrayList<Integer> forceShortLineNameForMOTs=null;
	static{
		forceShortLineNameForMOTs = new ArrayList<Integer>();
		String[] vs = AppConfig.getInstance().TripEvents_ForceShortLineNameForMOTs;
		if(vs!=null){
			for(String v : vs){
				forceShortLineNameForMOTs.add(Integer.parseInt(v));
			}
		}
	}
	
	/**
	 * this is the text for the additional text 
	 * used if no distances shall be displayed
	 */
	private String additionalText = null; 

	/**
	 * holds booking information if required and available
	 */
	private BookingInfo bookingInfo = null;
	
	/**
	 * Children such as turn instructions, passed stops or indoor steps; they are linked to each
	 * other through predecessor/successor and point back here via parentEvent.
	 */
	private final ArrayList<TripEvent> childEvents = new ArrayList<TripEvent>();
	
	/**
	 * One formatter per instance, used only by infoLine to render plannedTime as hours:minutes.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("HH:mm");
	
	/**
	 * the distance to the corresponding location
	 */
	private int distance;
	
	/**
	 * the duration of the action implied by this trip event in milliseconds
	 */
	private long duration=-1;
	
	/**
	 * Filled from a turn instruction's attributes in addTurnInstructions; the getter hands out
	 * this same mutable map.
	 */
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	
	/**
	 * An image to display
	 */
	private String imageURL=null;
	
	/**
	 * Defaults to true; generateFromTrip sets it to false for walking events with mot 99, and the
	 * three-argument generateFromTrip removes those events when asked.
	 */
	private boolean isHermesEvent = true;

	/**
	 * is 'true' if this partial trip was real time monitored
	 */
	private boolean isRealtimeMonitored = false;

	/**
	 * holds the lineID of a trip event
	 */
	private String lineID = null;

	/**
	 * holds a short lineName of a trip event
	 */
	private String lineName;
	
	/**
	 * holds a location
	 */
	private Odv location;
	
	/**
	 * holds a longer lineName of a trip event
	 */
	private String longLineName;
	
	/**
	 * The mean of transport (int)
	 */
	private int mot = -1;
	
	/**
	 * Null until generateFromTrip copies a partial trip's upcoming real-time departure stamps into
	 * a new list.
	 */
	private ArrayList<Long> nextRealtimeDepartures=null;
	/**
	 * Request stamp belonging to nextRealtimeDepartures; -1 while none was stored.
	 */
	private long nextRealtimeDeparturesRequestStamp=-1;
	
	/**
	 * Set only for individual-transport legs whose route has more than two points, to the route's
	 * point at index 1; onThisRoadSide needs it.
	 */
	private RoutePoint nextRoutePoint = null;
	
	/**
	 * holds the notes of this partial trip
	 */
	private ArrayList<Note> notes=null;

	/**
	 * the parent event (if we have 'sub' events, e.g. for indoor events)
	 */
	private TripEvent parentEvent = null;
	
	/**
	 * planned time
	 */
	private long plannedTime = -1;

	/**
	 * predecessor in the linked list of trip events
	 */
	private TripEvent predecessor = null;

	/**
	 * Holds the partial trip's list by reference; getMostImportantReport iterates it and therefore
	 * expects it to be non-null.
	 */
	private ArrayList<Report> reports=null;
	
	/**
	 * the route point index in the route
	 */
	private int routePointIndex = -1;
	
	/**
	 * successor in the linked list of trip events
	 */
	private TripEvent successor;
	
	/**
	 * tickets, if available
	 */
	private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	
	/**
	 * time in the Unix time format
	 */
	private long time = -1;

	/**
	 * semantic destination of the line of the trip event
	 */
	private String towardsText;
	
	/**
	 * A HashSet, so an Odv equal to one already added is not stored twice.
	 */
	private final Set<Odv> entrances;

	/**
	 * the related action
	 */
	private Action action; 

	/**
	 * constructs a new TripEvent object
	 */
	public TripEvent(){
		// The location starts as an empty Odv rather than null, and longLineName and towardsText
		// start as empty strings, but lineName stays null.
		location = new Odv();
		longLineName = "";
		towardsText = "";
		action = Action.NO_ACTION;
		entrances = new HashSet<Odv>(0);
	}

	/**
	 * Same defaults as the no-argument constructor, with only the action replaced.
	 */
	public TripEvent(final Action action){
		this();
		this.action = action;
	}

	/**
	 * Chains through the action constructor, then replaces the default empty location.
	 */
	public TripEvent(final Odv location, final Action action){
		this(action);
		this.location = location;
	}

	/**
	 * An Odv equal to one already present is ignored by the set.
	 */
	public void addEntrance(final Odv odv){
		entrances.add(odv);
	}

	/**
	 * Appends event and links it both ways to the current last element; on an empty list no links
	 * are set. For example, with [A], adding B sets A.successor = B and B.predecessor = A.
	 * Appending with a plain add skips this linking.
	 */
	protected static void addEvent(final List<TripEvent> events, final TripEvent event) {
		if(events.size()>0) {
			final TripEvent predecessor = events.get(events.size()-1);
			event.setPredecessor(predecessor);
			predecessor.setSuccessor(event);
		}
		events.add(event);
	}
	
	/*
	 * generates the turn instruction child events of the given parent event
	 */
	protected static float addTurnInstructions(final TripEvent parentEvent, final PartialTrip pt, final int partialTripIndex, final float walkingSpeed, final int routePointIndex){
		// Builds one child per turn instruction under parentEvent, chains them, estimates each
		// child's time from distance walked at walkingSpeed (m/ms), and returns the total distance
		// in meters. routePointIndex is where the search for matching route points starts.
		TripEvent pred = null;
		float distance = 0;
		for (int j=0; j<pt.getTurnInstructions().size(); j++){
			final TurnInstruction ti1 = pt.getTurnInstructions().get(j);
			final TripEvent childEvent = new TripEvent(TripEvent.directionString2Action(ti1.getAction()));
			childEvent.setParentEvent(parentEvent);
			if(pred!=null){
				childEvent.setPredecessor(pred);
				pred.setSuccessor(childEvent);
			}
			// The time is computed from the distance before this instruction is added, so it is
			// when the turn is reached. At 0.001 m/ms with instructions of 100 m and 200 m, the
			// first child gets departure + 0 and the second departure + 100000 ms.
			final float teTimeF = distance/walkingSpeed;
			final long teTime  = pt.getDepartureStamp()+new Float(teTimeF).longValue();
			distance += ti1.getDistance();
			childEvent.setTime(teTime);
			childEvent.setMot(pt.getMot());
			childEvent.setDistance((int)ti1.getDistance());
			if(ti1.getAttributes()!=null){
				childEvent.getAttributes().putAll(ti1.getAttributes());
			}
			// Only an instruction with a positive X coordinate gets a location; otherwise the
			// child keeps the default empty Odv.
			if(ti1.getX()>0) {
				final Odv location = new Odv();
				location.setCoords(ti1.getX(), ti1.getY());
				if(ti1.getLocationName()!=null) {
					location.setName(ti1.getLocationName());
				}
				childEvent.setLocation(location);
				// try to find the right routePointIndex for the given TURN_INSTRUCTION location
				for(int l=routePointIndex; pt.getRoute()!=null && l<pt.getRoute().getNumRoutePoints(); l++){
					final RoutePoint rp = pt.getRoute().getPoint(l);			
					if(location.distanceTo((float) rp.x, (float) rp.y)<1){
						childEvent.setRoutePointIndex(l);
					}
				}
			}

			parentEvent.getChildEvents().add(childEvent);
			pred = childEvent;
			// Unlike the events in generateFromTrip, turn children get the partial-trip index
			// whether or not HERMES data is requested.
			childEvent.setPartialTripIndex(partialTripIndex);
		}
		// now we generate already the "arrive" event at the end
		final TripEvent finalChildEvent = new TripEvent(Action.ARRIVE);
		finalChildEvent.setPredecessor(pred);
		finalChildEvent.setLocation(pt.getDestination());
		parentEvent.getChildEvents().add(finalChildEvent);		
		// Sum of all instruction distances; e.g. 100 m + 200 m returns 300.
		return distance;
	}

	
	/**
	 * translated a "direction String" to the equivalent action
	 * @param direction the direction String
	 * @return the corresponding action
	 */
	private static Action directionString2Action(final String direction){
		// Matching ignores case, so "u_turn" gives WALK_U_TURN. Null, empty, "UNKNOWN" and
		// "UNKNOWN_TURN_DIRECTION" all give UNKNOWN_TURN_DIRECTION. Any other unlisted string
		// throws IllegalArgumentException, which passes up through addTurnInstructions and
		// generateFromTrip.
		Action action;
		if ( (direction==null) || (direction.length()==0) ) {
			action = Action.UNKNOWN_TURN_DIRECTION;
		} else if (direction.equalsIgnoreCase("UNKNOWN_TURN_DIRECTION") || direction.equalsIgnoreCase("UNKNOWN")){
			action = Action.UNKNOWN_TURN_DIRECTION;
		} else if (direction.equalsIgnoreCase("STRAIGHT")) {
			action = Action.STRAIGHT;
		} else if (direction.equalsIgnoreCase("LEFT")) {
			action = Action.LEFT;
		} else if (direction.equalsIgnoreCase("SLIGHT_LEFT")){
			action = Action.SLIGHT_LEFT;
		} else if (direction.equalsIgnoreCase("SHARP_LEFT")){
			action = Action.SHARP_LEFT;
		} else if (direction.equalsIgnoreCase("RIGHT")) {
			action = Action.RIGHT;
		} else if (direction.equalsIgnoreCase("SLIGHT_RIGHT")){
			action = Action.SLIGHT_RIGHT;
		} else if (direction.equalsIgnoreCase("SHARP_RIGHT")){
			action = Action.SHARP_RIGHT;
		} else if (direction.equalsIgnoreCase("U_TURN")) {
			action = Action.WALK_U_TURN;
		} else if (direction.equalsIgnoreCase("CYCLING")) {
			action = Action.CYCLING;
		} else if (direction.equalsIgnoreCase("CYCLING_ARRIVE")) {
			action = Action.CYCLING_ARRIVE;
		} else if (direction.equalsIgnoreCase("PASS_THROUGH_STOP")) {
			action = Action.PASS_THROUGH_STOP;
		} else if (direction.equalsIgnoreCase("PLAIN_TEXT")) {
			action = Action.PLAIN_TEXT;
		} else if (direction.equalsIgnoreCase("TRAVERSE_CROSSING")) {
			action = Action.TRAVERSE_CROSSING;
		} else if (direction.equalsIgnoreCase("FOLLOW")){
			action = Action.FOLLOW;
		} else {
			throw new IllegalArgumentException("What shall I do with that weird direction: " + direction + "?");
		}
		return action;
	}

	
	/**
	 * generates the trip events of the given trip
	 */
	public static List<TripEvent> generateFromTrip(final Trip trip, final boolean generateHermesStuff){
		// With generateHermesStuff the events also get times, partial-trip indices and line data
		// for the HERMES consumers, and the result is logged.
		final List<TripEvent> result = new ArrayList<TripEvent>();
		// Offset of the current partial trip's first point within the concatenated route of the
		// whole trip; it grows at the end of the loop body by each route's point count.
		int routePointIndex = 0;
		// special case: start, we have to generate, what to do at the start or at the via:
		final TripEvent te = new TripEvent(trip.getOrigin(),Action.STARTING_AT);
		te.setRoutePointIndex(routePointIndex);
		addEvent(result, te);
		TripEvent tripEvent;
		for (int i=0; i< trip.getPartialTripCount(); i++) {
			// prevPt is null for the first partial trip and nextPt is null for the last; several
			// branches below key off these nulls.
			PartialTrip prevPt = null;
			if (i>0) {
				prevPt = trip.getPartialTrip(i-1);
			}
			final PartialTrip pt = trip.getPartialTrip(i);
			PartialTrip nextPt = null;
			if (i<(trip.getPartialTripCount()-1)) {
				nextPt = trip.getPartialTrip(i+1);
			}
			
			// indoor, if origin and destination have the same name, else walking
			if((pt.getMot()==99) && pt.getOrigin().getName()!=null && pt.getDestination().getName()!=null){
				if (nextPt != null){
					// Same origin and destination name on a leg that is not the first is treated
					// as a crossing inside one place.
					if (pt.getOrigin().getName().equals(pt.getDestination().getName())
							&& (prevPt!=null)){
						// if next destination is the same as the the current one, we suppress this travel scrap
						if (pt.getDestination().getName().equals(nextPt.getOrigin().getName()))
							continue;
						// crossing
						tripEvent = new TripEvent(nextPt.getOrigin(), Action.WALK);
						tripEvent.setLocation(nextPt.getOrigin());
						tripEvent.setMot(pt.getMot());
						if(generateHermesStuff) {
							tripEvent.setTime(nextPt.getDepartureStamp());
							tripEvent.setPartialTripIndex(i);
						}
					} else {
						// walk to mean of transport
						tripEvent = new TripEvent(nextPt.getOrigin(), Action.WALK);
						tripEvent.setLocation(pt.getDestination());
						tripEvent.setMot(100);
						if(generateHermesStuff) {
							tripEvent.setTime(nextPt.getDepartureStamp());
							tripEvent.setPartialTripIndex(i);
						} 
					} 
				} else {
					// walk to destination
					tripEvent = new TripEvent(pt.getDestination(), Action.WALK);
					tripEvent.setLocation(pt.getDestination());
					tripEvent.setMot(pt.getMot());
					if(generateHermesStuff) {
						tripEvent.setTime(pt.getDepartureStamp());
						tripEvent.setPartialTripIndex(i);
					}
				}
				
				// The speed is meters per millisecond. For example, 1200 m over 900000 ms gives
				// about 0.00133 m/ms, which the log shows as 4.8 km/h. Zero distance over zero
				// duration gives NaN.
				final long duration = pt.getArrivalStamp() - pt.getDepartureStamp();
				float distance = 0;
				for(final TurnInstruction ti : pt.getTurnInstructions()){
					distance += ti.getDistance();
				}
				final float walkingSpeed = distance/duration; // [m/ms]
				Log.d(TripEvent.LOG_TAG,"Calculated walking speed: " + walkingSpeed + " [m/ms] " + (walkingSpeed*3600) + " [km/h]");
										
				// Duration is stored only when both stamps are positive; otherwise it stays -1.
				if (pt.getArrivalStamp()>0 && pt.getDepartureStamp()>0){
					tripEvent.setDuration(pt.getArrivalStamp()-pt.getDepartureStamp());
				}
				
				// Turn children are built only when instructions exist and the speed is positive;
				// NaN and 0 both fail the test.
				if( (pt.getTurnInstructions().size()>0) && (walkingSpeed>0)){
					TripEvent.addTurnInstructions(tripEvent, pt, i,walkingSpeed,routePointIndex);
				}
				
				
				tripEvent.setRoutePointIndex(routePointIndex);
				// the case of a normal walking scrap
				if (generateHermesStuff) {
					if (tripEvent.getLocation()!= null) {
						tripEvent.setTime(pt.getDepartureStamp());
						tripEvent.setMot(pt.getMot());
						tripEvent.setHermesEvent(false);
						tripEvent.setPartialTripIndex(i);
						addEvent(result,tripEvent);
					}
				} else {
					tripEvent.setHermesEvent(false);
					addEvent(result,tripEvent);
				}
			} else if (pt.getMot()==99) {// "usual" walking
				if (nextPt == null || prevPt == null || nextPt.getOrigin().getName().equals(prevPt.getDestination().getName())){
					// if next destination is the same as the the current one, we suppress this excursion
					continue;
				} 
				// walk to mean of transport
				tripEvent = new TripEvent(nextPt.getOrigin(), Action.WALK);
				tripEvent.setLocation(nextPt.getOrigin());
				tripEvent.setMot(pt.getMot());
				tripEvent.setHermesEvent(false);
				if(generateHermesStuff) {
					tripEvent.setTime(nextPt.getDepartureStamp());
					tripEvent.setPartialTripIndex(i);
				} 
				if (pt.getArrivalStamp()>0 && pt.getDepartureStamp()>0){
					tripEvent.setDuration(pt.getArrivalStamp()-pt.getDepartureStamp());
				}
				
				tripEvent.setRoutePointIndex(routePointIndex);
				// if the current PartialTrip is not available on real time, we have to add a dummy time
				if (generateHermesStuff) {
					// A departure stamp of -1 means the leg has no time, so the previous leg's
					// arrival is used, replacing the next leg's departure set above.
					if ((pt.getDepartureStamp()==-1) && (prevPt!=null)) {
						tripEvent.setTime(prevPt.getArrivalStamp());
						tripEvent.setPartialTripIndex(i);
					}
					tripEvent.setMot(pt.getMot());
					addEvent(result,tripEvent);
				} else {
					addEvent(result,tripEvent);		
				}
			} else if (pt.getMot() == 100 || pt.getMot() == 101 ||
					pt.getMot() == 102 || pt.getMot() == 104 || 
					pt.getMot() == 106 || pt.getMot() == 107) {
				// Same meters-per-millisecond speed as in the walking branch; it is only used to
				// time the turn children.
				final long duration = pt.getArrivalStamp() - pt.getDepartureStamp();
				float distance = 0;
				for(final TurnInstruction ti : pt.getTurnInstructions()){
					distance += ti.getDistance();
				}
				final float walkingSpeed = distance/duration; // [m/ms]
				Log.d(TripEvent.LOG_TAG,"Calculated walking speed: " + walkingSpeed + " [m/ms] " + (walkingSpeed*3600) + " [km/h]");
				if (pt.getMot() == 100) {
					// walking
					tripEvent = new TripEvent(pt.getDestination().copy(), Action.WALK); 
				} else if (pt.getMot() == 104) {
					// parking
					tripEvent = new TripEvent(pt.getDestination().copy(), Action.PARK);
				} else if (pt.getMot() == 106){
					// driving
					tripEvent = new TripEvent(pt.getDestination().copy(), Action.DRIVING);
				} else {
					// cycling
					tripEvent = new TripEvent(pt.getDestination().copy(), Action.CYCLING);
				}
				tripEvent.setMot(pt.getMot());
				// The summed instruction distance is truncated to whole meters.
				tripEvent.setDistance((int) distance);
				if (pt.getArrivalStamp()>0 && pt.getDepartureStamp()>0){
					tripEvent.setDuration(pt.getArrivalStamp()-pt.getDepartureStamp());
				}
				tripEvent.setNotes(pt.getNotes());
				tripEvent.setReports(pt.getReports());
				// In HERMES mode the event's location becomes the leg's origin instead of the
				// destination copy, and its time is the departure.
				if(generateHermesStuff) {
					tripEvent.setPartialTripIndex(i);
					tripEvent.setTime(pt.getDepartureStamp());
					tripEvent.setLocation(pt.getOrigin());
				}
				if( (pt.getTurnInstructions().size()>0)){
					TripEvent.addTurnInstructions(tripEvent, pt, i,walkingSpeed,routePointIndex);
				}
				// Unlike the other branches, this event gets the index after its route, for
				// example 50 points on top of an offset of 120 gives 170. Without a route the
				// index is left unset.
				if (pt.getRoute()!=null) {
					tripEvent.setRoutePointIndex(pt.getRoute().getNumRoutePoints()+routePointIndex);
				}
				
				// The route needs more than two points; point 1 is the first after the start.
				if ((pt.getRoute()!=null) && (pt.getRoute().getNumRoutePoints()>2)){
					tripEvent.setNextRoutePoint(pt.getRoute().getPoint(1));
				}
				addEvent(result,tripEvent);
				// HERMES mode gets a second WALK_ARRIVE event at the destination, timed by the
				// arrival stamp.
				if(generateHermesStuff) {
					// one more event marking the arrival at the end of this partial trip
					tripEvent = new TripEvent(pt.getDestination(), Action.WALK_ARRIVE);
					tripEvent.setMot(pt.getMot());
					tripEvent.setTime(pt.getArrivalStamp());
					tripEvent.setPartialTripIndex(i);
					addEvent(result,tripEvent);
				}
			}
			else if((pt.getMot()==97)){
				// add info for a connection, taken from the next partial trip
				tripEvent = new TripEvent(Action.CONNECTION_INFO_97);
				tripEvent.setTime(pt.getArrivalStamp());
				tripEvent.setLocation(pt.getOrigin());
				tripEvent.setLineName(nextPt.getLineName());
				tripEvent.setLongLineName(nextPt.getLongLineName());
				tripEvent.setTowardsText(nextPt.getTowardsText());
				tripEvent.setMot(nextPt.getMot());
				tripEvent.setNotes(nextPt.getNotes());
				tripEvent.setReports(nextPt.getReports());
				addEvent(result, tripEvent);
				// Setting the index after addEvent still works, because the list holds the same
				// object.
				if(generateHermesStuff) {
					tripEvent.setPartialTripIndex(i);
				}
			} else if((pt.getMot()==98)){
				tripEvent = new TripEvent(Action.CONNECTION_INFO_98);
				addEvent(result, tripEvent);
				if(generateHermesStuff) {
					tripEvent.setPartialTripIndex(i);
				}
			} else {
				// Origin indoor steps become a parent event that keeps the default NO_ACTION, with
				// INDOOR_NAVIGATION_DEPARTURE children whose additionalText is each instruction's
				// action string.
				if(pt.getOrigin().getIndoorInstruction().size()>0){
					final TripEvent indoorEvent = new TripEvent();
					indoorEvent.setMot(100);
					for(int j=0; j<pt.getOrigin().getIndoorInstruction().size(); j++){
						final TurnInstruction ti = pt.getOrigin().getIndoorInstruction().get(j);
						final TripEvent childEvent = new TripEvent();
						childEvent.setParentEvent(indoorEvent);						
						childEvent.setMot(100);						
						childEvent.setAction(Action.INDOOR_NAVIGATION_DEPARTURE);
						childEvent.setAdditionalText(ti.getAction());			
						childEvent.setDistance((int)ti.getDistance());
						childEvent.setImageURL(ti.getImageURL());
						// Index j-1 is the previous child, because each child is appended in loop
						// order.
						if(j>0) {
							final TripEvent pred = indoorEvent.getChildEvents().get(j-1); 
							childEvent.setPredecessor(pred);
							pred.setSuccessor(childEvent);
						}
						indoorEvent.getChildEvents().add(childEvent);
						if (generateHermesStuff){
							childEvent.setPartialTripIndex(i);
						}
					}
					addEvent(result, indoorEvent);
				}
					
				
				// Boarding is skipped when the previous leg had mot 97, whose CONNECTION_INFO_97
				// event already carries this leg's line, towards text, mot, notes and reports.
				if (prevPt==null || (((prevPt!=null) && (prevPt.getMot() != 97)) )){
					tripEvent = new TripEvent(pt.getOrigin(), Action.ENTER_VEHICLE);
					tripEvent.setTime(pt.getDepartureStamp());
					tripEvent.setPlannedTime(pt.getPlannedDepartureStamp());
					tripEvent.setRealtimeMonitored(pt.isRealtimeMonitored());
					if(pt.getTickets().size()>0) {
						tripEvent.getTickets().addAll(pt.getTickets());
					}
					tripEvent.setLineName(pt.getLineName());
					tripEvent.setLongLineName(pt.getLongLineName());
					tripEvent.setLineID(pt.getLineID());
					tripEvent.setMot(pt.getMot());
					// Mots of 96 and up get a localized generic name from key "Mot_<mot>". Values
					// of 97 to 107 that have their own branches never reach here, so 96, 103, 105
					// and 108 and up do; for example, mot 103 gives key "Mot_103".
					if (tripEvent.getMot() >= 96) {
						tripEvent.setLineName(I18n.get("Mot_" + tripEvent.getMot()));
						tripEvent.setLongLineName(I18n.get("Mot_" + tripEvent.getMot()));
					}
					tripEvent.setTowardsText(pt.getTowardsText());
					tripEvent.setNotes(pt.getNotes());
					tripEvent.setReports(pt.getReports());
					tripEvent.setBookingInfo(pt.getBookingInfo());
					tripEvent.setRoutePointIndex(routePointIndex);
					// The configured customizer sees the event before it is appended, while the
					// real-time departures and partial-trip index are still unset.
					AppConfig.getInstance().Trips_Customizer.addSpecialAttributes(tripEvent);
					addEvent(result, tripEvent);
					// store the next realtime departures, if available
					if(pt.getNextRealtimeDepartures()!=null){
						// The stamps go into a new list, so the event does not share the partial
						// trip's list.
						tripEvent.setNextRealtimeDepartures(new ArrayList<Long>());
						for(int j=0; j<pt.getNextRealtimeDepartures().size(); j++){
							tripEvent.getNextRealtimeDepartures().add(pt.getNextRealtimeDepartures().get(j));
						}
						tripEvent.setNextRealtimeDeparturesRequestStamp(pt.getNextRealtimeDeparturesRequestStamp());
					}
					
					if(generateHermesStuff) {
						tripEvent.setPartialTripIndex(i);
					}
				} 
				// add passed stops if available
				if(pt.getPassedStops().size()>0){
					final TripEvent parent = result.get(result.size()-1);
					TripEvent pred = null;
					long parentDelay=0;
					// The parent's delay is used only if both its planned and actual times are
					// set. For example, planned 10:00 and actual 10:03 give 180000 ms.
					if((parent.getPlannedTime()>0) && (parent.getTime()>0)){
						parentDelay = parent.getTime()-parent.getPlannedTime();
					}
					for(int j=0; j<pt.getPassedStops().size(); j++){
						final Odv stop = pt.getPassedStops().get(j);
						// The first stop is dropped if it equals the origin, and the last if it
						// equals the destination, using equalsForEFA.
						if((j==0) && stop.equalsForEFA(pt.getOrigin())){
							continue;
						}
						if((j==pt.getPassedStops().size()-1) && stop.equalsForEFA(pt.getDestination())){
							continue;
						}
						// A real-time value of -1 means the stop has no real-time data.
						final boolean hasRealtime = stop.getRealTime()!=-1;
						final TripEvent stopEvent = new TripEvent(Action.PASS_THROUGH_STOP);
						stopEvent.setParentEvent(parent);
						stopEvent.setLocation(stop);
						stopEvent.setPlannedTime(stop.getPlannedTime());
						stopEvent.setRealtimeMonitored(hasRealtime);
						if(hasRealtime){
							stopEvent.setTime(stop.getRealTime());
						} else if(!AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly")){
							stopEvent.setTime(stop.getPlannedTime()+parentDelay);
						}
						
						if(generateHermesStuff){
							stopEvent.setPartialTripIndex(i);
							stopEvent.setMot(pt.getMot());
							stopEvent.setLineID(pt.getLineID());
							stopEvent.setLineName(pt.getLineName());
							stopEvent.setLongLineName(pt.getLongLineName());
						}
						if(pred!=null){
							stopEvent.setPredecessor(pred);
							pred.setSuccessor(stopEvent);
						}
						parent.getChildEvents().add(stopEvent);
						pred = stopEvent;
					}
				}
				
				// Alighting is skipped when the next leg has mot 97, mirroring the boarding rule
				// above.
				if ( ((nextPt==null) || ((nextPt!=null) && (nextPt.getMot() != 97)) )){
					tripEvent = new TripEvent(pt.getDestination(), Action.EXIT_VEHICLE); 
					tripEvent.setTime(pt.getArrivalStamp());
					tripEvent.setPlannedTime(pt.getPlannedArrivalStamp());
					tripEvent.setRealtimeMonitored(pt.isRealtimeMonitored());
					tripEvent.setLocation(pt.getDestination());
					if(generateHermesStuff) {
						tripEvent.setMot(pt.getMot());
						tripEvent.setPartialTripIndex(i);
						tripEvent.setLineName(pt.getLineName());
						tripEvent.setLongLineName(pt.getLongLineName());
						tripEvent.setLineID(pt.getLineID());
						// An empty or null long line name falls back to the localized "Mot_<mot>"
						// name for both name fields.
						if((tripEvent.getLongLineName()==null) || (tripEvent.getLongLineName().length()==0)){
							tripEvent.setLineName(I18n.get("Mot_"+tripEvent.getMot()));
							tripEvent.setLongLineName(I18n.get("Mot_"+tripEvent.getMot()));
						}
						tripEvent.setTowardsText(pt.getTowardsText());
						// Missing towards text falls back to the destination's name.
						if((tripEvent.getTowardsText()==null) || (tripEvent.getTowardsText().length()==0)){
							tripEvent.setTowardsText(pt.getDestination().getName());
						}
					}
					// As for individual modes, alighting gets the index after this leg's route:
					// this leg's point count plus the offset.
					if(pt.getRoute()!=null) {
						tripEvent.setRoutePointIndex(pt.getRoute().getNumRoutePoints()+routePointIndex);
					}
					addEvent(result, tripEvent);
					// special treatment if the PT connection point is not the current position
					if(nextPt!=null && nextPt.getMot()<96 && !pt.getDestination().getFullName().equals(nextPt.getOrigin().getFullName())) {{
						// walk to transfer
						// if the names are the same, we do not need the "walk"
						// segment
						tripEvent = new TripEvent(pt.getDestination(), Action.WALK);
						tripEvent.setLocation(nextPt.getOrigin());
						tripEvent.setRoutePointIndex(routePointIndex);
						addEvent(result, tripEvent);
						if(generateHermesStuff) {
							tripEvent.setMot(pt.getMot());
							tripEvent.setTime(pt.getArrivalStamp());
							tripEvent.setPartialTripIndex(i);
							tripEvent.setLineName(pt.getLineName());
							tripEvent.setLongLineName(pt.getLongLineName());
							tripEvent.setLineID(pt.getLineID());
							if((tripEvent.getLongLineName()==null) || (tripEvent.getLongLineName().length()==0)){
								tripEvent.setLineName(I18n.get("Mot_"+tripEvent.getMot()));
								tripEvent.setLongLineName(I18n.get("Mot_"+tripEvent.getMot()));
							}
							tripEvent.setTowardsText(pt.getTowardsText());
							if((tripEvent.getTowardsText()==null) || (tripEvent.getTowardsText().length()==0)){
								tripEvent.setTowardsText(pt.getDestination().getName());
							}
						}
					}}
					
				}

				// Destination indoor steps become an INDOOR_NAVIGATION_ARRIVAL parent with
				// PLAIN_TEXT children. It is appended with result.add rather than addEvent, so it
				// gets no predecessor and the event before it gets no successor to it, though the
				// next addEvent still links forward from it.
				if(pt.getDestination().getIndoorInstruction().size()>0){
					final TripEvent indoorEvent = new TripEvent(Action.INDOOR_NAVIGATION_ARRIVAL);
					indoorEvent.setMot(100);
					for(int j=0; j<pt.getDestination().getIndoorInstruction().size(); j++){
						final TurnInstruction ti = pt.getDestination().getIndoorInstruction().get(j);
						final TripEvent childEvent = new TripEvent();
						childEvent.setParentEvent(indoorEvent);						
						childEvent.setMot(100);						
						childEvent.setAction(Action.PLAIN_TEXT);
						childEvent.setAdditionalText(ti.getAction());			
						childEvent.setDistance((int)ti.getDistance());
						childEvent.setImageURL(ti.getImageURL());
						if(j>0) {
							final TripEvent pred = indoorEvent.getChildEvents().get(j-1); 
							childEvent.setPredecessor(pred);
							pred.setSuccessor(childEvent);
						}
						if(generateHermesStuff) {
							childEvent.setPartialTripIndex(i);
						}
						indoorEvent.getChildEvents().add(childEvent);
					}
					if(generateHermesStuff) {
						indoorEvent.setPartialTripIndex(i);
					}
					result.add(indoorEvent);
				}
				
			}
			// Legs without a route add nothing to the offset; a leg left by continue skips this
			// step.
			if(pt.getRoute()!=null) {
				routePointIndex += pt.getRoute().getNumRoutePoints();
			}
		}
		
		
		// special case: the last event is the "reached destination" event
		tripEvent = new TripEvent(Action.REACHED_DESTINATION);
		tripEvent.setRoutePointIndex(routePointIndex);
		addEvent(result,tripEvent);
		
		// Debug logging of every generated event and the count, only in HERMES mode.
		if(generateHermesStuff){
			final Iterator<TripEvent> iter = result.iterator();
			while(iter.hasNext()){
				final TripEvent event = iter.next();
				com.ixvatro.common.hermes.Log.d("TripEvent", "generatedTripEvent: " + event);
			}
			
			com.ixvatro.common.hermes.Log.d("TripEvent", "#of TripEvents "+result.size());
		}

		return result;
	}	
	
	/**
	 * generates the trip events of the given trip, optionally without the non HERMES events
	 */	
	public static List<TripEvent> generateFromTrip(final Trip trip, final boolean generateHermesStuff, final boolean removeNonHermesEvents){
		// Removes events with isHermesEvent false through the iterator. The survivors'
		// predecessor/successor fields are not relinked, so they can still point at removed
		// events.
		final List<TripEvent> result = generateFromTrip(trip, generateHermesStuff);
		if(removeNonHermesEvents){
			final Iterator<TripEvent> iter = result.iterator();
			while(iter.hasNext()){
				final TripEvent te = iter.next();
				if(!te.isHermesEvent){
					com.ixvatro.common.hermes.Log.d("TripEvent", "No HERMES event. Removing it.");
					iter.remove();
				}
			}
		}
		return result;
	}	

	@Override
	public TripEvent clone(){
		try{
			final TripEvent clone = (TripEvent)super.clone();
			if(location!=null){
				clone.location = location.copy();
			}
			return clone;
		} catch(final CloneNotSupportedException e){
			throw new Error("Cloning of TripEvent failed.");
		}
	}
	
	@Override
	public boolean equals(final Object obj) {
		if(this == obj){
			return true;
		}
		if(obj == null){
			return false;
		}
		if(getClass() != obj.getClass()){
			return false;
		}
		final TripEvent other = (TripEvent) obj;
		if(action != other.action){
			return false;
		}
		if(longLineName == null){
			if(other.longLineName != null){
				return false;
			}
		} else if(!longLineName.equals(other.longLineName)){
			return false;
		}
		if(location == null){
			if(other.location != null){
				return false;
			}
		} else if(!location.equals(other.location)){
			return false;
		}
		if(mot != other.mot){
			return false;
		}
		if(plannedTime != other.plannedTime){
			return false;
		}
		if(time != other.time){
			return false;
		}
		if(towardsText == null){
			if(other.towardsText != null){
				return false;
			}
		} else if(!towardsText.equals(other.towardsText)){
			return false;
		}
		return true;
	}

	/**
	 * returns formatted distance string of this event's distance
	 * less than 1000 m is output in meter format
	 * greater/equal 1000m is given in kilometers, unit spec comes from properties file
	 * @return formatted distance string
	 */
	public String formattedDistance() {
		// Whole kilometers are shown once the distance reaches 1000, with the fraction dropped:
		// 2500 gives the localized "About 2 Kilometers" text, 1999 gives 1 km, and 999 gives "999
		// m".
		final StringBuilder sb = new StringBuilder();
		final int km = distance/1000;
		final int m = distance%1000;
		if (km>0) {
			sb.append(I18n.get("About")).append(" ").append(km).append(" ").append(I18n.get("Kilometers"));
		} else {
			sb.append(m).append(" ").append("m");
		}
		return sb.toString();
	}

	public Action getAction() {
		return action;
	}

	public String getActionName(){
		return action.name();
	}
	
	/**
	 * Looks up the key "TripAction.<ACTION>", e.g. "TripAction.WALK"; a null action yields an
	 * empty string.
	 */
	public String getActionText() {
	    String result = "";
	    if(action!=null) {
		    result = I18n.get("TripAction." + getActionName());
	    }
		return result;
	}

	/**
	 * The mot-specific key, e.g. mot 100 with WALK looks up "TripAction.100.WALK".
	 */
	public String getActionText(int mot) {
	    String result = "";
	    if(action!=null) {
		    result = I18n.get("TripAction." + mot + "." + getActionName());
	    }
		return result;
	}

	public String getAdditionalText() {
		return additionalText;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}
	
	public BookingInfo getBookingInfo() {
		return bookingInfo;
	}

	public ArrayList<TripEvent> getChildEvents() {
		return childEvents;
	}
	
	/**
	 * this method takes into account the 'forceShortLineNameForMOTs' rule
	 */
	public String getDisplayLineName(){
		// The long name is the default; for a mot listed in forceShortLineNameForMOTs the short
		// lineName is returned instead, even if it is null.
		String lineName = getLongLineName();
		if(forceShortLineNameForMOTs.contains(getMot())){
			lineName = getLineName();
		}
		return lineName;
	}
	
	public int getDistance() {
		return distance;
	}
	
	public long getDuration() {
		return duration;
	}

	public Set<Odv> getEntrances(){
		return entrances;
	}
	
	public String getImageURL() {
		return imageURL;
	}

	public String getLineID() {
		return lineID;
	}

	protected String[] getLineIDFields() {
		// The line ID splits on ':'; a null ID gives an empty array. String.split drops trailing
		// empty fields.
		return lineID==null ? new String[0] : lineID.split(":");
	}
	
	public String getLineIDFields(int index) {
		String[] s = getLineIDFields();
		// An index past the last field returns an empty string; for the ID "a:b", index 1 gives
		// "b" and index 2 gives "".
		return index>=s.length ? "" : s[index];
	}

	public String getLineName() {
		return lineName;
	}

	public Odv getLocation() {
		return location;
	}

	public String getLocationText() {
	    String result = "";
	    // Empty string when there is no location or it has no name.
	    if(location!=null && location.getName()!=null) {
		    result = location.getName();
	    }
		return result;
	}

	public String getLongLineName() {
		return longLineName;
	}
	
	public Report getMostImportantReport() {
		// Reports that reference a note are preferred; if there are none, all reports are used.
		// The first report starts as worst; a later CANCELED always replaces it, and a later
		// HEAVILY_DELAYED replaces it unless worst is CANCELED. So [OTHER, HEAVILY_DELAYED,
		// CANCELED] gives CANCELED and [CANCELED, HEAVILY_DELAYED] keeps CANCELED. An empty list
		// returns null.
		Report worst = null;
		List<Report> repList = new ArrayList<Report>();
		for (Report report : getReports())
			if (report.getReferencedNote() != null)
				repList.add(report);
		if (repList.isEmpty())
			repList = getReports();
		for (Report report : repList) {
			if (worst == null)
				worst = report;
			else if (report.getContent().equals("CANCELED"))
				worst = report;
			else if (report.getContent().equals("HEAVILY_DELAYED")
					&& !worst.getContent().equals("CANCELED"))
				worst = report;
		}
		return worst;
	}

	public int getMot() {
		return mot;
	}

	public ArrayList<Long> getNextRealtimeDepartures() {
		return nextRealtimeDepartures;
	}

	public long getNextRealtimeDeparturesRequestStamp() {
		return nextRealtimeDeparturesRequestStamp;
	}

	public RoutePoint getNextRoutePoint(){
		return nextRoutePoint;
	}
	
	public ArrayList<Note> getNotes() {
		return notes;
	}

	public TripEvent getParentEvent() {
		return parentEvent;
	}

	/**
	 * @return the partialTripIndex
	 */
	public int getPartialTripIndex() {
		return partialTripIndex;
	}

	public long getPlannedTime() {
		return plannedTime;
	}
	
	public TripEvent getPredecessor() {
		return predecessor;
	}

	public ArrayList<Report> getReports(){ 
		return reports;
	}

	public int getRoutePointIndex(){
		return routePointIndex;
	}
	
	public TripEvent getSuccessor() {
		return successor;
	}
	public ArrayList<Ticket> getTickets() {
		return tickets;
	}
	
	public long getTime() {
		return time;
	}
	
	public String getTowardsText() {
		return towardsText;
	}
	
	public String getVisualDirectionInfoLine(final Odv odv){
		String retVal="";
		if(location != null){
			// Uses the first element of Odv.distanceToKmAM as whole kilometers; at 0 the plain
			// meter distance from distanceTo is shown.
			int[] distance = location.distanceToKmAM(odv);
			if(distance[0]>0){
				retVal = I18n.get("About") + " " + distance[0] + " " + I18n.get("Kilometers");
			} else{
				retVal = String.valueOf(location.distanceTo(odv)) + "m";
			}
		}
		return retVal;
	}

	public String getVisualDirectionInfoLineDistance(final double meters){
		String retVal = "";

		final Double m = new Double(meters);
		final int metersInt = m.intValue();
		final int kms = metersInt/1000;
		
		// The switch needs more than one whole kilometer, so 1500.7 m shows "1500m" while 2300 m
		// shows the localized "About 2 Kilometers"; formattedDistance switches already at 1000.
		if(kms>1){
			retVal = I18n.get("About") + " " + kms + " " + I18n.get("Kilometers");
		} else{
			retVal = metersInt + "m";
		}
		
		return retVal;
	}
	
	public boolean hasChildEvents() {
		return childEvents.size()>0;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + ((longLineName == null) ? 0 : longLineName.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + mot;
		// Each long is folded into an int by XOR-ing its high and low halves, the same way
		// Long.hashCode does.
		result = prime * result + (int) (plannedTime ^ (plannedTime >>> 32));
		result = prime * result + (int) (time ^ (time >>> 32));
		result = prime * result + ((towardsText != null) ? towardsText.hashCode() : 0);
		return result;
	}
	
	public boolean hasLineInformation() {
		// Uses the mot-dependent display name, so a listed mot with an empty short name reports no
		// line information.
		return getDisplayLineName()!=null && getDisplayLineName().length()>0;
	}

	public boolean hasLocationInformation() {
		return getLocation()!=null && getLocation().hasValidCoordinates();
	}

	public String infoLine(){
		// Uses plannedTime, not the real-time time, with the TripAction key that getActionText
		// also uses.
		return dateFormat.format(plannedTime) + " " + I18n.get("TripAction."+ getActionName());
	}

	public boolean isCycle() {
		// Only mot 107 counts here, although generateFromTrip also turns mots 101 and 102 into
		// CYCLING events.
		return mot==107;
	}

	public boolean isHermesEvent() {
		return isHermesEvent;
	}
	
	public boolean isRealtimeMonitored() {
		return isRealtimeMonitored;
	}

	public boolean isTurnInstruction(){
		// Besides the left and right turns, STRAIGHT, WALK_U_TURN and WALK_ARRIVE count;
		// UNKNOWN_TURN_DIRECTION, CYCLING and the rest do not.
		final boolean leftInstruction = action.equals(Action.SLIGHT_LEFT) ||
			action.equals(Action.LEFT) ||
			action.equals(Action.SHARP_LEFT);
		final boolean rightInstruction = action.equals(Action.SLIGHT_RIGHT) ||
			action.equals(Action.RIGHT) ||
			action.equals(Action.SHARP_RIGHT);
		final boolean straightInstruction = action.equals(Action.STRAIGHT) || action.equals(Action.WALK_U_TURN) || action.equals(Action.WALK_ARRIVE);
		return leftInstruction || rightInstruction || straightInstruction;		
	}
	
	public boolean isWalk() {
		// Both walking mots count, 99 as well as 100.
		return mot==99 || mot==100;
	}
	
	/**
	 * compares the angle from the current position to the event location with the angle
	 * from the current position to the next route point
	 * 
	 * @param currentPos 
	 * @return <b>true</b>, if the absolute angle towards the event location is the larger one <br> 
	 * <b>false</b>, else or if the next route point or the location is missing
	 */
	public boolean onThisRoadSide(final Odv currentPos){
		boolean onRoadSide = false;	
		if((nextRoutePoint!=null) && (location!=null)){
			// currentPos must be non-null. atan2(dx, dy) measures from the Y axis. For example, a
			// location due east (1, 0) gives π/2 and a route point due north (0, 1) gives 0, so
			// the result is true.
			double dxLocation = location.getCoordX()-currentPos.getCoordX();
			double dyLocation = location.getCoordY()-currentPos.getCoordY();
			double dxRoutePoint = nextRoutePoint.x-currentPos.getCoordX();
			double dyRoutePoint = nextRoutePoint.y-currentPos.getCoordY();
			double atanA = Math.abs(Math.atan2(dxLocation,dyLocation));
			double atanB = Math.abs(Math.atan2(dxRoutePoint,dyRoutePoint));
			
			onRoadSide = ((atanA-atanB)>0);
		} 
		return onRoadSide;
	}

	public void setAction(final Action action) {
		this.action = action;
	}

	public void setAdditionalText(final String additionalText) {
		this.additionalText = additionalText;
	}

	public void setBookingInfo(BookingInfo bookingInfo) {
		this.bookingInfo = bookingInfo;
	}

	public void setDistance(final int distance) {
		this.distance = distance;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	/**
	 * @param isHermesEvent the isHermesEvent to set
	 */
	public void setHermesEvent(final boolean isHermesEvent) {
		this.isHermesEvent = isHermesEvent;
	}

	public void setImageURL(final String imageURL) {
		this.imageURL = imageURL;
	}

	public void setLineID(final String lineID) {
		this.lineID = lineID;
	}
	
	public void setLineName(final String lineName) {
		this.lineName = lineName;
	}

	public void setLocation(final Odv location) {
		this.location = location;
	}

	public void setLongLineName(final String lineName) {
		this.longLineName = lineName;
	}

	public void setMot(final int mot) {
		this.mot = mot;
	}

	public void setNextRealtimeDepartures(final ArrayList<Long> nextRealtimeDepartures) {
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}
	
	public void setNextRealtimeDeparturesRequestStamp(
			final long nextRealtimeDeparturesRequestStamp) {
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}
	public void setNextRoutePoint(final RoutePoint nextRoutePoint){
		this.nextRoutePoint = nextRoutePoint;
	}
	
	public void setNotes(final ArrayList<Note> notes) {
		this.notes = notes;
	}
	
	public void setParentEvent(final TripEvent parentEvent){
		this.parentEvent = parentEvent;
	}

	public void setPartialTripIndex(final int partialTripIndex){
		this.partialTripIndex = partialTripIndex;
	}
	
	public void setPlannedTime(final long plannedTime) {
		this.plannedTime = plannedTime;
	}

	public void setPredecessor(final TripEvent predecessor) {
		this.predecessor = predecessor;
	}

	public void setRealtimeMonitored(final boolean isRealtimeMonitored) {
		this.isRealtimeMonitored = isRealtimeMonitored;
	}

	public void setReports(final ArrayList<Report> reports) {
		this.reports = reports;
	}

	public void setRoutePointIndex(final int routePointIndex) {
		this.routePointIndex = routePointIndex;
	}

	public void setSuccessor(final TripEvent successor) {
		this.successor = successor;
	}

	public void setTime(final long time) {
		this.time = time;
	}

	public void setTowardsText(final String towardsText) {
		this.towardsText = towardsText;
	}

	public String toLongerString() {
		String s;
		if (location != null) {
			// Includes the route index in brackets, and for ENTER_VEHICLE the long line name and
			// towards text as well.
			s = DateTimeHelper.getTimeString(time,null) + " " + getActionName() + " " + location.getName() + "[" + routePointIndex + "]";
			if(action.equals(Action.ENTER_VEHICLE)){
				s += " (" + longLineName + "->" + towardsText + ")";
			}
		} else {
			s = DateTimeHelper.getTimeString(time,null) + " " + getActionName() + " location not set";
		}
		return s;
	}
	
	public String toShortString() {
		return location != null ? DateTimeHelper.getTimeString(time, null) + " " + getActionName() + " " + location.getName() : 
			DateTimeHelper.getTimeString(time, null) + " " + getActionName() + " location not set";
	}
	
	
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		// The value printed under the label "lineName" is longLineName.
		buf. append("TripEvent [routePointIndex=").append(routePointIndex).append(", nextRoutePoint=").append(nextRoutePoint).append(", action=").append(action).append(", distance=").append(distance).append(", lineName=").append(longLineName).append(", location=").append(location).append(", mot=").append(mot).append(", isHermesEvent=").append(isHermesEvent).append(", notes=").append(notes).append(", plannedTime=").append(plannedTime).append(", time=").append(time).append(", towardsText=").append(towardsText);
		// Entrances print as coordinate pairs in HashSet iteration order, which is unspecified.
		final Iterator<Odv> iter = entrances.iterator();
		buf.append(", entrances=");
		while(iter.hasNext()){
			final Odv odv = iter.next();
			buf.append("(").append(odv.getCoordX()).append(",").append(odv.getCoordY()).append(") ");
		}
		buf.append("]");
		return buf.toString();
	}

}
