/*
 * Shows one offline map region as a row: its name, description, size, icon, a download-status icon
 * and, in edit mode, a checkbox. Every constructor sets edit mode off and the state to NOT_LOADED,
 * then inflates a layout through init, which finds each child view by resource name so a layout
 * may leave any of them out. The setters for download state, edit mode and icon only store values;
 * the row is redrawn only by setRegion, so call them before setRegion. setIsChecked is the one
 * setter that changes the checkbox image at once.
 */
package com.ixvatro.cycleCommon.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.offline.OfflineMapRegions.DownloadState;
import com.ixvatro.cycleCommon.offline.OfflineMapRegions.Region;

public class OfflineMapRegionView extends FrameLayout {

    private Region region;
    private TextView offlineRegionName;
    private TextView offlineRegionDescription;
    private TextView offlineRegionSize;
    private ImageView offlineRegionIcon;
    private ImageView downloadStatusIcon;

	private boolean editModeEnabled;
	private ImageView checkbox;
	private boolean isChecked;
	private DownloadState downloadState;
	private Bitmap regionIconBitmap;
	
	public OfflineMapRegionView(Context context) {
		super(context);
        editModeEnabled = false;
        downloadState = DownloadState.NOT_LOADED;
        init(R.layout.offline_map_region_view);
	}

    /**
     * Lets a caller supply a different row layout; it only needs to use the same child id names
     * that init looks up.
     */
    public OfflineMapRegionView(Context context, int layout) {
        super(context);
        editModeEnabled = false;
        downloadState = DownloadState.NOT_LOADED;
        init(layout);
    }

	public OfflineMapRegionView(Context context, AttributeSet attrs) {
		super(context, attrs);
        editModeEnabled = false;
        downloadState = DownloadState.NOT_LOADED;
        init(R.layout.offline_map_region_view);
	}

	public OfflineMapRegionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        editModeEnabled = false;
        downloadState = DownloadState.NOT_LOADED;
        init(R.layout.offline_map_region_view);
	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	public Region getRegion() {
		return region;
	}
	
	/**
	 * Public and can run again: the existing children are removed first, so a second call swaps
	 * the layout instead of stacking two copies.
	 */
	public void init(int layout) {
    	removeAllViews();
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated with a null parent and then added, so the layout root takes this FrameLayout's
    	// default layout params, not its own.
    	View v = (View) inflater.inflate(layout, null);
    	addView(v);
    	
    	// Ids are looked up by name, not through R, so a layout without a given id returns 0. That
    	// field is then left unchanged (null after construction) and refreshView skips it.
    	int checkboxId = getResources().getIdentifier("offline_region_checkbox", "id", getContext().getPackageName());
    	if (checkboxId>0) {
    		checkbox = (ImageView) findViewById(checkboxId);
    	}

    	int offlineRegionIconId = getResources().getIdentifier("offline_region_icon", "id", getContext().getPackageName());
    	if (offlineRegionIconId>0) {
            offlineRegionIcon = (ImageView) findViewById(offlineRegionIconId);
    	}

    	int offlineRegionNameId = getResources().getIdentifier("offline_region_name", "id", getContext().getPackageName());
    	if (offlineRegionNameId>0) {
            offlineRegionName = (TextView) findViewById(offlineRegionNameId);
    	}

    	int offlineRegionDescriptionId = getResources().getIdentifier("offline_region_description", "id", getContext().getPackageName());
    	if (offlineRegionDescriptionId>0) {
            offlineRegionDescription = (TextView) findViewById(offlineRegionDescriptionId);
    	}

        int offlineRegionSizeId = getResources().getIdentifier("offline_region_size", "id", getContext().getPackageName());
        if (offlineRegionSizeId>0) {
            offlineRegionSize = (TextView) findViewById(offlineRegionSizeId);
        }

        int downloadStatusIconId = getResources().getIdentifier("offline_region_downloadstatus_icon", "id", getContext().getPackageName());
        if (downloadStatusIconId>0) {
            downloadStatusIcon = (ImageView) findViewById(downloadStatusIconId);
        }
	}

	public boolean isChecked() {
		return isChecked;
	}
	
	public boolean isEditModeEnabled() {
		return editModeEnabled;
	}

    /**
     * Does nothing until a region is set. Each part is drawn only if its view was found in the
     * layout.
     */
    protected void refreshView() {
    	if (region == null) return;
    	
    	if (checkbox != null) {
    		// The checkbox is shown only in edit mode and only for a region that is LOADED, so
    		// only downloaded regions can be selected.
    		if (editModeEnabled == true && downloadState.equals(DownloadState.LOADED)) {
    			checkbox.setVisibility(View.VISIBLE);
    			
    		}
    		else {
    			checkbox.setVisibility(View.GONE);
    		}
    		
    		if (isChecked == true) {
    			checkbox.setImageResource(R.drawable.check_box_on);
    		}
    		else {
    			checkbox.setImageResource(R.drawable.check_box_off);
    		}
    	}

        if (offlineRegionIcon != null) {
            offlineRegionIcon.setVisibility(VISIBLE);
            offlineRegionIcon.setImageBitmap(regionIconBitmap);
        }

    	if (offlineRegionName != null) {
            offlineRegionName.setVisibility(VISIBLE);
    		offlineRegionName.setText(region.getName());
    	}

    	if (offlineRegionDescription != null) {
            offlineRegionDescription.setVisibility(VISIBLE);
    		offlineRegionDescription.setText(region.getDescription());
    	}

        if (offlineRegionSize != null) {
            offlineRegionSize.setVisibility(VISIBLE);
            // Puts the localized "About" string and a space before the region's size value.
            offlineRegionSize.setText(I18n.get("About")+" " + region.getSize());
        }

        if (downloadStatusIcon != null) {
            downloadStatusIcon.setVisibility(VISIBLE);
            // A green check marks a LOADED region. Every other state shows the download icon.
            if (downloadState.equals(DownloadState.LOADED)) {
                downloadStatusIcon.setImageResource(R.drawable.check_box_on_green);
            }
            else {
                downloadStatusIcon.setImageResource(R.drawable.check_box_download_on);
            }
        }
    }
	
	public void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
	}

	public void setEditModeEnabled(boolean editModeEnabled) {
		this.editModeEnabled = editModeEnabled;
	}

	
	public void setIcon(Bitmap icon) {
		this.regionIconBitmap = icon;
	}
	
	/**
	 * Updates the checkbox image right away but leaves its visibility alone; that depends on edit
	 * mode and state and is set only in refreshView.
	 */
	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
		if (checkbox != null) {
			if (isChecked == true) {
				checkbox.setImageResource(R.drawable.check_box_on);
			}
			else {
				checkbox.setImageResource(R.drawable.check_box_off);
			}
		}
	}

	/**
	 * The only caller of refreshView here, so values set earlier through the other setters appear
	 * only when this runs.
	 */
	public void setRegion(Region region) {
		this.region = region;
		refreshView();
	}

}
