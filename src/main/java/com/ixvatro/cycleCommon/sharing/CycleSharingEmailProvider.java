/*
 * Builds an HTML email about the first trip in the shared list and hands it to the Android share
 * chooser. Callers must call setTrips and setContext before share. share fills the subject from
 * the first trip and gets the body from createContent, which embeds the request URL with "http"
 * swapped for the configured sharing scheme. Any failure inside share is caught and reported as
 * false.
 */
package com.ixvatro.cycleCommon.sharing;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.List;

public class CycleSharingEmailProvider implements ShareableTripProvider {
	private List<Trip> trips;
	private Context context;
	private String requestURL;
	
	public CycleSharingEmailProvider(String requestURL){
		super();
		this.requestURL = requestURL;
	}
	public boolean areMultipleTripsSupported() {
		return true;
	}
	
	private String createContent(){
		// Null means there is no body. share never reaches this with an empty list, because its
		// own trips.get(0) throws first and that exception is caught.
		if(trips==null || trips.size()==0) return null;
		
		String content="<html><head></head><body>";	
		Trip trip = trips.get(0);
		
		String heading = I18n.get("ShareTripsEmailHeader");
		heading = heading.replaceAll("<ORIGIN>",trip.getOrigin().getName());
		heading = heading.replaceAll("<DESTINATION>", trip.getDestination().getName());
		
		content += "<b><u>" + heading + "</u></b><br><br>";
		content += "Sharing Email Test:<br>";
		
		String scheme = AppConfig.getInstance().Sharing_Uri_Scheme;
		String requestURLWithScheme = requestURL.replace("http", scheme);
		content += requestURLWithScheme;
		content += "<br><br>";
		
		
		content += "</body></html>";
		return content;
	}
	
	public Context getContext() {
		return context;
	}
	public String getLabel() {
		return "ShareCyclePathEmail";
	}
	public List<Trip> getTrips() {
		return trips;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}
	/**
	 * Returns false on null trips or context, an empty list, or any exception while building or
	 * starting the intent, and true only after startActivity returns.
	 */
	public boolean share() {
		boolean success = false;
		try{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			
			Trip trip = trips.get(0);
			String heading = I18n.get("ShareTripsEmailHeader");
			heading = heading.replaceAll("<ORIGIN>",trip.getOrigin().getName());
			heading = heading.replaceAll("<DESTINATION>", trip.getDestination().getName());
			
			String content = createContent();
			
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, heading);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(content));
			
			context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));	
			
			success = true;
		
		}catch (Exception ex){
			ex.printStackTrace();
		}
		
		return success;
	}
}
