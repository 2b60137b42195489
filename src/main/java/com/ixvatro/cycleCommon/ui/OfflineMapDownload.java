/*
 * Builds one selectable row per offline map zoom level and keeps a running total of the size still
 * to download. Each row's label and size come from two resource arrays read at the same index. The
 * saved state of each row comes from the app preference "saved_zoomlevel" plus the index. Clicking
 * an unsaved row selects it and every lower level, and deselects the higher unsaved levels.
 * refreshViews resets the rows to their saved state. Both paths recompute downloadSize and write
 * it into the optional size view.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class OfflineMapDownload {

	/**
	 * Parallel lists: index i holds the view and checked state of zoom level i, in the order of
	 * the resource arrays.
	 */
	List<TextView> listTextViews = new ArrayList<TextView>();
	List<Boolean> listTextViewsChecked = new ArrayList<Boolean>();
	/**
	 * Sum of the sizes of checked levels that are not yet saved, in the units of the file size
	 * array.
	 */
	double downloadSize = 0.0;

	private final Context context;
	private TextView downloadSizeTextView;

	public OfflineMapDownload(Context context, TextView downloadSizeTextView) {
		this.context = context;
		this.downloadSizeTextView = downloadSizeTextView;

		initTextViews();
	}

	public TextView getDownloadSizeTextView() {
		return downloadSizeTextView;
	}

	public List<Boolean> getZoomLevelCheckedStates() {
		return listTextViewsChecked;
	}

	public List<TextView> getZoomLevelViews() {
		return listTextViews;
	}

	private void initTextViews() {
    	// Both arrays are read by the same index, so the size array needs at least as many entries
    	// as the names, and each size must parse as a double.
    	String[] zoomlevelNames = context.getResources().getStringArray(R.array.offline_map_zoomlevel_names);
    	String[] zoomlevelFileSizes = context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		int padding = (int) context.getResources().getDimension(R.dimen.container_margin);
		int compoundDrawablePadding = (int)UIHelper.convertDpToPixel(6, context);
		for (int i = 0 ; i < zoomlevelNames.length; i++) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setLayoutParams(lp);
			tv.setBackgroundResource(R.drawable.list_item_background);
			tv.setPadding(padding, padding, padding, padding);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			tv.setTextColor(Color.BLACK);
			tv.setIncludeFontPadding(false);
			tv.setMinHeight((int) context.getResources().getDimension(R.dimen.listItemHeight));
			tv.setCompoundDrawablePadding(compoundDrawablePadding);
			String zoomlevelentry = context.getResources().getString(R.string.dialog_offline_map_entry);
			zoomlevelentry = zoomlevelentry.replace("$ZOOMLEVELNAME$", zoomlevelNames[i]).replace("$FILESIZE$", zoomlevelFileSizes[i]);
			tv.setText(zoomlevelentry);
			boolean saved = false;
			// A missing preference counts as unsaved, and Boolean.valueOf is true only for "true",
			// ignoring case.
			if(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i) != null) {
				saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i));
			}

			if(saved) {
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0, 0);
			} else {
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_off, 0, 0, 0);
			}
			
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// indexOf matches the zoom level index because rows are added in array order.
					int which = listTextViews.indexOf(v);
					boolean saved = false;
					if(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + which) != null) {
						saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + which));
					}
					// Clicking a level that is already saved changes nothing.
					if(!saved) {
						String[] zoomlevelFileSizes = context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes);
						downloadSize = 0;
						for(int i = 0; i < zoomlevelFileSizes.length; i++) {
							saved = false;
							if(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i) != null) {
								saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i));
							}
							// Example: levels 0 to 3, only level 1 saved, click level 2. Levels 0
							// and 2 get the download box and are checked, level 1 stays green and
							// checked, and level 3 is unchecked. The total is the size of level 0
							// plus the size of level 2.
							if(i <= which) {
								if(saved == false) {
									listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_download_on, 0, 0, 0);
									listTextViewsChecked.set(i, true);
								} else {
									listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0, 0);
									// Do not uncheck a saved zoom level
									listTextViewsChecked.set(i, true);
								}
							} else if(i > which) {
								if(saved == false) {
									listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_off, 0, 0, 0);
									listTextViewsChecked.set(i, false);
								} else {
									listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
									listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0, 0);
									listTextViewsChecked.set(i, true);
								}
							}
							// Saved levels stay checked but are never added to the total.
							if(saved == false && listTextViewsChecked.get(i) == true) {
								downloadSize += Double.valueOf(zoomlevelFileSizes[i]);
							}
							listTextViews.get(i).postInvalidate();
						}									
						// round download size to two decimal points
						downloadSize = (double) (Math.round(downloadSize * 100.0) / 100.0);
						// update view which displays download size
						if(downloadSizeTextView != null) {
							String downloadSizeText = context.getResources().getString(R.string.dialog_offline_map_filesizeinfo);
							downloadSizeText = downloadSizeText.replace("$FILESIZE$", String.valueOf(downloadSize));
						
							downloadSizeTextView.setText(downloadSizeText);
						}
					}
				}
			});
			listTextViews.add(tv);
			listTextViewsChecked.add(saved);
		}
		
		// At construction nothing is selected yet, so the size view shows downloadSize as 0.0.
		if(downloadSizeTextView != null) {
			String downloadSizeText = context.getResources().getString(R.string.dialog_offline_map_filesizeinfo);
			downloadSizeText = downloadSizeText.replace("$FILESIZE$", String.valueOf(downloadSize)); 
		
			downloadSizeTextView.setText(downloadSizeText);
			downloadSizeTextView.setPadding(padding, padding, padding, padding);
		}
	}
	
	/**
	 * For each unsaved index the inner loop marks every unsaved level unchecked and every saved
	 * level checked, so downloadSize becomes 0. If every level is saved, downloadSize keeps its
	 * previous value. The size text is rewritten on each pass of the outer loop.
	 */
	public void refreshViews() {
		for(int which = 0; which < listTextViews.size(); which++) {
			boolean saved = false;
			if(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + which) != null) {
				saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + which));
			}
			if(saved == false) {
				String[] zoomlevelFileSizes = context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes);
				downloadSize = 0;
				// Iterates over the size array and indexes listTextViews with it, so the two must
				// have the same length.
				for(int i = 0; i < zoomlevelFileSizes.length; i++) {
					saved = false;
					if(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i) != null) {
						saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel" + i));
					}
					if(i <= which) {
						if(saved == true) {
							listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0, 0);
							// Do not uncheck a saved zoom level
							listTextViewsChecked.set(i, true);
						} else {
							listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_off, 0, 0, 0);
							listTextViewsChecked.set(i, false);
						}
					} else if(i > which) {
						if(saved == true) {
							listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0, 0);
							listTextViewsChecked.set(i, true);
						} else {
							listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_off, 0, 0, 0);
							listTextViewsChecked.set(i, false);
						}
					}
					if(saved == false && listTextViewsChecked.get(i) == true) {
						downloadSize += Double.valueOf(zoomlevelFileSizes[i]);
					}
				}				
				// round download size to two decimal points
				downloadSize = (double) (Math.round(downloadSize * 100.0) / 100.0);
			}
			// update view which displays download size
			if(downloadSizeTextView != null) {
				String downloadSizeText = context.getResources().getString(R.string.dialog_offline_map_filesizeinfo);
				downloadSizeText = downloadSizeText.replace("$FILESIZE$", String.valueOf(downloadSize));
		
				downloadSizeTextView.setText(downloadSizeText);
			}
		}
	}
}
