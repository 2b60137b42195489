/*
 * Tracks one app-wide current screen state, counts each transition under a "from > to" key and,
 * while started, reports screen views and events to a Google Analytics tracker. load and save
 * round-trip the counts through a private file of "key=count" lines. Analytics start and stop
 * calls are reference-counted, so the tracker lives from the first start to the matching last
 * stop.
 */
package com.ixvatro.common.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class StateManager {
	private static final String FILENAME = "stateChanges.txt";
	private static StateManager instance = null;
	private String uaNumber;
	private Context context;
	private int analyticsReferenceCount = 0;
	private Tracker analyticsTracker = null;
	
	private String currentState = "root";
	private boolean isGoogleAnalyticsRunning = false;
	/**
	 * Maps transition keys to their counts; for example, going from root to "search" once gives
	 * "root > search"=1.
	 */
	private final HashMap<String,Integer> stateChangeCount = new HashMap<String,Integer>();
	
	private long lastStateChange = 0; //timestamp of last state change (needed to decide upon google analytics session handling)
	
	public static StateManager getInstance(){
		if (instance == null)
			instance = new StateManager();
		return instance;
	}
	
	private StateManager(){
		super();
	}
	
	public void changeToState(String toState){
		long now = System.currentTimeMillis();
		
		// After a gap with a tracker, a null target only starts the session, while a target equal
		// to currentState is not skipped and is counted as a self-transition.
		if (now-lastStateChange > 600000 /*10*60*1000*/ &&  analyticsTracker != null){
			//start new session manually, if there is a long break between state changes
			analyticsTracker.setScreenName(toState);
			analyticsTracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
			if (toState == null) { lastStateChange = now; return; } //session started, but no state to change to
		}
		else if (toState!=null){
			if (currentState.equals(toState)){
				//do nothing, if nothing actually changed
				return; //return here!!!
			}
		} else
			return; //no state named -> do nothing...
		
		// Only changes that pass the checks above move the timestamp, so repeating the same state
		// does not extend the ten-minute window.
		lastStateChange = now;
		
		try {
			if (analyticsTracker != null){
				analyticsTracker.setScreenName(toState);
				analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
			}
			// The key is built from the state before this change, which is why currentState is
			// updated last.
			String key = currentState+" > "+toState;
			
			Integer entry;
			
			if (!stateChangeCount.containsKey(key)){
				entry = 0;
				stateChangeCount.put(key, entry);
			} else
				entry = stateChangeCount.get(key);
			entry += 1;
			stateChangeCount.put(key, entry);
			
			currentState = toState;
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean isGoogleAnalyticsRunning(){
		return isGoogleAnalyticsRunning;
	}
	
	/**
	 * Clears the counts and then refills them from the file; a missing file or a malformed line is
	 * only logged and ends parsing, keeping lines read before it.
	 */
	public void load(Context c){
		BufferedReader in = null;
		stateChangeCount.clear();
		try {
			FileInputStream f = c.openFileInput(FILENAME);
			int length = 0;
			byte[] buffer = new byte[1024];
			String text = "";
			while (length > -1){
				length = f.read(buffer);
				if (length > 0)
					text += new String(buffer, 0, length);
			}
			for (String l: text.split("\n")){
				String[] cols = l.split("=");
				int count = Integer.parseInt(cols[1]);
				stateChangeCount.put(cols[0], count);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in!=null)
				try {
					in.close();
				} catch (IOException e) {}
		}
	}
	
	/**
	 * Writes each count as a "key=count" line, the format load parses back, replacing any earlier
	 * file.
	 */
	public void save(Context c){
		FileOutputStream out = null;
		try {
			String s;
			byte[] b;
			out = c.openFileOutput(FILENAME,Context.MODE_PRIVATE);
			Iterator<String> iter = stateChangeCount.keySet().iterator();
			while (iter.hasNext()){
				String key = iter.next();
				Integer count = stateChangeCount.get(key);
				s = key+"="+count+"\n";
				b = s.getBytes();
				out.write(b,0,b.length);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out!=null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * Only the first call creates the tracker and turns off automatic dispatch; later calls just
	 * raise the count, ignoring their arguments.
	 */
	public void startGoogleAnalytics(String uaNumber, Context c){
		if (analyticsReferenceCount == 0){
			//start analytics here
			GoogleAnalytics.getInstance(c).setLocalDispatchPeriod(-1); //disable auto-dispatching
			analyticsTracker = GoogleAnalytics.getInstance(c).newTracker(uaNumber);
			analyticsTracker.setSessionTimeout(30); //set time to allow between states (in seconds)
			isGoogleAnalyticsRunning = true;
			String ver = (String)GlobalDataManager.getInstance().getGlobalValue("Version");
			
			this.uaNumber = uaNumber;
			this.context = c;
			lastStateChange = System.currentTimeMillis(); //reset so the first state change does not start a new session
		}
		analyticsReferenceCount++;
	}
	
	/**
	 * Each call undoes one start; at zero or below it sends an end-of-session event, drops the
	 * tracker and resets the count. Local hits are dispatched whenever a tracker existed.
	 */
	public void stopGoogleAnalytics(){
		analyticsReferenceCount--;
		try {
			if (analyticsTracker != null){
				if (analyticsReferenceCount <= 0){
					//stop analytics here
					analyticsTracker.send(new HitBuilders.EventBuilder()
						.set("&sc","end")
						.build());
					analyticsReferenceCount = 0;
					isGoogleAnalyticsRunning = false;
					analyticsTracker = null;
				}
				GoogleAnalytics.getInstance(context).dispatchLocalHits();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// Repeats the reset so the count stays at zero even if no tracker existed or the block
		// above threw.
		if (analyticsReferenceCount <= 0){
			analyticsReferenceCount = 0;
			isGoogleAnalyticsRunning = false;
			analyticsTracker = null;
		}
	}
	
	/**
	 * Sends only while a tracker exists; failures are logged, not thrown.
	 */
	public void trackEvent(String cat, String ac, String label, int value){
		try {
			if (analyticsTracker != null){
				analyticsTracker.send(new HitBuilders.EventBuilder()
					.setCategory(cat)
					.setAction(ac)
					.setLabel(label)
					.setValue(value)
					.build());
			}
		} catch (Exception e){
			MDVLogger.e("StateManager", e.getMessage(), e);
		}
	}
	
	/**
	 * Flushes queued hits, since automatic dispatch is off, using the context kept by the first
	 * start.
	 */
	public void dispatchLocalhits(){
		try {
			if (analyticsTracker != null){
				GoogleAnalytics.getInstance(context).dispatchLocalHits();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
