package com.ixvatro.common.hermes;

import android.os.Handler;
import android.os.Looper;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Guides along the route of a trip: takes the current position from the GlobalDataManager, checks
 * it on each heartbeat of the MainLoop against the route and tells the listeners the closest point
 * on the route, leaving the route, reaching the destination, the power save pauses and a missing
 * position. Distances are in map units, which are metres for the metric maps of the app.
 * Messages are delivered on the main thread after the current call, so listeners may turn HERMES
 * off from their callback.
 */
public class HermesControl implements MainLoop.HeartbeatListener, GlobalDataManager.CurrentOdvListener {

	private static final String LOG_TAG = "HermesControl";
	/** distance in metres to the destination that counts as arrived */
	private static final double DESTINATION_RADIUS = 50;
	/** time without any position after starting or waking up, before NO_CURRENT_POSITION is sent */
	private static final long NO_POSITION_TIMEOUT = 20000;

	private final GlobalDataManager dataManager;
	private final MainLoop mainLoop;
	private final List<HermesListener> listeners = new ArrayList<HermesListener>();
	/**
	 * Every message is posted here, so listeners always run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<RoutePoint> routePoints = new ArrayList<RoutePoint>();

	private long updateRate = 0;
	private long routeDeviationDistance = 100;
	private int destinationIndex = -1;
	private boolean running = false;
	private boolean offTrack = false;
	private boolean positionMissingSent = false;
	/**
	 * The newest position, taken and cleared by the next heartbeat so each fix is checked once.
	 */
	private double[] newPosition = null;
	/**
	 * Time of the last start or wake-up of location updates; the no-position timeout counts from
	 * here.
	 */
	private long followingSince = 0;
	private long lastFix = 0;
	private long sleepUntil = 0;

	public HermesControl(GlobalDataManager dataManager, MainLoop mainLoop) {
		this.dataManager = dataManager;
		this.mainLoop = mainLoop;
	}

	/**
	 * @param ms pause in ms between two checks while on the route; 0 checks every position
	 */
	public void setUpdateRate(long ms) {
		this.updateRate = ms;
	}

	public void setRouteDeviationDistance(long meters) {
		this.routeDeviationDistance = meters;
	}

	public void addListener(HermesListener listener) {
		synchronized (listeners) {
			// null and duplicates are ignored, so each listener gets a message once.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(HermesListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Starts following the route of the trip.
	 * 
	 * @param silent no welcome message for this start
	 * @param trip the trip whose partial trip routes are followed
	 * @param events its HERMES events; a final REACHED_DESTINATION event marks the destination point
	 * @param settings the settings, handed to the listeners with TURNED_ON
	 */
	public void turnOn(boolean silent, Trip trip, List<HermesTripEvent> events, HermesSettings settings) {
		// The routes of all partial trips form one polyline; the end of one route and the start of
		// the next are joined by a straight link.
		routePoints.clear();
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			if (pt.getRoute() != null) {
				routePoints.addAll(pt.getRoute().getPoints());
			}
		}
		// -1 for a trip without route points; onHeartbeat never reads it then, because
		// closestPointOnRoute returns null first.
		destinationIndex = routePoints.size() - 1;
		if (events != null && !events.isEmpty()) {
			HermesTripEvent last = events.get(events.size() - 1);
			if (last.getAction() == TripEvent.Action.REACHED_DESTINATION && last.getRoutePointIndex() >= 0) {
				// min keeps an index past the end of the route from being used.
				destinationIndex = Math.min(last.getRoutePointIndex(), destinationIndex);
			}
		}
		// 0 or less keeps the previous distance, 100 unless set before.
		if (settings.maxDeviationFromRoute > 0) {
			routeDeviationDistance = settings.maxDeviationFromRoute;
		}
		if (silent) {
			settings.speakWelcomeMessage = false;
		}
		Log.d(LOG_TAG, "turned on, route points: " + routePoints.size() + " update rate: " + updateRate);
		running = true;
		offTrack = false;
		sleepUntil = 0;
		fire(HermesListener.MessageHeaders.TURNED_ON, settings);
		startLocationUpdates();
		// Heartbeats are registered last, after running and the state are set.
		mainLoop.addListener(this);
	}

	public void turnOff() {
		running = false;
		sleepUntil = 0;
		dataManager.removeLocationListener(this, false);
		mainLoop.removeListener(this);
		Log.d(LOG_TAG, "turned off");
		fire(HermesListener.MessageHeaders.TURNED_OFF);
	}

	@Override
	public void onNewCurrentOdv(Odv odv) {
		// the fallback position given before any fix is no position
		if (odv == null || dataManager.getCurrentLocation() == null) {
			return;
		}
		newPosition = new double[] { odv.getCoordX(), odv.getCoordY() };
		lastFix = System.currentTimeMillis();
	}

	@Override
	public void onUpdatesStopped() {
	}

	@Override
	public void onHeartbeat(long msSinceLastHeartbeat) {
		if (!running) {
			return;
		}
		long now = System.currentTimeMillis();
		// While sleeping no position is checked; on waking, updates restart and the no-position
		// timer starts anew.
		if (sleepUntil > 0) {
			if (now >= sleepUntil) {
				sleepUntil = 0;
				fire(HermesListener.MessageHeaders.POWER_SAVE_MODE_OFF);
				startLocationUpdates();
			}
			return;
		}
		double[] position = newPosition;
		newPosition = null;
		if (position == null) {
			// Sent once per start or wake-up, only if no fix came since then and 20 s have passed.
			if (lastFix < followingSince && !positionMissingSent && now - followingSince > NO_POSITION_TIMEOUT) {
				positionMissingSent = true;
				fire(HermesListener.MessageHeaders.NO_CURRENT_POSITION);
			}
			return;
		}
		positionMissingSent = false;
		TwoReturnValues<RoutePoint, Double> closest = closestPointOnRoute(position[0], position[1]);
		if (closest == null) {
			return;
		}
		fire(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, closest);

		RoutePoint destination = routePoints.get(destinationIndex);
		if (Math.hypot(destination.x - position[0], destination.y - position[1]) <= DESTINATION_RADIUS) {
			// Only running is cleared; the location and heartbeat listeners stay registered until
			// turnOff.
			running = false;
			fire(HermesListener.MessageHeaders.DESTINATION_REACHED);
			return;
		}

		boolean off = closest.secondValue > routeDeviationDistance;
		// Sent only when leaving the route, not on every heartbeat off it; coming back is not
		// reported.
		if (off && !offTrack) {
			fire(HermesListener.MessageHeaders.STATUS_OFF_TRACK, closest.secondValue);
		}
		offTrack = off;

		// Power saving only while on the route: off it, every heartbeat checks a fresh position.
		if (updateRate > 0 && !offTrack) {
			sleepUntil = now + updateRate;
			dataManager.removeLocationListener(this, false);
			fire(HermesListener.MessageHeaders.POWER_SAVE_MODE_ON, Long.valueOf(updateRate));
		}
	}

	private void startLocationUpdates() {
		followingSince = System.currentTimeMillis();
		positionMissingSent = false;
		newPosition = null;
		dataManager.startLocationListeners(this, Long.MAX_VALUE);
	}

	/**
	 * The point of the route polyline nearest to (x, y) and its distance, or null for a route
	 * without points.
	 */
	private TwoReturnValues<RoutePoint, Double> closestPointOnRoute(double x, double y) {
		if (routePoints.isEmpty()) {
			return null;
		}
		RoutePoint first = routePoints.get(0);
		double bestX = first.x, bestY = first.y;
		double best = Math.hypot(first.x - x, first.y - y);
		for (int i = 1; i < routePoints.size(); i++) {
			RoutePoint a = routePoints.get(i - 1);
			RoutePoint b = routePoints.get(i);
			double dx = b.x - a.x, dy = b.y - a.y;
			double len2 = dx * dx + dy * dy;
			// t projects (x, y) onto segment a-b and is clamped to it; e.g. a=(0,0), b=(10,0) and
			// (15,2) give t=1.5, clamped to 1, distance about 5.39.
			double t = len2 == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / len2;
			t = Math.max(0, Math.min(1, t));
			double px = a.x + t * dx, py = a.y + t * dy;
			double d = Math.hypot(px - x, py - y);
			if (d < best) {
				best = d;
				bestX = px;
				bestY = py;
			}
		}
		TwoReturnValues<RoutePoint, Double> result = new TwoReturnValues<RoutePoint, Double>();
		result.firstValue = new RoutePoint(bestX, bestY);
		result.secondValue = best;
		return result;
	}

	private void fire(final HermesListener.MessageHeaders msg, final Object... data) {
		final List<HermesListener> receivers;
		synchronized (listeners) {
			// A copy, so listeners may add or remove listeners from their callback.
			receivers = new ArrayList<HermesListener>(listeners);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (HermesListener l : receivers) {
					try {
						l.onSomethingHappened(msg, data);
					} catch (Exception e) {
						android.util.Log.w(LOG_TAG, "listener failed on " + msg, e);
					}
				}
			}
		});
	}
}
