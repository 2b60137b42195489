/*
 * Shows imported GPX tracks in a list, with a checkbox per row in edit mode and the live
 * tile-download status of each track. A Boolean flag list runs parallel to the adapter's items,
 * and the add, insert, remove and clear overrides update it alongside the items so row position i
 * reads flag i. Download callbacks update two synchronized maps keyed by the track file name's
 * hash code: a copied DownloadState per track and the CyclePath it belongs to. Each change then
 * posts notifyDataSetChanged through the parent ListView, which must be set with setParent first.
 * Pause and cancel buttons change the shown state at once and hand the action to the user-action
 * callback on a background task.
 */
package com.ixvatro.cycleCommon.lists;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvatro.common.gpx.GPXManager;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.ui.view.GPXImportedTrackView;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPXImportedTrackListAdapter extends ArrayAdapter<GPX> implements View.OnClickListener, View.OnLongClickListener, CyclePathTileDownloader.CyclePathDownloadListener {
    private static final String LOG_TAG = "GPXImportedTrackListAdapter";

    /**
     * Download state per track, keyed by the id that getView matches against the GPX file name's
     * hash code. Entries are copies made in setCurrentDownloads, and the progress, error and
     * button handlers change them in place. The map is synchronized so download callbacks and UI
     * code can share it.
     */
    private final Map<Long, DownloadState> currentState = Collections.synchronizedMap(new HashMap<Long, DownloadState>());
    /**
     * CyclePath for each id in currentState, so a row's pause and cancel buttons can be bound to
     * the path named by its state's cyclePathId.
     */
    private final Map<Long, CyclePath> lookupTable = Collections.synchronizedMap(new HashMap<Long, CyclePath>());

    private View.OnClickListener onClickListener = null;

    /**
     * One checked flag per item, in the same order as the adapter's items; getView and onClick
     * index it by row position.
     */
    private final List<Boolean> checkBoxesCheckedList = new ArrayList<Boolean>();

    private boolean inEditMode = false;

    /**
     * Used only to post refreshes to the UI thread; it must be set before any download callback
     * arrives.
     */
    private ListView parent;

    protected GPXManager gpxManager;

    private View.OnClickListener mapTilesDownloadOnClickListener = null;
    private View.OnClickListener satTilesDownloadOnClickListener = null;

    private View.OnLongClickListener onLongClickListener;

    private CyclePathTileDownloader.CyclePathDownloadUserActions callback;

    public GPXImportedTrackListAdapter(Context context, GPXManager _gpxManager) {
        super(context, 0);
        gpxManager = _gpxManager;
    }

    @Override
    public void add(GPX object) {
        if (object != null) {
            checkBoxesCheckedList.add(false);
        }

        super.add(object);
    }

    @Override
    public void addAll(Collection<? extends GPX> collection) {
        if (collection != null) {
            // One unchecked flag per incoming item is appended before the items, so both lists
            // grow together.
            for (int i = 0; i < collection.size(); i++) {
                checkBoxesCheckedList.add(false);
            }
        }

        super.addAll(collection);
    }

    @Override
    public void addAll(GPX... items) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                checkBoxesCheckedList.add(false);
            }
        }

        super.addAll(items);
    }

    @Override
    public void clear() {
        checkBoxesCheckedList.clear();

        super.clear();
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers affect what the rows
     * show.
     */
    public List<Boolean> getCheckBoxesCheckedList() {
        return checkBoxesCheckedList;
    }

    /**
     * Walks the flags and reads getItem at the same index for every true flag.
     */
    public List<GPX> getCheckedItems() {
        List<GPX> checkedItems = new ArrayList<GPX>();
        for (int i = 0; i < checkBoxesCheckedList.size(); i++) {
            Boolean b = checkBoxesCheckedList.get(i);
            if (b) {
                checkedItems.add(getItem(i));
            }
        }

        return checkedItems;
    }

    /**
     * The float cast avoids integer division, which would give 0 for any progress below total; for
     * example 250 of 1000 gives 0.25 * 100 = 25, and the int cast truncates, so 999 of 1000 gives
     * 99.
     */
    protected int getPercentage(long progress, long total) {
        return (int) ((progress / (float) total) * 100);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GPX gpx = getItem(position);
        // The row id is the file name's hash code widened to long, the same key the download maps
        // and onDownloadFinished use for CyclePath ids.
        long id = gpx.getFilename().hashCode();

        View view;
        // A new view is built when nothing is recycled; otherwise the recycled view is rebound
        // with the same settings for this row.
        if (convertView == null) {
            GPXImportedTrackView gpxImportedTrackView = new GPXImportedTrackView(getContext(), R.layout.gpx_imported_view);

            DownloadState state = null;
            // A track with no running download gets a null state.
            if (currentState.containsKey(id)) {
                state = currentState.get(id);
            }

            gpxImportedTrackView.setDownloadState(state);

            gpxImportedTrackView.setMapTilesDownloadOnClickListener(mapTilesDownloadOnClickListener);
            gpxImportedTrackView.setSatelliteTilesDownloadOnClickListener(satTilesDownloadOnClickListener);

            if(state != null) {
                // Buttons are bound only when a download exists, to the CyclePath that lookupTable
                // stores for that state's id.
                gpxImportedTrackView.setCancelButtonOnClickListener(new CancelButtonOnClickListener(lookupTable.get(state.getCyclePathId())));
                gpxImportedTrackView.setPauseButtonOnClickListener(new PauseButtonOnClickListener(lookupTable.get(state.getCyclePathId())));
            }

            gpxImportedTrackView.setEditModeEnabled(inEditMode);
            // Reads the flag at this row's position, which relies on the flag list staying aligned
            // with the items.
            gpxImportedTrackView.setIsChecked(checkBoxesCheckedList.get(position));
            gpxImportedTrackView.setGPX(gpx);

            gpxImportedTrackView.setPadding(0, 5, 0, 5);
            // The adapter handles row clicks itself so it can toggle the checkbox in edit mode
            // before forwarding the click to the outside listener.
            gpxImportedTrackView.setOnClickListener(this);
            gpxImportedTrackView.setOnLongClickListener(this);

            view = gpxImportedTrackView;
        } else {

            DownloadState state = null;
            if (currentState.containsKey(id)) {
                state = currentState.get(id);
            }

            ((GPXImportedTrackView)convertView).setDownloadState(state);

            ((GPXImportedTrackView)convertView).setMapTilesDownloadOnClickListener(mapTilesDownloadOnClickListener);
            ((GPXImportedTrackView)convertView).setSatelliteTilesDownloadOnClickListener(satTilesDownloadOnClickListener);

            // The recycled branch also pushes the download state, including null, so old progress
            // is cleared.
            if(state != null) {
                ((GPXImportedTrackView)convertView).setCancelButtonOnClickListener(new CancelButtonOnClickListener(lookupTable.get(state.getCyclePathId())));
                ((GPXImportedTrackView)convertView).setPauseButtonOnClickListener(new PauseButtonOnClickListener(lookupTable.get(state.getCyclePathId())));
            }

            ((GPXImportedTrackView)convertView).setEditModeEnabled(inEditMode);
            ((GPXImportedTrackView)convertView).setIsChecked(checkBoxesCheckedList.get(position));
            ((GPXImportedTrackView)convertView).setGPX(gpx);
            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);
            convertView.setPadding(0, 5, 0, 5);
            convertView.requestLayout();
            view = convertView;
        }

        return view;
    }

    @Override
    public int getPosition(GPX item) {
        // Tries the inherited lookup first. If that fails, for example for a GPX object loaded
        // again from the same file, it scans the rows for an equal file name and returns the first
        // match, or -1 when none matches.
        int position = super.getPosition(item);
        if (position == -1) {
            for (int i = 0; i < getCount(); i++) { // Fall back to matching by file name
                if (getItem(i).getFilename().equals(item.getFilename())) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    @Override
    public void insert(GPX object, int index) {
        // The flag is inserted at the same index to keep positions aligned.
        checkBoxesCheckedList.add(index, false);

        super.insert(object, index);
    }

    public boolean isAtLeastOneChecked() {
        for (Boolean b : checkBoxesCheckedList) {
            if (b) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts all true flags, so both none and two or more return false.
     */
    public boolean isExactlyOneChecked() {
        int numberOfTrues = 0;
        for (Boolean b : checkBoxesCheckedList) {
            if (b) {
                numberOfTrues++;
            }
        }

        return numberOfTrues == 1;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    private void notifyParent() {
        // Posts to the ListView's message queue, so notifyDataSetChanged runs on the UI thread
        // whichever thread the download callback came from.
        parent.post(new Runnable() {

            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // getView registers this listener only on GPXImportedTrackView rows, so the cast matches.
        GPXImportedTrackView gpxView = ((GPXImportedTrackView)v);
        if (inEditMode) {
            // getPosition's file-name fallback finds the row even if the view holds a different
            // GPX instance.
            int position = getPosition(gpxView.getGPX());
            checkBoxesCheckedList.set(position, !checkBoxesCheckedList.get(position));
            gpxView.setIsChecked(checkBoxesCheckedList.get(position));
        } else {
            // Outside edit mode a click marks the track as opened by appending its file-name hash
            // to the semicolon-separated preference, so "12345" becomes "12345;-678". The same
            // hash is appended again on each click.
            String openedFileNameHashCodes; // remembers which GPX files the user has opened
            if (ProfileManager.getInstance().hasAppPreference("gpxtracks_opened")) {
                openedFileNameHashCodes = ProfileManager.getInstance().getAppPreference("gpxtracks_opened");
                openedFileNameHashCodes += ";" + ((GPXImportedTrackView) v).getGPX().getFilename().hashCode();
            }
            else {
                openedFileNameHashCodes = String.valueOf(((GPXImportedTrackView) v).getGPX().getFilename().hashCode());
            }
            ProfileManager.getInstance().setAppPreference("gpxtracks_opened", openedFileNameHashCodes);
        }

        // The outside listener is called in both modes, after the toggle or the preference update.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    @Override
    public void onDownloadCancelled(CyclePath cyclePath) {
        MDVLogger.v(LOG_TAG, "CyclePathCursorAdapter#onDownloadCancelled");

        // Removing both entries makes the next getView pass a null state, so the row drops its
        // progress.
        currentState.remove(cyclePath.getId());
        lookupTable.remove(cyclePath.getId());

        notifyParent();
    }

    @Override
    public void onDownloadError(CyclePath cyclePath, int returnCode) {
        // Only ids known from setCurrentDownloads are updated. The state stays in the map marked
        // as an error, with its counter raised and the last return code kept, and the list
        // refreshes in either case.
        if (currentState.containsKey(cyclePath.getId())) {
            MDVLogger.v(LOG_TAG, "onDownloadError notifyDataSetChanged()");

            DownloadState st = currentState.get(cyclePath.getId());
            st.setState(DownloadState.STATE_ERROR);
            st.setErrorCounter(st.getErrorCounter() + 1);
            st.setLastErrorCode(returnCode);
        } else {
            MDVLogger.w(LOG_TAG, "currentState is corrupted. Missing id: " + cyclePath.getId() + "[" + currentState.toString() + "]");
        }
        notifyParent();
    }

    @Override
    public void onDownloadFinished(CyclePath cp) {
        // The finished track's state is dropped, but its lookupTable entry is kept.
        currentState.remove(cp.getId());

        for (int i = 0; i < getCount(); i++) {
            GPX gpx = getItem(i);
            // Rows are matched by file-name hash against the CyclePath id. Each matching GPX gets
            // its "mdvlocallystored" extension set to the path's locally-stored value when the
            // extension is missing or different, and is saved through gpxManager even when the
            // value was already equal.
            if (gpx.getFilename().hashCode() == cp.getId()) {
                if (gpx.getMetaData().getExtensions() != null && gpx.getMetaData().getExtensions().containsKey("mdvlocallystored")) {
                    if (Integer.parseInt((String) gpx.getMetaData().getExtensions().get("mdvlocallystored")) != cp.getLocallyStored()) {
                        gpx.getMetaData().addExtension("mdvlocallystored", String.valueOf(cp.getLocallyStored()));
                    }
                } else {
                    gpx.getMetaData().addExtension("mdvlocallystored", String.valueOf(cp.getLocallyStored()));
                }
                gpxManager.saveImportedGPX(gpx);
            }
        }

        notifyParent();
    }

    @Override
    public void onDownloadPaused(CyclePath cyclePath) {
        currentState.remove(cyclePath.getId());
        lookupTable.remove(cyclePath.getId());

        notifyParent();
    }

    @Override
    public void onDownloadProgress(CyclePath cp, long progress, long total) {
        // Progress for ids absent from currentState is ignored.
        if (currentState.containsKey(cp.getId())) {
            int percentage = getPercentage(progress, total);

            DownloadState ds = currentState.get(cp.getId());
            ds.setState(DownloadState.STATE_DOWNLOADING);
            int currentPercentage = getPercentage(ds.getProgress(), ds.getTotal());
            MDVLogger.d(LOG_TAG, "onDownloadProgress " + progress + " total: " + total);
            // Redraws only when the whole-number percentage changes. With a total of 1000 and 120
            // stored, a report of 125 is still 12% and is skipped, while 130 gives 13% and is
            // stored and posted.
            if (currentPercentage != percentage) {
                // The total and path id are recorded only once, while the stored total is still 0.
                if (ds.getTotal() == 0 && total != 0) {
                    ds.setTotal(total);
                    ds.setCyclePathId(cp.getId());
                }
                ds.setProgress(progress);
                notifyParent();
            }
        }
    }

    @Override
    public void onDownloadStarted(CyclePath cp) {
        // No state is created here; rows get a state only through setCurrentDownloads.
        notifyParent();
    }

    @Override
    public boolean onLongClick(View v) {
        // In edit mode long clicks are consumed without any action, so they never reach the
        // outside listener.
        if (inEditMode) {
            return true;
        } else if (onLongClickListener != null) {
            return onLongClickListener.onLongClick(v);
        }

        // Returns false when no listener is set, leaving the long click unconsumed.
        return false;
    }

    public void refreshList() {
        clear();

        // Sorting a new list leaves the manager's own collection in its order.
        List<GPX> sortedList = new ArrayList<GPX>(gpxManager.getImportedGPXFiles());
        Collections.sort(sortedList, new Comparator<GPX>() {
            @Override
            public int compare(GPX lhs, GPX rhs) {
                // Compares case-insensitively by the label of each file's first track; every GPX
                // needs at least one track, or get(0) throws.
                return lhs.getLabelOfTrack((GPXTrack) lhs.getTracks().get(0)).toLowerCase().compareTo(rhs.getLabelOfTrack((GPXTrack) rhs.getTracks().get(0)).toLowerCase());
            }
        });

        for (GPX gpx : sortedList) {
            // Items are added one by one through add, so each gets an unchecked flag.
            add(gpx);
        }
    }

    @Override
    public void remove(GPX object) {
        // The flag index is found before super.remove, using getPosition's file-name fallback.
        int index = getPosition(object);
        if (index > -1) {
            checkBoxesCheckedList.remove(index);
        }

        super.remove(object);
    }

    @Override
    public void setCurrentDownloads(Map<CyclePath, DownloadState> downloads) {
        currentState.clear();
        lookupTable.clear();
        for (Map.Entry<CyclePath, DownloadState> entry : downloads.entrySet()) {
            // Each DownloadState is copied so the adapter's in-place changes leave the caller's
            // map values alone. Each copy is stamped with the path's id so getView can find the
            // CyclePath in lookupTable.
            DownloadState copy = new DownloadState(entry.getValue());
            copy.setCyclePathId(entry.getKey().getId());
            currentState.put(entry.getKey().getId(), copy);
            lookupTable.put(entry.getKey().getId(), entry.getKey());
        }
        // An empty map still clears both tables but posts no refresh.
        if (!downloads.isEmpty()) {
            notifyParent();
        }
    }

    public void setInEditMode(boolean inEditMode) {
        // Leaving edit mode unchecks every row by rebuilding one false flag per item; entering
        // edit mode keeps the current flags.
        if (!inEditMode) {
            checkBoxesCheckedList.clear();
            for (int i = 0; i < getCount(); i++) {
                checkBoxesCheckedList.add(false);
            }
        }
        this.inEditMode = inEditMode;
    }

    public void setMapTilesDownloadOnClickListener(View.OnClickListener onClickListener) {
        mapTilesDownloadOnClickListener = onClickListener;
    }

    public void setParent(ListView parent) {
        this.parent = parent;
    }

    public void setSatelliteTilesDownloadOnClickListener(View.OnClickListener onClickListener) {
        satTilesDownloadOnClickListener = onClickListener;
    }

    public void setUserActionCallback(CyclePathTileDownloader.CyclePathDownloadUserActions callback) {
        this.callback = callback;
    }

    public void setViewOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setViewOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    class PauseButtonOnClickListener implements View.OnClickListener {

        private final CyclePath cp;

        public PauseButtonOnClickListener(CyclePath cp) {
            this.cp = cp;
        }

        @Override
        public void onClick(View v) {
            MDVLogger.v(LOG_TAG, "Download pause button clicked.");

            // Clicks for paths no longer in currentState do nothing.
            if (currentState.containsKey(cp.getId())) {
                DownloadState currentDownloadState = currentState.get(cp.getId());

                // Sets the state to the value 3 and redraws at once, before the pause request
                // runs.
                currentDownloadState.setState(3);

                notifyParent();

                // The callback runs on an AsyncTask background thread; with no callback set, only
                // the shown state changes.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (callback != null) {
                            callback.onPauseAction(cp, null);
                        }
                        return null;
                    }
                };
                task.execute();
            }
        }
    }

    class CancelButtonOnClickListener implements View.OnClickListener {

        private final CyclePath cp;

        public CancelButtonOnClickListener(CyclePath cp) {
            this.cp = cp;
        }

        @Override
        public void onClick(View v) {
            MDVLogger.v(LOG_TAG, "Download cancel button clicked.");

            if (currentState.containsKey(cp.getId())) {
                DownloadState currentDownloadState = currentState.get(cp.getId());

                // Cancel works the same way as pause: the row shows cancelled right away, then
                // onCancelAction runs on a background task.
                currentDownloadState.setState(DownloadState.STATE_CANCELLED);

                notifyParent();

                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (callback != null) {
                            callback.onCancelAction(cp);
                        }
                        return null;
                    }
                };
                task.execute();
            }
        }
    }
}
