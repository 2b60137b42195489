/*
 * An ArrayAdapter of saved cycle paths that also keeps a checked flag per item and a download
 * state per path id, and binds both into SavedCyclePathView rows. The add, insert, remove and
 * clear overrides change the flag list alongside the items, so flag i belongs to getItem(i). The
 * downloader listener callbacks change the state map and then call notifyParent, which posts
 * notifyDataSetChanged through the ListView given to setParent. For that reason setParent must be
 * called before any download event or cancel/pause click. In edit mode a row click toggles its
 * flag, and leaving edit mode resets every flag to false.
 */
package com.ixvatro.bayernnetz.ui.list;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvatro.bayernnetz.R;
import com.ixvatro.bayernnetz.ui.view.SavedCyclePathView;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedCyclePathListAdapter extends ArrayAdapter<CyclePath> implements View.OnClickListener,View.OnLongClickListener, CyclePathTileDownloader.CyclePathDownloadListener{
    private static final String LOG_TAG = "SavedCyclePathListAdapter";
    /**
     * Handed unchanged to each row's map-tile and satellite-tile download buttons every time
     * getView binds a row.
     */
    private View.OnClickListener mapTilesDownloadOnClickListener=null;
    private View.OnClickListener satTilesDownloadOnClickListener=null;
    /**
     * Called after the adapter's own edit-mode handling in onClick, for every row click and not
     * only outside edit mode.
     */
    private View.OnClickListener onClickListener = null;
    private View.OnLongClickListener onLongClickListener;
    /**
     * Runs parallel to the adapter items and is indexed by position in getView, getCheckedItems
     * and onClick, so its length must match getCount().
     */
    private final List<Boolean> checkBoxesCheckedList = new ArrayList<Boolean>();
    private ImageLoader imageLoader;
    private boolean inEditMode = false;
    /**
     * Keyed by path id. Entries are added only by setCurrentDownloads and dropped on finish, pause
     * or cancel. It is read by getView and written by the download callbacks and button listeners.
     */
    private final Map<Long,DownloadState> currentState = Collections.synchronizedMap(new HashMap<Long, DownloadState>()); // map cp_id -> DownloadState
    /**
     * Invoked from background AsyncTasks by the cancel and pause row buttons; when it is null
     * those clicks only change the displayed state.
     */
    private CyclePathTileDownloader.CyclePathDownloadUserActions callback;
    /**
     * Used only by notifyParent to reach the UI thread's message queue.
     */
    private ListView parent;


    public void setUserActionCallback(CyclePathTileDownloader.CyclePathDownloadUserActions callback){
        this.callback = callback;
    }

    public SavedCyclePathListAdapter(Context context) {
        super(context, 0);
    }

    public void add(CyclePath object) {
        if(object != null){
            // The new item starts unchecked at the same index it gets in the adapter.
            checkBoxesCheckedList.add(false);
        }
        super.add(object);
    }

    @Override
    public void addAll(Collection<? extends CyclePath> collection) {
        if(collection != null){
            // One false flag per element, appended in the same order the elements are appended.
            for(int i = 0; i < collection.size();++i){
                checkBoxesCheckedList.add(false);
            }
        }
        super.addAll(collection);
    }

    @Override
    public void addAll(CyclePath... items) {
        if(items != null){
            for(int i = 0; i < items.length; ++i){
                checkBoxesCheckedList.add(false);
            }
        }
        super.addAll(items);
    }

    @Override
    public void clear() {
        // Flags are cleared together with the items so the index pairing restarts from empty.
        checkBoxesCheckedList.clear();
        super.clear();
    }

    /**
     * Returns the live list rather than a copy, so a caller that writes to it changes what
     * getCheckedItems and the rows report.
     */
    public List<Boolean> getCheckBoxesCheckedList() {
        return checkBoxesCheckedList;
    }

    public List<CyclePath> getCheckedItems() {
        List<CyclePath> checkedItems = new ArrayList<CyclePath>();
        // Walks the flags by index and maps each true one to getItem(i), so the result keeps list
        // order.
        for (int i = 0; i < checkBoxesCheckedList.size(); ++i) {
            Boolean b = checkBoxesCheckedList.get(i);
            if (b) {
                checkedItems.add(getItem(i));
            }
        }
        return checkedItems;
    }

    /**
     * The percentage used to decide if the list needs to be refreshed is set here.
     */
    protected int getPercentage(long progress, long total){
        // Truncates to a whole percent, e.g. progress 37 of total 200 gives 0.185 × 100 = 18.5,
        // which becomes 18. With total 0, 0/0 is NaN and casts to 0, while a positive progress
        // over 0 is Infinity and casts to Integer.MAX_VALUE.
        return (int)(((float) progress / total) * 100);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CyclePath cp = getItem(position);
        // A fresh view has no download state, so one is set only when the map holds an entry. The
        // cancel and pause listeners are built per bind because each captures this row's path.
        if (convertView == null) {
            SavedCyclePathView newView = new SavedCyclePathView(getContext(), R.layout.savedcyclepathview);
            convertView = newView;
            if (currentState.containsKey(cp.getId())) {
                newView.setDownloadState(currentState.get(cp.getId()));
            }
            newView.setMapTilesDownloadOnClickListener(mapTilesDownloadOnClickListener);
            newView.setSatelliteTilesDownloadOnClickListener(satTilesDownloadOnClickListener);
            newView.setCancelButtonOnClickListener(new CancelButtonOnClickListener(cp));
            newView.setPauseButtonOnClickListener(new PauseButtonOnClickListener(cp));
            newView.setImageLoader(imageLoader);
            newView.setEditModeEnabled(inEditMode);
            // Requires the flag list to be at least position + 1 long, otherwise this throws.
            newView.setIsChecked(checkBoxesCheckedList.get(position));
            newView.setCyclePath(cp);
            newView.setPadding(0, 5, 0, 5);
            newView.setOnClickListener(this);
            newView.setOnLongClickListener(this);
        }else{
            // A recycled view may still carry another path's state, so it is reset to null when
            // this path has no entry.
            if (currentState.containsKey(cp.getId())) {
                ((SavedCyclePathView)convertView).setDownloadState(currentState.get(cp.getId()));
            }else{
                ((SavedCyclePathView) convertView).setDownloadState(null);
            }
            ((SavedCyclePathView)convertView).setMapTilesDownloadOnClickListener(mapTilesDownloadOnClickListener);
            ((SavedCyclePathView)convertView).setSatelliteTilesDownloadOnClickListener(satTilesDownloadOnClickListener);
            ((SavedCyclePathView)convertView).setCancelButtonOnClickListener(new CancelButtonOnClickListener(cp));
            ((SavedCyclePathView)convertView).setPauseButtonOnClickListener(new PauseButtonOnClickListener(cp));
            ((SavedCyclePathView)convertView).setEditModeEnabled(inEditMode);
            ((SavedCyclePathView)convertView).setIsChecked(checkBoxesCheckedList.get(position));
            ((SavedCyclePathView)convertView).setImageLoader(imageLoader);
            ((SavedCyclePathView)convertView).setCyclePath(cp);
            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);
            convertView.setPadding(0,5,0,5);
            // Rebinding can change the row's content, so a new layout pass is requested for the
            // reused view.
            convertView.requestLayout();
        }
        return convertView;
    }

    @Override
    public void insert(CyclePath object, int index) {
        // The flag is inserted at the same index, which shifts later flags together with their
        // items.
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

    public boolean isExactlyOneChecked() {
        int numberOfTrues = 0;
        for (Boolean b : checkBoxesCheckedList) {
            if (b) {
                ++numberOfTrues;
            }
        }
        // For example, flags [true, false, true] count 2, so the result is false.
        if(numberOfTrues != 1){
            return false;
        }
        return true;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    private void notifyParent(){
        // Posting makes notifyDataSetChanged run on the UI thread whichever thread the callback
        // came from.
        parent.post(new Runnable() {
            @Override
            public void run() {
                SavedCyclePathListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        SavedCyclePathView cpView = (SavedCyclePathView)v;
        if(inEditMode) {
            // items that are currently downloading (state 1) cannot be toggled
            if( !(currentState.containsKey(cpView.getCyclePath().getId()) && currentState.get(cpView.getCyclePath().getId()).getState() == DownloadState.STATE_DOWNLOADING)) {
                // The position comes from getPosition's lookup, so the flag that is flipped is
                // found from the path and not from the view.
                int position = getPosition(cpView.getCyclePath());
                checkBoxesCheckedList.set(position, !checkBoxesCheckedList.get(position));
                cpView.setIsChecked(checkBoxesCheckedList.get(position));
            }
        }
        if(onClickListener != null){
            onClickListener.onClick(v);
        }
    }

    @Override
    public void onDownloadCancelled(CyclePath cyclePath) {
        MDVLogger.v(LOG_TAG,"CyclePathCursorAdapter#onDownloadCancelled");
        // Dropping the entry makes the row show no download state on its next bind.
        currentState.remove(cyclePath.getId());
        notifyParent();
    }

    @Override
    public void onDownloadError(CyclePath cyclePath, int returnCode) {
        // The DownloadState in the map is changed in place: its state is set to error, its error
        // counter goes up by one and the return code is stored. The entry stays in the map, so the
        // row keeps showing it. A missing entry is only logged, and a refresh is posted in both
        // cases.
        if(currentState.containsKey(cyclePath.getId())) {
            MDVLogger.v(LOG_TAG, "onDownloadError notifyDataSetChanged()");
            DownloadState st = currentState.get(cyclePath.getId());
            st.setState(DownloadState.STATE_ERROR);
            st.setErrorCounter(st.getErrorCounter()+1);
            st.setLastErrorCode(returnCode);
        }else{
            MDVLogger.w(LOG_TAG,"currentState is corrupted. Missing id: " + cyclePath.getId() + "[" + currentState.toString() + "]");
        }
        notifyParent();
    }

    @Override
    public void onDownloadFinished(CyclePath cp) {
        currentState.remove(cp.getId());
        // The finished path object may not be the adapter's own instance, so its locally-stored
        // value is copied onto every item with the same id.
        for (int i = 0; i < getCount(); i++) {
            CyclePath path = getItem(i);
            if (path.getId() == cp.getId()) {
                if(path.getLocallyStored() != cp.getLocallyStored()){
                    path.setLocallyStored(cp.getLocallyStored());
                }
            }
        }
        notifyParent();
    }

    @Override
    public void onDownloadPaused(CyclePath cyclePath) {
        // A pause drops the state the same way a cancel does.
        currentState.remove(cyclePath.getId());
        notifyParent();
    }

    @Override
    public void onDownloadProgress(CyclePath cp, long progress, long total) {
        // Ignored unless setCurrentDownloads created an entry. A refresh happens only when the
        // whole-percent value changes: with 180/1000 stored, an update to 185/1000 is still 18 and
        // is neither stored nor shown, while 190/1000 gives 19 and is saved and refreshed. The
        // state is marked downloading in either case.
        if(currentState.containsKey(cp.getId())) {
            int percentage = getPercentage(progress, total);
            DownloadState ds = currentState.get(cp.getId());
            ds.setState(DownloadState.STATE_DOWNLOADING);
            int currentPercentage = getPercentage(ds.getProgress(), ds.getTotal());
            MDVLogger.d(LOG_TAG,"onDownloadProgress " + progress +" total: " + total);
            if (currentPercentage != percentage) {
                // The total is filled in once, the first time a nonzero total arrives while the
                // stored total is still 0.
                if(ds.getTotal() == 0 && total!=0){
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
        // No state entry is created here; the only effect is a refresh.
        notifyParent();
    }

    @Override
    public boolean onLongClick(View v) {
        // The long click is consumed in edit mode, so the external long-click listener never sees
        // it.
        if (inEditMode) {
            return true;
        }

        if (onLongClickListener != null) {
            return onLongClickListener.onLongClick(v);
        } else {
            return false;
        }
    }

    @Override
    public void remove(CyclePath object) {
        // The flag at the item's current index is removed before the item itself; an item that is
        // not found leaves the flags untouched.
        int index = getPosition(object);
        if (index > -1) {
            checkBoxesCheckedList.remove(index);
        }
        super.remove(object);
    }
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setInEditMode(boolean inEditMode) {
        // Leaving edit mode rebuilds getCount() false flags; entering it keeps the existing flags.
        if (!inEditMode) {
            checkBoxesCheckedList.clear();
            for (int i = 0; i < getCount(); ++i) {
                checkBoxesCheckedList.add(false);
            }
        }
        this.inEditMode = inEditMode;
    }

    public void setMapTilesDownloadOnClickListener(View.OnClickListener onClickListener) {
        this.mapTilesDownloadOnClickListener = onClickListener;
    }

    public void setParent(ListView parent) {
        this.parent = parent;
    }

    public void setSatelliteTilesDownloadOnClickListener(View.OnClickListener onClickListener) {
        this.satTilesDownloadOnClickListener = onClickListener;
    }

    public void setViewOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setViewOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * Holds the path the row was bound with, so a click acts on that path even after the view is
     * recycled.
     */
    class CancelButtonOnClickListener implements View.OnClickListener{
        private CyclePath cp;

        public CancelButtonOnClickListener(CyclePath cp){
            this.cp = cp;
        }

        @Override
        public void onClick(View v) {
            MDVLogger.v(LOG_TAG,"Download cancel button clicked.");
            // Marks state 3 at once so the row updates before the callback runs; nothing is done
            // if the path has no entry in currentState.
            DownloadState ds = currentState.get(cp.getId());
            if (ds == null) {
                return;
            }
            ds.setState(DownloadState.STATE_CANCELLED);
            notifyParent();
            // The cancel action runs on a background AsyncTask after the row has already been
            // refreshed on the UI thread.
            AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (callback != null) {
                        callback.onCancelAction(cp);
                    }
                    return null;
                }
            };
            task.execute(new Void[0]);
        }
    }

    @Override
    public void setCurrentDownloads(Map<CyclePath, DownloadState> downloads) {
        // Replaces the whole map. Each value is copied with the DownloadState copy constructor and
        // stamped with the path id, so later in-place updates change only the copies. An empty map
        // clears every state without posting a refresh.
        currentState.clear();
        for(Map.Entry<CyclePath,DownloadState> entry : downloads.entrySet()){
            DownloadState copy = new DownloadState(entry.getValue());
            copy.setCyclePathId(entry.getKey().getId());
            currentState.put(entry.getKey().getId(),copy);
        }
        if(!downloads.isEmpty()) {
            notifyParent();
        }
    }

    /**
     * Works like the cancel listener: it marks the entry, refreshes, and then calls onPauseAction
     * in the background with a null second argument.
     */
    class PauseButtonOnClickListener implements View.OnClickListener{
        private CyclePath cp;

        public PauseButtonOnClickListener(CyclePath cp){
            this.cp = cp;
        }

        @Override
        public void onClick(View v) {
            MDVLogger.v(LOG_TAG,"Download pause button clicked.");
            DownloadState ds = currentState.get(cp.getId());
            if (ds == null) {
                return;
            }
            ds.setState(3);
            notifyParent();
            AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (callback != null) {
                        callback.onPauseAction(cp, null);
                    }
                    return null;
                }
            };
            task.execute(new Void[0]);
        }
    }
}
