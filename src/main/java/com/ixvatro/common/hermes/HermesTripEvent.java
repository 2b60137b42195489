package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A trip event as HERMES follows it: the action and the index of its point in the whole route of
 * the trip (the routes of all partial trips one after another).
 */
public class HermesTripEvent {

	private final TripEvent.Action action;
	private final int routePointIndex;

	public HermesTripEvent(TripEvent.Action action, int routePointIndex) {
		this.action = action;
		this.routePointIndex = routePointIndex;
	}

	/**
	 * Keeps the HERMES events of the list, in their order.
	 */
	public static List<HermesTripEvent> generateFromTripEvents(List<TripEvent> tripEvents) {
		List<HermesTripEvent> result = new ArrayList<HermesTripEvent>();
		if (tripEvents != null) {
			for (TripEvent te : tripEvents) {
				if (te.isHermesEvent()) {
					result.add(new HermesTripEvent(te.getAction(), te.getRoutePointIndex()));
				}
			}
		}
		return result;
	}

	public TripEvent.Action getAction() {
		return action;
	}

	public int getRoutePointIndex() {
		return routePointIndex;
	}
}
