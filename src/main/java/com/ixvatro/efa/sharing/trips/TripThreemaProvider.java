/*
 * Builds a plain-text summary of trips and sends it with ACTION_SEND to the package
 * "ch.threema.app" through a chooser. createContent starts with a header from
 * "ShareTripsThreemaHeader", filled with the first trip's origin and destination full names. It
 * then adds, per trip, a date, time and duration line and the same start, ride and walk lines as
 * the message text, with trips separated by "----". Context and trips must be set before share.
 * Exceptions are printed, and share then returns false.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripThreemaProvider implements ShareableTripProvider {
	
	private Context context;
	private List<Trip> trips;
	
	public TripThreemaProvider() {
		
	}
	
	@Override
	public boolean areMultipleTripsSupported() {
		return true;
	}

	/**
	 * Returns null when trips is null or empty, otherwise the header followed by every trip in
	 * list order.
	 */
	private String createContent(){
		String body = null;
		if (trips !=null && trips.size() != 0){
			body = "";
			Trip firstTrip = trips.get(0);
			String title = I18n.get("ShareTripsThreemaHeader");
			title = title.replaceAll("<ORIGIN>", firstTrip.getOrigin().getFullName());
			title = title.replaceAll("<DESTINATION>", firstTrip.getDestination().getFullName());
			
			body += title + "\n\n";
			for (int j=0;j<trips.size();j++){
				Trip trip = trips.get(j);
				// Summary line per trip, ending in a colon: date, departure - arrival, then the
				// duration in parentheses.
				body+= DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(), null) + ", " + DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat)) + " - " + DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat)) + " (" + DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(), trip.getPlannedArrivalStamp(), false) + ")" + ":" + "\n";
				List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, false);
				for (int i=0;i<tripEvents.size();i++){
					TripEvent event = tripEvents.get(i);
					if (event.getAction() == TripEvent.Action.STARTING_AT){
						body+= I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
					}else if (event.getAction() == TripEvent.Action.ENTER_VEHICLE){
						TripEvent exitEvent = null;
						// skip ahead to the matching exit event
						for (int ii=i+1;ii<tripEvents.size();ii++){
							// i follows ii so the outer loop resumes after the matching exit
							// event. Events in between, such as intermediate stops, are never
							// printed.
							i++;
							if (tripEvents.get(i).getAction() == TripEvent.Action.EXIT_VEHICLE){
								exitEvent = tripEvents.get(i);
								break;
							}
						}
						// A ride with no later exit event is dropped, and i is then on the last
						// index, which ends this trip's loop.
						if (exitEvent != null){
							String labelForIcon = event.getDisplayLineName();
							String MOT = "Mot_" + event.getMot();
							String MOTName = I18n.get(MOT);
							if (!MOTName.equals(MOT) && MOTName.length() > 0){
								labelForIcon = MOTName + " " + labelForIcon;
							}				
							body+= DateTimeHelper.getTimeString(event.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " + labelForIcon + " " + event.getTowardsText() + " -> " + DateTimeHelper.getTimeString(exitEvent.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " + exitEvent.getLocation().getFullName() + "\n\n";

						}
					}else if  (event.getAction() == TripEvent.Action.WALK){
						body+= I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
					}
				}
				if (j < trips.size()-1){
					body += "\n----\n";
				}
			}
		}
		return body;
	}
	
	public Context getContext() {
		return context;
	}
	
	@Override
	public String getLabel() {
		return "ShareTripThreema";
	}
	
	public List<Trip> getTrips() {
		return trips;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}
	
	@Override
	public boolean share() {
		boolean emailSend = false;
		try {
			Intent waIntent = new Intent(Intent.ACTION_SEND);
			waIntent.setType("text/plain");
			// setPackage restricts the intent to that single app instead of every text/plain
			// handler.
			waIntent.setPackage("ch.threema.app");
			String text = createContent();
			// waIntent was just constructed, so this check always passes and the text is always
			// attached, even when it is null.
			if (waIntent != null) {
				waIntent.putExtra(Intent.EXTRA_TEXT, text);
			}
			// The chooser title reuses the same localized key as the provider label.
			context.startActivity(Intent.createChooser(waIntent, I18n.get("ShareTripThreema")));			
            // true means the chooser was started, not that the message was delivered.
            emailSend = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return emailSend;
	}
}
