/*
 * Shows a saved offline trip result set. init inflates a layout and finds a nested ConnectionView
 * and an info text by resource name. setOfflineTrip stores the result and refreshView renders its
 * origin and destination through a fresh Connection, plus a localized summary with the storage
 * date, storage time and trip count.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.content.OfflineTripResultsManager;
import com.ixvatro.efa.profile.Connection;

public class OfflineTripResultsView extends FrameLayout {

    private ConnectionView connectionView;
    private TextView offlineTripInfo;

    private OfflineTripResultsManager.OfflineTripResults offlineTrip = null;

    public OfflineTripResultsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.offline_trip_view);
    }

    public OfflineTripResultsView(Context context) {
        super(context);
        init(R.layout.offline_trip_view);
    }

    public OfflineTripResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.offline_trip_view);
    }

    /**
     * A name missing from the layout leaves its field null, and refreshView then skips that child.
     */
    private void init(int layoutID) {
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID,null);
        this.addView(v);

        int resID = getResources().getIdentifier("connection_view","id", this.getContext().getPackageName());
        if (resID>0) {
            connectionView = (ConnectionView) this.findViewById(resID);
        }
        resID = getResources().getIdentifier("offline_trip_info","id", this.getContext().getPackageName());
        if (resID>0) {
            offlineTripInfo = (TextView) this.findViewById(resID);
        }
    }

    protected void refreshView() {
        // A null result or one with no trips changes nothing, so the children keep whatever they
        // showed before.
        if (offlineTrip !=null && offlineTrip.getTrips().size()!=0) {


            if (connectionView != null) {
                // Built only from origin and destination, so it has no vias and is not a
                // FavoriteConnection; the star stays hidden.
                Connection conn = new Connection(offlineTrip.getOrigin(), offlineTrip.getDestination());
                connectionView.setConnection(conn);
            }

            if (offlineTripInfo != null) {
                String text = I18n.get("Offline.SavedTrip.Template");
                // replaceAll fills the placeholders in turn; for example, with three stored trips,
                // <numTrips> becomes "3".
                text = text.replaceAll("<date>", DateTimeHelper.getDateString(offlineTrip.getStorageTime(), null));
                text = text.replaceAll("<time>", DateTimeHelper.getTimeString(offlineTrip.getStorageTime(), null));
                text = text.replaceAll("<numTrips>", offlineTrip.getTrips().size() + "");
                offlineTripInfo.setText(text);
            }
        }
    }

    public OfflineTripResultsManager.OfflineTripResults getOfflineTrip() {
        return offlineTrip;
    }

    /**
     * Stores the result and redraws immediately.
     */
    public void setOfflineTrip(OfflineTripResultsManager.OfflineTripResults offlineTrip) {
        this.offlineTrip = offlineTrip;
        refreshView();
    }
}
