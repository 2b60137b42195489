/*
 * Plans a whole route with one trip request: the first stop is the origin, the last stop is the
 * destination and the stops in between are passed as vias. request() builds the request, writes
 * doNotSearchForStops flags into the caller's options map and starts the request at once. The
 * listener forwards either the received trips or an error message to the callback, so a callback
 * must be set first. request() removes the first and last entries from stops, so calling it again
 * without re-adding stops would use different endpoints.
 */
package com.ixvatro.bayernnetz;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.controllers.routing.ITripRequestListener;
import com.ixvatro.cycleCommon.controllers.routing.ITripRequestPool;
import com.ixvatro.cycleCommon.controllers.routing.ViaStop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.trip.TripRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TripRequestPoolBfR implements ITripRequestPool {
	private static final String LOG_TAG = "NormalTripRequestPool";

	private long departureTime = -1;
	private TripRequest tripRequest;
	private ITripRequestListener callback = null;
	/**
	 * Returned by getCurrentRequestURL only while no request has been built; once one exists, its
	 * generated URL takes precedence.
	 */
	private String tripRequestURL=null;

	private final static int ERROR_NO_ERROR = 0;
	private final static int ERROR_INVALID_ORIGIN = 1;
	private final static int ERROR_INVALID_DESTINATION = 2;
	private final static int ERROR_ORIGIN_EQUALS_DESTINATION = 3;

	private IHttpListener listener = new IHttpStateListener() {

		@Override
		public void onResponseReceived(HttpRequest request) {
			// Responses from any request type other than TripRequest are ignored and never reach
			// the callback.
			if (request instanceof TripRequest) {
				TripRequest tr = (TripRequest) request;
				callback.onNewTripsCalculated(tr.getTrips());
			}
		}

		@Override
		public void onContentUpdate(HttpRequest request) {

		}

		@Override
		public void onAborted(HttpRequest request) {

			String errorMsg = null;

			int errorCode = request.getReturnCode();

			MDVHttpRequestError error = request.getError(errorCode);

			if (error.getHeader() != null && error.getDescription() != null)
				errorMsg = error.getHeader() + "\n" + error.getDescription();

			callback.onError(errorMsg);

		}

		@Override
		public void onRetry(HttpRequest request, int retryCount, int curTime) {
		}

	};

	private List<ViaStop> stops = new ArrayList<>();

	public TripRequestPoolBfR() {
	}

	public TripRequestPoolBfR(ITripRequestListener callback) {
		this.callback = callback;
	}

	public ITripRequestListener getCallback() {
		return callback;
	}

	@Override
	public String getCurrentRequestURL(){
		return tripRequest!=null?tripRequest.generateUrl():tripRequestURL;
	}

	@Override
	public void setCallback(ITripRequestListener callback) {
		this.callback = callback;
	}

	@Override
	public void addStop(Odv stop, int mot, long interchangeDuration) {
		ViaStop stopMot = new ViaStop();
		stopMot.stop = stop;
		stopMot.mot = mot;
		stopMot.interchangeDuration = interchangeDuration;
		stops.add(stopMot);
	}


	@Override
	public void request(Map<String, String> globalOptions) {


		TripRequestCycleHelper trch = new TripRequestCycleHelper();

		int originIndex = 0;

		tripRequest = new TripRequest();
		tripRequest.setNumberOfTrips(1);
		tripRequest.setRequiresEFASession(true);
		trch.clear();

		int originmot = stops.get(originIndex).mot;
		int mot = stops.get(stops.size()-1).mot;
		Odv origin = stops.get(originIndex).stop;
		Odv dest = stops.get(stops.size()-1).stop;

		trch.motOrigin = originmot;

		// The partial-trip mode is always 107 whatever the stop modes are. The origin's own mode
		// is passed separately through motOrigin.
		trch.setPartialTripMode(107);

		long interchangeDuration = stops.get(originIndex).interchangeDuration;

		// only the vias remain in the list
		stops.remove(0);
		// This needs at least two stops. With only one stop, the first removal empties the list
		// and this call throws IndexOutOfBoundsException.
		stops.remove(stops.size()-1);


		tripRequest.setOrigin(origin);
		tripRequest.setDestination(dest);
		tripRequest.setListener(listener);

		// These flags are written into the caller's map, which must therefore be mutable, and the
		// entries stay there after the call.
		if(originmot==107){
			globalOptions.put("doNotSearchForStops_origin","1");
		}

		// Vias are numbered from 1, and a via is flagged only when both it and the stop before it
		// use mode 107. Example: origin 107 with vias 107, 5, 107 flags via1 only; the destination
		// is flagged because the last mode is 107.
		int i = 1;
		int lastMot=originmot;

		for (ViaStop via:stops) {
			// Integer division turns milliseconds into whole minutes, so 90000 ms becomes 1.
			tripRequest.addVia(via.stop, via.mot, Long.valueOf(via.interchangeDuration / 60000l).intValue());
			if(via.mot==107 && lastMot==107){
				globalOptions.put("doNotSearchForStops_via" + i, "1");
			}
			lastMot=via.mot;
			i++;
		}

		// With no vias, lastMot is still the origin's mode, so the destination flag follows the
		// origin.
		if(lastMot==107){
			globalOptions.put("doNotSearchForStops_destination","1");
		}

		trch.addGlobalOptions(globalOptions);

		tripRequest.setAdditionalParameters(trch.getParameters());

		// The calc time is taken from the field as it stands, including -1 when unset. The value
		// passed to execute only reaches onRequestStarted.
		tripRequest.setCalcTime(departureTime, false);

		GlobalDataManager.getInstance().removeGlobalValue("preferBfRMacro");
		GlobalDataManager.getInstance().removeGlobalValue("cycleSpeed");
		GlobalDataManager.getInstance().removeGlobalValue("useElevationData");

		if (departureTime == -1)
			execute(System.currentTimeMillis());
		else
			execute(departureTime);

	}

	@Override
	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	@Override
	public void abort() {
		if (tripRequest != null)
			tripRequest.abort();

	}

	/**
	 * Always returns ERROR_NO_ERROR.
	 */
	public int checkPreConditions() {

		return ERROR_NO_ERROR;

	}

	/**
	 * The argument is used only for the callback notification and does not change the request's
	 * calc time.
	 */
	private void execute(long departureTime) {		
		MDVLogger.d(LOG_TAG, "Firing trip request: " + tripRequest.toDescriptiveString());
		callback.onRequestStarted(departureTime, tripRequest.getOrigin(), tripRequest.getDestination());
		tripRequest.start();
	}

	@Override
	public void clearStops() {
		stops.clear();
	}

	@Override
	public Long getDepartureTime() {
		// Always returns null, whatever value was passed to setDepartureTime.
		return null;
	}

	@Override
	public void setCurrentRequestURL(String currentTripRequestURL) {
		tripRequestURL=currentTripRequestURL;
	}

	@Override
	public void setIsArrival(boolean isArrival) {
	}

	@Override
	public boolean isArrival() {
		return false;
	}

}
