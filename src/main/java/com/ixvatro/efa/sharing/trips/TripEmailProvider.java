/*
 * Shares one or more trips by email. createContent builds an HTML document: a title, then for each
 * trip an underlined summary with date, times and duration, followed by one paragraph per event.
 * share converts that HTML into styled text with Html.fromHtml and offers an ACTION_SEND text/html
 * intent through a chooser. Context and trips must be set first. Any exception is printed, and
 * share then returns false.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripEmailProvider implements ShareableTripProvider {

	private Context context;
	private List<Trip> trips;
	
	public TripEmailProvider() {
		
	}
	
	@Override
	public boolean areMultipleTripsSupported() {
		return true;
	}

	/**
	 * Returns null when trips is null or empty, otherwise a complete html/body document covering
	 * every trip in list order.
	 */
	private String createContent(){
		String body = null;
		if (trips !=null && trips.size() != 0){
			body = "<html>" +
					"<head></head>" +
					"<body>";
			Trip firstTrip = trips.get(0);
			String title = I18n.get("ShareTripsEmailHeader");
			// The body header uses full location names, while the subject built in share uses the
			// short names.
			title = title.replaceAll("<ORIGIN>", firstTrip.getOrigin().getFullName());
			title = title.replaceAll("<DESTINATION>", firstTrip.getDestination().getFullName());
			
			body += "<b><u>"+title+"</u></b>" + "<br><br>";
			for (int j=0;j<trips.size();j++){
				Trip trip = trips.get(j);
				// Summary line per trip: date, departure time - arrival time, then the duration in
				// parentheses and a colon.
				body+= "<u>" + DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(), null) + ", " + DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat)) + " - " + DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(),getContext().getString(R.string.timeformat)) + " (" + DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(), trip.getPlannedArrivalStamp(), false) + ")" + ":" + "</u>" + "<br>";
				List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, false);
				for (int i=0;i<tripEvents.size();i++){
					TripEvent event = tripEvents.get(i);
					// Events whose mode value is 99 are skipped entirely and add no markup.
					if (event.getMot() == 99) continue;
					// An ENTER_VEHICLE event opens a paragraph without closing it, and an
					// EXIT_VEHICLE event closes one without opening it. A boarding and the
					// following exit therefore share one paragraph, while every other event gets
					// its own.
					if (event.getAction() != TripEvent.Action.EXIT_VEHICLE){
						body+= "<p>";
					}
					// A time is printed only when getTime is not -1, but the value printed is the
					// planned time.
					if (event.getTime() != -1){
						body+= DateTimeHelper.getTimeString(event.getPlannedTime(), true, getContext().getString(R.string.timeformat)) + " ";
					}
					if (event.getAction() != null){
						String action = I18n.get("TripAction." + event.getActionName());
						
						body+= action + "<br>";
					}
					// The location is left out for a boarding, so the line name and direction
					// follow the action text instead.
					if (event.getLocation() != null && event.getLocation().getFullName() != null && event.getAction() != TripEvent.Action.ENTER_VEHICLE){
						body+= "" + event.getLocation().getFullName() + "<br>";
					}
					String labelForIcon = event.getDisplayLineName();
					if (labelForIcon != null && labelForIcon.length() > 0){
						String MOT = "Mot_" + event.getMot();
						String MOTName = I18n.get(MOT);
						if (!MOTName.equals(MOT) && MOTName.length() > 0){
							labelForIcon = MOTName + " " + labelForIcon;
						}
						body+="<b>" + labelForIcon +"</b>";
						// The direction and its line break are added only when a non-empty towards
						// text exists.
						if (event.getTowardsText() != null && event.getTowardsText().length() > 0){
							body+= " " + event.getTowardsText() + "<br>";
						}
					}
					if (event.getAction() != TripEvent.Action.ENTER_VEHICLE)
						body+= "</p>";
				}
				body+= "<br><br>";
			}	
			body+="</body></html>";
		}
		return body;
	}
	
	public Context getContext() {
		return context;
	}
	
	@Override
	public String getLabel() {
		return "ShareTripEmail";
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
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			Trip firstTrip = trips.get(0);
			
			String title = I18n.get("ShareTripsEmailHeader");
			title = title.replaceAll("<ORIGIN>", firstTrip.getOrigin().getName());
			title = title.replaceAll("<DESTINATION>", firstTrip.getDestination().getName());
			
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(createContent()));
			
			context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			
			// true means the chooser was started, not that a mail was sent.
			emailSend = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return emailSend;
	}
}
