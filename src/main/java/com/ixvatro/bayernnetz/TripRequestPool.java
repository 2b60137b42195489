/*
 * Plans a multi-stop route as a chain of separate single-leg trip requests, run one after another
 * so that each leg departs when the previous one arrives. request() turns each pair of consecutive
 * stops into one TripRequest and queues them in tripRequests. execute() takes the head of the
 * queue, turns its relative time into an absolute one and starts it. The shared listener passes
 * each response to tripsReceived, which adds the legs to the shared trip and then starts the next
 * request or reports the result. A callback must be set before request() runs, because execute,
 * the error path and executionDone all call it without a null check.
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
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class TripRequestPool implements ITripRequestPool {
	private static final String LOG_TAG = "TripRequestPool";
	/**
	 * A value of -1 means no departure time was set, so request() starts the first leg at the
	 * current system time.
	 */
	private long departureTime = -1;
	private List<TripRequest> tripRequests = new ArrayList<>();
	/**
	 * Collects the partial trips of every leg for the current request(). It is set to null as soon
	 * as any leg returns no trips, so executionDone then reports an empty list.
	 */
	Trip trip=null;
	TripRequest runningRequest=null;
	ITripRequestListener callback=null;

	private final static int ERROR_NO_ERROR=0;
	private final static int ERROR_INVALID_ORIGIN=1;
	private final static int ERROR_INVALID_DESTINATION=2;
	private final static int ERROR_ORIGIN_EQUALS_DESTINATION=3;

	
	IHttpListener listener=new IHttpStateListener(){

		@Override
		public void onResponseReceived(HttpRequest request) {
			
			// The cast relies on this listener being attached only to TripRequest instances, which
			// request() is the only place to do.
			tripsReceived(((TripRequest)request).getTrips());			
		}

		@Override
		public void onContentUpdate(HttpRequest request) {
			
		}

		@Override
		public void onAborted(HttpRequest request) {
			String errorMsg=null;
			int errorCode=request.getReturnCode();
			MDVHttpRequestError error=request.getError(errorCode);
			if(error.getHeader()!=null&&error.getDescription()!=null)
				errorMsg=error.getHeader() + "\n" + error.getDescription();

			// Fires once for the failing leg; the remaining queued legs are discarded, not started.
			tripRequests.clear();
			callback.onError(errorMsg);
			
		}

		@Override
		public void onRetry(HttpRequest request,
				int retryCount, int curTime) {
			
		}
		
	};
	

	List<ViaStop> stops=new ArrayList<>();
	
	public TripRequestPool(){
		
	}
	
	public TripRequestPool(ITripRequestListener callback){
		this.callback=callback;
	}
	
	public ITripRequestListener getCallback(){
		return callback;
	}
	
	@Override
	public void setCallback(ITripRequestListener callback){
		this.callback=callback;
	}
	
	@Override
	public void addStop(Odv stop,int mot,long interchangeDuration){
		ViaStop stopMot=new ViaStop();
		stopMot.stop=stop;
		stopMot.mot=mot;
		stopMot.interchangeDuration=interchangeDuration;
		stops.add(stopMot);
	}
	
	@Override
	public void request(Map<String,String> globalOptions){
		trip=new Trip();

		TripRequestCycleHelper trch=new TripRequestCycleHelper();
		
		int originIndex=0;
		TripRequest tr;
		// N stops give N-1 legs, and originIndex always equals i. For example, stops A, B, C
		// produce the legs A→B and B→C.
		for(int i=0;i<stops.size()-1;i++){
			tr=new TripRequest();
			tr.setNumberOfTrips(1);
			
			trch.clear();
			
			// Each leg takes its travel mode from its origin stop, and only legs with mode 107
			// receive the caller's global options.
			int mot=stops.get(originIndex).mot;
			
			
			
			trch.setPartialTripMode(mot);
			if(mot==107)
				trch.addGlobalOptions(globalOptions);
	
			Odv origin=stops.get(originIndex).stop;
			Odv dest=stops.get(originIndex+1).stop;
			// The origin stop's interchange duration becomes the leg's start offset, relative to
			// the moment the leg is actually started.
			long interchangeDuration=stops.get(originIndex).interchangeDuration;
			
			tr.setOrigin(origin);
			tr.setDestination(dest);
			tr.setListener(listener);
	
	
			tr.setAdditionalParameters(trch.getParameters());
			
			// relative offset; the actual start time is added in execute()
			tr.setCalcTime(interchangeDuration, false);
	
			tripRequests.add(tr);
			originIndex++;
		}
		
		
		// These global values are removed only after every leg has taken its parameters from the
		// helper.
		GlobalDataManager.getInstance().removeGlobalValue("preferBfRMacro");
		GlobalDataManager.getInstance().removeGlobalValue("cycleSpeed");
		GlobalDataManager.getInstance().removeGlobalValue("useElevationData");

		if(departureTime==-1)
			execute(System.currentTimeMillis());
		else
			execute(departureTime);
	
		
		
	}
	
	@Override
	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}
	
	
	protected void tripsReceived(List<Trip> trips){
		
		try{
			MDVLogger.v(LOG_TAG,"----------------------------- Result of trip calculation --------------------");
			for(Trip trip:trips){
				MDVLogger.v(LOG_TAG,trip.toFormattedString());
			}
			MDVLogger.v(LOG_TAG,"-----------------------------------------------------------------------------");
		}catch (Exception e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage(), e);
			e.printStackTrace();
		}

	
		// Only the first trip is used, because each leg asks for exactly one trip.
		if(trips.size()>0){
			Trip tmp=trips.get(0);
			
			for(PartialTrip pt:tmp.getPartialTrips()){
				trip.addPartialTrip(pt);
			}
			if(tripRequests.size()>0){
				// next leg departs when this one arrives
				execute(tmp.getRealtimeArrivalStamp());
			}else{
				executionDone();
			}

		}else{
			trip=null;
			executionDone();
		}
	}
	
	/**
	 * Wraps the accumulated trip in a list of zero or one elements for the callback.
	 */
	protected void executionDone(){
		List<Trip> result=new ArrayList<>();
		if(trip!=null)
			result.add(trip);
		callback.onNewTripsCalculated(result);
	}

	@Override
	public void abort(){
		if(runningRequest!=null)
			runningRequest.abort();
		
		// Emptying the queue means that a response still arriving for the running leg goes to
		// executionDone instead of starting another leg.
		tripRequests.clear();
	}

	/**
	 * Always returns ERROR_NO_ERROR, whatever stops were added.
	 */
	public int checkPreConditions(){

		return ERROR_NO_ERROR;
		
	}
	
	/**
	 * Example: a leg stored with an offset of 300000 ms, started with departureTime T, gets calc
	 * time T+300000. A later leg gets the previous leg's real-time arrival stamp plus its own
	 * offset.
	 */
	private void execute(long departureTime){
		
		// The queue must not be empty here. If request() ran with fewer than two stops, remove(0)
		// throws IndexOutOfBoundsException.
		runningRequest=tripRequests.remove(0);
		runningRequest.setCalcTime(runningRequest.getCalcTime()+departureTime, false);
		
		MDVLogger.d(LOG_TAG, "Firing trip request: "+runningRequest.toDescriptiveString());
		
		callback.onRequestStarted(departureTime,runningRequest.getOrigin(),runningRequest.getDestination());
		
		runningRequest.start();
	}

	@Override
	public void clearStops() {
		stops.clear();
	}

	/**
	 * Always returns null, whatever value was passed to setDepartureTime.
	 */
	@Override
	public Long getDepartureTime() {
		return null;
	}

	@Override
	public String getCurrentRequestURL() {
		return "";
	}

	@Override
	public void setCurrentRequestURL(String currentTripRequestURL) {

	}

	@Override
	public void setIsArrival(boolean isArrival) {
		
	}

	@Override
	public boolean isArrival() {
		return false;
	}
}
