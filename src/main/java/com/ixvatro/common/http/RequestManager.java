/*
 * Runs queued Runnables on fresh threads, keeping at most MAX_PARALLEL of them active at once.
 * enqueue puts a request at the back, or at the front when prioritized, then calls checkQueue.
 * Each finish callback lowers the shared active count and calls checkQueue again, so the next
 * waiting request starts as a slot frees. All queue methods synchronize on the instance from
 * getInstance, and the log lines cast queued items to TileRequest, so callers are expected to
 * queue TileRequest objects.
 */
package com.ixvatro.common.http;

import android.util.Log;

import com.ixvatro.common.map.tiles.TileRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Manages parallel requests that need to run active at the same time.
 */
public class RequestManager {
	private static RequestManager instance = null;
	private final List<Runnable> queue = Collections.synchronizedList(new ArrayList<Runnable>());

	/**
	 * Started requests that have not yet reported back through onRunnableFinished; only checkQueue
	 * raises it.
	 */
	private static int CURRENTLY_ACTIVE = 0;

	public static final int MAX_PARALLEL = 2;

	public static RequestManager getInstance() {
		if ( instance == null ) instance = new RequestManager();
		return instance;
	}

	public synchronized boolean abortRequest( long requestID ) {
		Iterator<Runnable> iter = queue.iterator();
		while ( iter.hasNext() ) {
			Runnable runnable = iter.next();
			if ( !( runnable instanceof HttpRequest ) ) continue;
			HttpRequest request = (HttpRequest) runnable;
			if ( request.getRequestID() == requestID ) {
				Log.v("TileReq"," abort: " + requestID);
				request.abort();
				iter.remove();
				break;
			}
		}
		return false;
	}

	public synchronized void checkQueue() {
		// Starts at most one request per call: with two already active, a third waits in the queue
		// until a finish callback calls this again.
		if ( queue.size() > 0 && CURRENTLY_ACTIVE < MAX_PARALLEL ) {

			Runnable next = queue.remove(0);
			TileRequest tr = (TileRequest)next;
			Log.v("TileReq", "TileReq: starting " + tr.getKey());
			Thread th = new Thread( next );
			th.start();
			Log.v("TileReq", "Queue size: " + queue.size() + " TileReq: started " + tr.getKey() + " id: " + tr.getRequestID());
			CURRENTLY_ACTIVE++;
		}
	}

	public synchronized void clearQueue() {
		queue.clear();
	}
	
	/**
	 * Every queued TileRequest is removed whatever its key; only those whose key is in keys and
	 * that report being active are aborted first.
	 */
	public synchronized void clearTileDownloads( Set<String> keys ) {		
		for ( Iterator<Runnable> iter = queue.iterator(); iter.hasNext(); ) {
			Runnable runnable = iter.next();
			if ( !( runnable instanceof TileRequest ) ) continue;
			TileRequest tr = (TileRequest) runnable;
			if ( keys.contains( tr.getKey() ) && tr.isActive() ) tr.abort();
			iter.remove();
		}
	}

	public synchronized void enqueue( Runnable r, boolean prioritized ) {
		if ( queue.size() > 0 && prioritized )
			queue.add( 0, r );
		else queue.add( r );
		TileRequest tr = (TileRequest)r;
		Log.v("TileReq", "TileReq: enqueued " + tr.getKey());

		checkQueue();
	}

	public synchronized void onRunnableFinished( RequestThread r ) {
		CURRENTLY_ACTIVE--;
		checkQueue();
	}

	public synchronized void onRunnableFinished( Runnable r ) {
		CURRENTLY_ACTIVE--;
		TileRequest tr = (TileRequest)r;
		Log.v("TileReq", "TileReq: finished " + tr.getKey());

		checkQueue();
	}

	public class RequestThread extends Thread {
		private final RequestManager manager = RequestManager.this;
		private Runnable request;
		private boolean isRunning;

		@Override
		public void run() {

			// Runs the request set by setRequest once and reports it to its manager. Exceptions are
			// swallowed.
			while ( isRunning ) {
				try {
					if ( request != null ) {
						request.run();
						manager.onRunnableFinished( request );
					}
				} catch ( Exception e ) {}
				isRunning = false;
			}
		}

		/**
		 * Must be called before start(), or run finds isRunning false and returns at once. The
		 * finish report goes to the Runnable overload of onRunnableFinished, since request is
		 * typed Runnable.
		 */
		public void setRequest( Runnable r ) {
			this.request = r;
			this.isRunning = true;
		}

	}
}
