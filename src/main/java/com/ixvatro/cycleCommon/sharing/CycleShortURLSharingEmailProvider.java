/*
 * Shares the first trip through a send intent, offering every installed app that accepts an HTML
 * send except packages whose names contain either of two filtered words. The subject is the
 * localized header filled with the trip's origin and destination names. The body is a fixed
 * German-language HTML message with the request URL inserted unchanged. Callers set trips and
 * context before calling share.
 */
package com.ixvatro.cycleCommon.sharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.Html;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.ArrayList;
import java.util.List;

public class CycleShortURLSharingEmailProvider implements ShareableTripProvider {
	private List<Trip> trips;
	private Context context;
	private String requestURL;
	
	public CycleShortURLSharingEmailProvider(String requestURL){
		super();
		this.requestURL = requestURL;
	}
	public boolean areMultipleTripsSupported() {
		return true;
	}
	
	private String createContent(){
		// The body does not use trip contents; it only requires the list to be non-empty.
		if(trips==null || trips.size()==0) return null;
		
		String content="<html><head></head><body>";	
		
		// Umlauts and quotes are written as numeric entities, which Html.fromHtml turns into the
		// actual characters.
		content += "Lieber Bayernnetz f&#252;r Radler Nutzer,<br><br>" +
			   "die berechnete Radroute kann unter folgendem Link abgerufen werden:<br><br>" + requestURL + 
			   "<br><br>" +
			   "Der Link funktioniert auch f&#252;r die Bayernnetz f&#252;r Radler Apps auf iPhone und Android. " +
			   "<br><br>" +
			   "Viel Freude beim Radfahren w&#252;nscht Ihnen Ihr Bayernnetz f&#252;r Radler Team.<br><br>" +
			   "<br><br>" +
			   "<br><br>" +
			   "Diese E-Mail wurde automatisch erstellt, bitte antworten Sie nicht mit der &#034;Antworten&#034; Funktion Ihres Mailprogramms. " +
			   "<br><br>" +
			   "Wenn Sie Anregungen, Fragen, Kritik o.&#228;. bez&#252;glich des Bayernnetz f&#252;r Radler haben, schicken Sie bitte eine Mail an<br><br>" +
			   "cycle-app@portal.example<br><br>" +
			   "Ihr Bayernnetz f&#252;r Radler &#045; Ihr Portal zum Radfahren Bayern<br><br>" +
			   "www.portal.example/cycling<br><br>";
		
		
		
		content += "</body></html>";
		return content;
	}
	
	public Context getContext() {
		return context;
	}
	public String getLabel() {
		return "ShareCyclePathShortURLEmail";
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
	public boolean share() {
		// Starts as true, so share also returns true when no app resolves or all are filtered out
		// and no chooser is shown. Only an exception makes it false.
		boolean success = true;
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
			
			 List<Intent> shareIntentsLists = new ArrayList<Intent>();
			 // The base intent is used only to query matching activities and is never started
			 // itself.
			 final List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(emailIntent, 0);
			 
			 if (!resInfos.isEmpty())
			 {
				// offer every matching send target except Facebook and WhatsApp
				for (ResolveInfo resInfo : resInfos) 
				{
					String packageName = resInfo.activityInfo.packageName;
		
					// The filter is a case-insensitive substring match on the package name,
					// lowercased with the default locale.
					if (packageName.toLowerCase().contains("facebook") || packageName.toLowerCase().contains("whatsapp")) 
					{ 
						continue; 
					}
					Intent shareIntent = new Intent();
					// Each target gets its own explicit component and package, so the chooser
					// launches that exact activity with the same subject and body.
					shareIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/html");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, heading);
					shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
					shareIntent.setPackage(packageName);
					
					shareIntentsLists.add(shareIntent); 
				}
				
				if (!shareIntentsLists.isEmpty())
				{
					// The first kept intent becomes the chooser's main target and the rest are
					// passed as initial intents. With three kept targets, one is removed as the
					// target and two go into EXTRA_INITIAL_INTENTS.
					Intent chooserIntent = Intent.createChooser(shareIntentsLists.remove(0), "Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentsLists.toArray(new Parcelable[]{}));
					context.startActivity(chooserIntent);
				}
			 }
			
			
		
		}catch (Exception ex){
			ex.printStackTrace();
			success = false;
		}
		
		return success;
	}
}
