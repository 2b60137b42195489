/*
 * Builds a calendar event for a single trip and opens it in an edit screen. share() takes the
 * first trip passed to setTrips and fills a title from a localized header template with the origin
 * and destination names. It uses createContent to turn the trip's events into a plain-text
 * description. setContext must be called before share, because both the time formatting in
 * createContent and startActivity use the stored context.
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

public class TripCalendarProvider implements ShareableTripProvider {

	private Context context;
	private List<Trip> trips;
	
	@Override
	public boolean areMultipleTripsSupported() {
		return false;
	}
	
	/**
	 * Turns the trip's events into text blocks separated by blank lines: the start location, one
	 * line per ride and one line per walk. Any other event kind adds nothing. A trip with no
	 * events gives an empty string.
	 */
	private String createContent(Trip trip) {
		String body = "";
		List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, false);
		// The index i is also advanced inside the ENTER_VEHICLE branch. Events between a boarding
		// and its matching exit are therefore consumed and never reach this loop.
		for (int i=0;i<tripEvents.size();i++){
			TripEvent event = tripEvents.get(i);
			if (event.getAction() == TripEvent.Action.STARTING_AT){
				body+= I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getName() + "\n\n";
			}else if (event.getAction() == TripEvent.Action.ENTER_VEHICLE){
				TripEvent exitEvent = null;
				// skip ahead to the matching exit event
				for (int ii=i+1;ii<tripEvents.size();ii++){
					// i moves in step with ii, so after the break i points at the exit event and
					// the outer i++ continues after it. If no exit exists, i ends on the last
					// event and the outer loop stops.
					i++;
					if (tripEvents.get(i).getAction() == TripEvent.Action.EXIT_VEHICLE){
						exitEvent = tripEvents.get(i);
						break;
					}
				}
				if (exitEvent != null){
					String labelForIcon = event.getDisplayLineName();
					String MOT = "Mot_" + event.getMot();
					String MOTName = I18n.get(MOT);
					// The mode name is only prefixed when the lookup for the key "Mot_" plus the
					// mode value yields a non-empty text different from the key itself.
					if (!MOTName.equals(MOT) && MOTName.length() > 0){
						labelForIcon = MOTName + " " + labelForIcon;
					}				
					body+= DateTimeHelper.getTimeString(event.getPlannedTime(), context.getString(R.string.timeformat)) + " " + labelForIcon + " " + event.getTowardsText() + " -> " + DateTimeHelper.getTimeString(exitEvent.getPlannedTime(), context.getString(R.string.timeformat)) + " " + exitEvent.getLocation().getName() + "\n\n";

				}
			}else if  (event.getAction() == TripEvent.Action.WALK){
				body+= I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getName() + "\n\n";
			}
		}
		return body;
	}
	
	@Override
	public String getLabel() {
		return "ShareTripCalendar";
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
		if (trips != null && trips.size() != 0) {
			Trip firstTrip = trips.get(0);
			
			String title = I18n.get("ShareTripsEmailHeader");
			title = title.replaceAll("<ORIGIN>", firstTrip.getOrigin().getName());
			title = title.replaceAll("<DESTINATION>", firstTrip.getDestination().getName());
			
			String body = createContent(firstTrip);

			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", title);
			intent.putExtra("description", body);
			// The calendar event spans the trip's planned departure to its planned arrival stamp.
			intent.putExtra("beginTime", firstTrip.getPlannedDepartureStamp());
			intent.putExtra("endTime", firstTrip.getPlannedArrivalStamp());
			context.startActivity(intent);
		}
		// The result is false in every case, including after the activity was started.
		return false;
	}
}
