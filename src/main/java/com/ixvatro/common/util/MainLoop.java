package com.ixvatro.common.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * the main loop is the central "heart" of the app
 * it keeps running as long as listeners are registered.
 * 
 * all "timers" in the app should hook up into the MainLoop
 * and implement the listener interface HeartbeatListener
 */
public class MainLoop implements IMainLoop{
	private static MainLoop instance = null;
	private boolean isRunning;
	private long lastHeartbeat = 0;
	private final List<HeartbeatListener> listeners = new ArrayList<HeartbeatListener>();
	private long period = 3000;
	private final Handler loopHandler = new Handler(); //handler for the main loop
	/**
	 * Runs on the thread that created loopHandler. Each pass reschedules itself only while
	 * isRunning, so stopLoop ends the loop after the current pass.
	 */
	private final Runnable loop = new Runnable(){
	     @Override
	     public void run() {
	    	 // On the first pass lastHeartbeat is 0, so listeners receive the full epoch time
	    	 // rather than an interval.
	    	 long sinceLast = System.currentTimeMillis()-lastHeartbeat;
	    	 
	    	 try {
		    	 // Listeners that add or remove listeners from inside onHeartbeat change the list
		    	 // during iteration; the outer catch handles the resulting exception and skips the
		    	 // remaining listeners.
		    	 synchronized (listeners){
		    		 for (HeartbeatListener l : listeners){
		    			 try{
		    				 l.onHeartbeat(sinceLast);
		    			 } catch (Exception e){ //in case some exception makes it into onHeartbeat or the listener changed during it's call
		    				 MDVLogger.w("MainLoop", "Problem in onHeartbeat for listener: "+l.toString());
		    				 e.printStackTrace();
		    			 }
		    		 }
		    	 }
	    	 } catch (Exception e){
	    		 MDVLogger.w("MainLoop", "Exception while accessing listener array.");
	    		 e.printStackTrace();
	    	 }
	    	 
	    	 // Measured after the listeners run, so the next sinceLast also includes the time the
	    	 // listeners took.
	    	 lastHeartbeat = System.currentTimeMillis();
	    	 if (isRunning){
	    		 loopHandler.postDelayed(loop, period);
	    	 }
	    }
	};
	
	/**
	 * Not synchronized; it must be called from a single thread, or two instances could be created.
	 */
	public static MainLoop getInstance(){
		if (instance==null)
			instance=new MainLoop();
		return instance;
	}
	
	private MainLoop(){
		super();
	}
	
	@Override
	public void addListener(HeartbeatListener l){
		synchronized (listeners){
			if (l!=null && !listeners.contains(l)){
				// The first listener starts the loop; revive does nothing if the loop is already
				// running.
				if (listeners.size()==0){
					revive();
				}
				MDVLogger.v("MainLoop", "Adding listener: "+l.toString());
				listeners.add(l);
				String s = ""; for (HeartbeatListener li : listeners) s+= li.toString()+",";
				MDVLogger.v("MainLoop", "Now having "+listeners.size()+" listener(s): "+s);
			}
		}
	}
	
	public long getPeriod() {
		return period;
	}
	
	public boolean hasListener(HeartbeatListener l){
		// Reads the list without the lock, unlike addListener and removeListener.
		return listeners.contains(l);
	}
	
	@Override
	public void removeListener(HeartbeatListener l){
		if (l!=null){
			synchronized(listeners){
				MDVLogger.v("MainLoop", "Removing listener: "+l.toString());
				listeners.remove(l);
				String s = ""; for (HeartbeatListener li : listeners) s+= li.toString()+",";
				MDVLogger.v("MainLoop", "Now having "+listeners.size()+" listener(s): "+s);
				if (listeners.size()==0){
					// Removing the last listener stops rescheduling. A pass that is already posted
					// still runs once.
					stopLoop();
				}
			}
		}
	}
	
	public void revive(){
		if (!isRunning){
			isRunning = true;
			loopHandler.removeCallbacks(loop);
			loopHandler.postDelayed(loop,period);
		}
	}
	
	@Override
	public void setPeriod(long period) {
		this.period = period;
	}
	
	public void stopLoop(){
		isRunning = false;
	}
	
	public interface HeartbeatListener {
		public void onHeartbeat(long msSinceLastHeartbeat);
	}
	
}
