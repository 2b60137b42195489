/*
 * Watches a stored trip for realtime changes by repeatedly re-running the same trip search on a
 * single-thread scheduler and comparing each returned trip with it. TripHelper calls onNewTrip
 * once per result and onTripRequestFinished at the end of a search. Both callbacks share the flags
 * that each scheduled check resets. When a result matches the stored trip's times, the listener
 * hears about realtime changes. When a search that delivered trips ends with no match and a count
 * of zero or less, the listener is told the trip is no longer feasible.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.content.Context;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper which checks for realtime updates
 *
 */
public class PseudoRealtimeNotifier implements TripHelper.TripListenerListener {

    private static final String CLAZZ = "PseudoRealtimeNotifier";

    /**
     * Seconds between repeated checks, so a repeating notifier searches again every three minutes.
     */
    private static final int UPDATE_INTERVAL = 180;

    Odv origin;
    Odv destination;
    long requestTime;
    boolean isArrival;
    /**
     * Set once a result matches currentTrip; it mutes the rest of that round and blocks the
     * infeasibility report.
     */
    boolean currentTripInResult;
    Trip currentTrip;

    TripHelper tripHelper;

    IRealtimeNotifierListener listener;

    private final ScheduledExecutorService scheduler;

    boolean isStopped;
    /**
     * Set by any delivered trip, so a round that produced no trips at all never reports
     * infeasibility.
     */
    boolean atLeastOneTrip;

    public PseudoRealtimeNotifier(Context ctx, Odv origin, Odv destination, long requestTime, boolean isArrival, Trip currentTrip, IRealtimeNotifierListener listener) {
        this.origin = origin;
        this.destination = destination;
        this.requestTime = requestTime;
        this.isArrival = isArrival;
        this.currentTrip = currentTrip;
        this.listener = listener;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.tripHelper = new TripHelper(ctx, this);
    }

    @Override
    public void onNewTrip(Trip newTrip) {
        this.atLeastOneTrip = true;

        Log.d(CLAZZ, "new trip: " + newTrip.toFormattedString() + " current: " + currentTrip.toFormattedString());

        // After the first match in a round, later trips are ignored, so the listener hears at most
        // one realtime change per search.
        if (currentTripInResult || isStopped) {
            return;
        }

        // Exceptions from the comparison or from the listener are logged here rather than thrown
        // back into TripHelper's callback.
        try {
            if ((newTrip.timeInvariant(currentTrip))) {
                currentTripInResult = true;
                if (newTrip.hasRealtimeChanged(currentTrip)) {
                    listener.onRealtimeChanged(newTrip, currentTrip);
                }
            }
        } catch (Exception e) {
            android.util.Log.e(CLAZZ, e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void onTripError(int err) {

    }

    @Override
    public void onTripRequestFinished(int tripCount) {
        if (isStopped) {
            return;
        }

        if (atLeastOneTrip && tripCount <= 0 && !currentTripInResult) {
            listener.onTripNotFeasibleAnymore(currentTrip);
        }
    }

    /**
     * Delays are in seconds; for example, startChecking(10, true) searches at 10 s, 190 s, 370 s,
     * and so on.
     */
    public void startChecking(long initialDelay, boolean repeat) {
        Runnable rtCheck = new RealtimeCheckTask();
        if (repeat) {
            scheduler.scheduleAtFixedRate(rtCheck, initialDelay, UPDATE_INTERVAL, TimeUnit.SECONDS);
        } else {
            scheduler.schedule(rtCheck, initialDelay, TimeUnit.SECONDS);
        }
    }

    /**
     * shutdownNow leaves the executor unable to accept tasks, so startChecking after this call
     * throws RejectedExecutionException.
     */
    public void stopChecking() {
        isStopped = true;
        scheduler.shutdownNow();
    }

    private final class RealtimeCheckTask implements Runnable {
        @Override
        public void run() {
            // The stop flag is checked because shutdownNow does not stop a check that is already
            // running.
            if (!isStopped) {
                // clear fields, so listener won't get called by previous requests
                currentTripInResult = false;
                atLeastOneTrip = false;
                if (AppConfig.getInstance().HERMES_Support_Enabled) {
                    Log.d(CLAZZ, "realtime update check");
                }
                tripHelper.requestTrips(origin.copy(), destination.copy(), requestTime, isArrival);
            }
        }
    }

    public interface IRealtimeNotifierListener {
        public void onRealtimeChanged(Trip newTrip, Trip oldTrip);

        public void onTripNotFeasibleAnymore(Trip trip);
    }
}
