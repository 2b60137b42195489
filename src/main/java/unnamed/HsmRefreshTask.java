/*
 * Moves the shared query time in AuskunftManager 30 seconds forward, then has the owning fragment
 * request results again with showProgress false, so the refresh shows no wait dialog.
 */
package unnamed;

import android.util.Log;

import java.util.Calendar;
import java.util.TimerTask;

public class HsmRefreshTask extends TimerTask {
    private StopMonitorResultFragment owner = null;

    public HsmRefreshTask() {
        super();
    }

    /**
     * Must be called before the timer fires, because run uses owner without a null check.
     */
    public void setOwner(StopMonitorResultFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Log.i("HSMUpdateTimerTask", "run()");
        Calendar cal = AuskunftManager.getDateTime();
        // Advance the query time by 30 seconds
        cal.setTimeInMillis(cal.getTimeInMillis() + (30 * 1000L));
        AuskunftManager.setDateTime(cal);
        // For example, a query time of 10:00:00 is requested as 10:00:30.
        owner.requestResults(AuskunftManager.getStart(), AuskunftManager.isArrival(),
                AuskunftManager.getDateTime(), false);
    }

}
