/*
 * Shares trips as a plain-text message. createContent writes, for each trip, the start location,
 * one line per ride from boarding time and line to exit time and stop, and the walks, with trips
 * separated by "----". share chooses the intent by API level. From level 19 it uses ACTION_SEND
 * text/plain, aimed at the default SMS app when one exists. Below that it uses ACTION_VIEW on an
 * "sms:" URI with an sms_body extra. Exceptions are swallowed silently, and share then returns
 * false.
 */
package com.ixvatro.efa.sharing.trips;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripSMSProvider implements ShareableTripProvider {
	
	private Context context;
	private List<Trip> trips;
	
	public TripSMSProvider() {
		
	}
	
	@Override
	public boolean areMultipleTripsSupported() {
		return true;
	}

	/**
	 * Returns null when trips is null or empty, so the message text would then be null.
	 */
	private String createContent(){
		String body = null;
		if (trips !=null && trips.size() != 0){
			body = "";
			
			for (int j=0;j<trips.size();j++){
				List<TripEvent> tripEvents = TripEvent.generateFromTrip(trips.get(j), false);
				for (int i=0;i<tripEvents.size();i++){
					TripEvent event = tripEvents.get(i);
					if (event.getAction() == TripEvent.Action.STARTING_AT){
						body+= I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
					}else if (event.getAction() == TripEvent.Action.ENTER_VEHICLE){
						TripEvent exitEvent = null;
						// skip ahead to the matching exit event
						for (int ii=i+1;ii<tripEvents.size();ii++){
							// Example: for events [STARTING_AT, ENTER_VEHICLE, X, EXIT_VEHICLE,
							// WALK] with i=1, ii=2 sets i=2 (no exit), then ii=3 sets i=3 (exit
							// found, break). The outer i++ then visits the WALK at 4, so X is
							// never printed.
							i++;
							if (tripEvents.get(i).getAction() == TripEvent.Action.EXIT_VEHICLE){
								exitEvent = tripEvents.get(i);
								break;
							}
						}
						// A ride with no later exit event is omitted, and i already sits on the
						// last index, so the trip's loop ends.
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
				// The separator goes only between trips, never after the last one.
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
		return "ShareTripSMS";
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
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public boolean share() {
		boolean smsSend = false;
		try {
			// 19 is the KITKAT level named in @TargetApi, and Telephony.Sms.getDefaultSmsPackage
			// is only used on this branch.
			if (Build.VERSION.SDK_INT >= 19){
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, createContent());				
				String defaultSmsPackageName = Telephony.Sms
				        .getDefaultSmsPackage(context);

				// With no default SMS app, the intent stays unrestricted and the system picks
				// among all text/plain handlers.
				if (defaultSmsPackageName != null){
				    sendIntent.setPackage(defaultSmsPackageName);
				}
				context.startActivity(sendIntent);
				
			}else{
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("sms:"));
				sendIntent.putExtra("sms_body", createContent());
				context.startActivity(sendIntent);
			}
			// true once startActivity returns without throwing, not once a message is sent.
			smsSend = true;			
		} catch (Exception ex) {
		}
		return smsSend;
	}
}
