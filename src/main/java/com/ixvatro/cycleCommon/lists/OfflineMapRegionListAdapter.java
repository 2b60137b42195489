/*
 * Lists offline map regions in ascending id order, followed by one extra footer row that shows the
 * total downloaded size. getCount reports one row more than there are regions, and getItem returns
 * null for that last position. getView builds or reuses either a region view or a plain TextView,
 * telling recycled views apart by their tag. A Boolean flag list, kept parallel to the regions by
 * the add, insert, remove and clear overrides, holds checkbox state for edit mode, where only
 * loaded regions can be checked.
 */
package com.ixvatro.cycleCommon.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.offline.OfflineMapRegionManager;
import com.ixvatro.cycleCommon.offline.OfflineMapRegions;
import com.ixvatro.cycleCommon.ui.view.OfflineMapRegionView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OfflineMapRegionListAdapter extends ArrayAdapter<OfflineMapRegions.Region> implements View.OnClickListener {

    private View.OnClickListener onClickListener = null;

    private final List<Boolean> checkBoxesCheckedList = new ArrayList<Boolean>();

    private boolean inEditMode = false;

    /**
     * Display density, used to convert dp to pixels for the footer padding.
     */
    final float scale;

    private final OfflineMapRegionManager regionManager;

    public OfflineMapRegionListAdapter(Context context, OfflineMapRegionManager _regionManager) {
        super(context, 0);

        scale = getContext().getResources().getDisplayMetrics().density;
        regionManager = _regionManager;
    }

    @Override
    public void add(OfflineMapRegions.Region object) {
        if (object != null) {
            checkBoxesCheckedList.add(false);
        }

        super.add(object);
    }

    @Override
    public void addAll(Collection<? extends OfflineMapRegions.Region> collection) {
        if (collection != null) {
            for (int i = 0; i < collection.size(); i++) {
                checkBoxesCheckedList.add(false);
            }
        }

        super.addAll(collection);
    }

    @Override
    public void addAll(OfflineMapRegions.Region... items) {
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

    public List<Boolean> getCheckBoxesCheckedList() {
        return checkBoxesCheckedList;
    }

    @Override
    public int getCount() {
        return super.getCount() + 1; //+1 ist der Footer
    }

    public int getDataCount() {
        return getCount() - 1; //- Footer
    }

    /**
     * Any position at or past the footer row returns null instead of reaching the underlying list.
     */
    @Override
    public OfflineMapRegions.Region getItem(int position) {
        if (position < getCount() - 1) {
            return super.getItem(position);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < getCount() -1) { //Letztes Item ist der Footer
            OfflineMapRegions.Region region = getItem(position);

            // A recycled view is reused only when its tag matches the row kind, so a footer
            // TextView arriving here is replaced by a new region view, and the footer branch does
            // the same in reverse.
            if (convertView != null && convertView.getTag().equals("RegionView")) {
                ((OfflineMapRegionView) convertView).setEditModeEnabled(inEditMode);
                ((OfflineMapRegionView) convertView).setIsChecked(checkBoxesCheckedList.get(position));
                ((OfflineMapRegionView) convertView).setIcon(regionManager.getIconOfRegion(region));
                ((OfflineMapRegionView) convertView).setDownloadState(regionManager.getDownloadStateOfRegion(region));
                ((OfflineMapRegionView) convertView).setRegion(region);

                convertView.setOnClickListener(this);
                convertView.setPadding(0, 5, 0, 5);
                convertView.requestLayout();
            }
            else {
                // The icon and download state come from regionManager on every bind, both for new
                // and recycled views.
                OfflineMapRegionView offlineMapRegionView = new OfflineMapRegionView(getContext(), R.layout.offline_map_region_view);
                offlineMapRegionView.setTag("RegionView");

                offlineMapRegionView.setIcon(regionManager.getIconOfRegion(region));
                offlineMapRegionView.setEditModeEnabled(inEditMode);
                offlineMapRegionView.setIsChecked(checkBoxesCheckedList.get(position));
                offlineMapRegionView.setDownloadState(regionManager.getDownloadStateOfRegion(region));
                offlineMapRegionView.setRegion(region);

                offlineMapRegionView.setPadding(0, 5, 0, 5);
                offlineMapRegionView.setOnClickListener(this);

                convertView = offlineMapRegionView;
            }
        }
        else {
            if (convertView != null && convertView.getTag().equals("FooterView")) {
                // Converts 16 dp to pixels with rounding: at density 2.0, 16 * 2 + 0.5 = 32.5,
                // which truncates to 32.
                int paddingValue = (int) (16.0f * scale + 0.5f);
                String text = getContext().getResources().getString(R.string.offline_map_downloadsummary);
                // Fills the summary text's "$size$" placeholder with the manager's overall
                // downloaded size.
                text = text.replace("$size$", String.valueOf(regionManager.getOverallDownloadedSize()));
                ((TextView) convertView).setText(text);
                ((TextView) convertView).setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
            }
            else {
                int paddingValue = (int) (16.0f * scale + 0.5f);
                TextView downloadSizeSummaryText = new TextView(getContext());
                downloadSizeSummaryText.setTag("FooterView");
                String text = getContext().getResources().getString(R.string.offline_map_downloadsummary);
                text = text.replace("$size$", String.valueOf(regionManager.getOverallDownloadedSize()));
                downloadSizeSummaryText.setText(text);
                downloadSizeSummaryText.setPadding(paddingValue, paddingValue, paddingValue, paddingValue); //px
                convertView = downloadSizeSummaryText;
            }
        }

        return convertView;
    }

    @Override
    public void insert(OfflineMapRegions.Region object, int index) {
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

    public boolean isInEditMode() {
        return inEditMode;
    }

    @Override
    public void onClick(View v) {
        OfflineMapRegionView regionView = ((OfflineMapRegionView)v);

        if (inEditMode) {
            int position = getPosition(regionView.getRegion());
            // In edit mode only loaded regions toggle their checkbox; clicks on other regions
            // change nothing but still reach the outside listener.
            if (regionManager.getDownloadStateOfRegion(regionView.getRegion()).equals(OfflineMapRegions.DownloadState.LOADED)) {
                checkBoxesCheckedList.set(position, !checkBoxesCheckedList.get(position));
                regionView.setIsChecked(checkBoxesCheckedList.get(position));
            }
        } else {
            // Outside edit mode, clicks on loaded regions are swallowed, so the outside listener
            // only hears about regions not yet loaded.
            if (regionManager.getDownloadStateOfRegion(regionView.getRegion()).equals(OfflineMapRegions.DownloadState.LOADED)) {
                return;
            }
        }

        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public void refreshList() {
        clear();

        // Sorts a copy of the manager's region map values; each region is added through add so it
        // gets an unchecked flag.
        List<OfflineMapRegions.Region> sortedList = new ArrayList<OfflineMapRegions.Region>(regionManager.getMapRegions().getRegions().values());
        Collections.sort(sortedList, new Comparator<OfflineMapRegions.Region>() {
            @Override
            public int compare(OfflineMapRegions.Region lhs, OfflineMapRegions.Region rhs) {
                // Uses explicit comparisons rather than subtracting ids, giving ascending id
                // order.
                return (lhs.getId() < rhs.getId()) ? -1 : (lhs.getId() > rhs.getId() ) ? 1 : 0;
            }
        });

        for (OfflineMapRegions.Region region : sortedList) {
            add(region);
        }
    }

    @Override
    public void remove(OfflineMapRegions.Region object) {
        // The flag at the item's position is removed first, so the flags stay aligned with the
        // remaining items.
        int index = getPosition(object);
        if (index > -1) {
            checkBoxesCheckedList.remove(index);
        }

        super.remove(object);
    }

    public void setInEditMode(boolean inEditMode) {
        // In Editmodus darf nur umgeschaltet werden, wenn zumindest ein Listenelement geladen ist.
        boolean isEditModeAllowed = false;

        // Leaving edit mode passes on the first region through the !inEditMode check, while
        // entering needs a LOADED region. With no regions the loop never runs, so neither switch
        // happens.
        for (int i = 0; i < getDataCount(); i++) {
            if (regionManager.getDownloadStateOfRegion(getItem(i)).equals(OfflineMapRegions.DownloadState.LOADED) || !inEditMode) {
                isEditModeAllowed = true;
                break;
            }
        }

        if (isEditModeAllowed) {
            if (!inEditMode) {
                // Leaving edit mode clears all checks by rebuilding the flags as false.
                checkBoxesCheckedList.clear();
                for (int i = 0; i < getCount(); i++) {
                    checkBoxesCheckedList.add(false);
                }
            }
            this.inEditMode = inEditMode;
        }
    }

    public void setViewOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
