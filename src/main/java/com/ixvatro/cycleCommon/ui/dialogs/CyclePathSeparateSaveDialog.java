/*
 * Shows a save dialog for a cycle path in which map tiles and satellite tiles are chosen
 * separately, displays an estimated download size and the free space, and passes the path with the
 * chosen tile types to CyclePathSaver. show() builds the dialog, queues the estimate and
 * free-space runnables, keeps references to the optional map checkbox and the satellite checkbox,
 * and wires the cancel and save buttons. The estimate is based on the map configuration and is
 * recombined on each progress report from the current checkbox states, so a checkbox change only
 * needs to queue estimateSizeRunnable again. Both the estimate and the save read the satellite
 * checkbox directly, so the layout must contain it.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;

import java.util.ArrayList;
import java.util.List;

public class CyclePathSeparateSaveDialog{

	private final CycleCommonApp app;
	private final CyclePathDBHelper dbHelper;
	private final Context context;
	DialogInterface.OnDismissListener dismissListener;
	Dialog dialog;
	CyclePath cyclePath;
	private TextView sizeTextView;
	/**
	 * Null when the layout has no maps checkbox; each read checks for null first.
	 */
	private CheckBox checkBoxMapTiles;
	/**
	 * Read without a null check by the estimate callback and the save handler.
	 */
	private CheckBox checkBoxSatTiles;
	Handler handler = new Handler();
	
	Runnable estimateSizeRunnable = new Runnable() {
		public void run() {
			estimateSize();
		}
	};
	
	/**
	 * Looks the view up when it runs, so the dialog must already exist; it is skipped if the
	 * layout lacks the free-space view.
	 */
	Runnable availableFreeSpaceRunnable = new Runnable() {
		public void run() {
			final TextView tv = (TextView)dialog.findViewById(R.id.available_space_size_on_sdcard);
			if (tv != null){
				availableFreeSpace(tv);
			}
		}
	};
	
	public CyclePathSeparateSaveDialog(Context context, CycleCommonApp app, DialogInterface.OnDismissListener dismissListener){
		this.app = app;
		this.context = context;
        dbHelper = app.getDBHelper();  
        this.dismissListener = dismissListener;
	}	
	
	protected void availableFreeSpace(final TextView freeSpaceView) {
    	if (freeSpaceView != null){
    		final String text = context.getString(R.string.cycle_path_free_memory);
    		final int mb = (int)ExternalStorageManager.getInstance().freeSpaceInMB();
    		freeSpaceView.post(new Runnable() {			
				public void run() {
			        freeSpaceView.setText(text + " " + mb + " MB");
				}
			});
    	}
	}

	/**
	 * Partial trips are loaded first if they are missing. The map-based estimate in MB arrives as
	 * progress and is converted below into a total for the checked tile types. Nothing is written
	 * back to the path.
	 */
	protected void  estimateSize() {
    	if (sizeTextView != null){
	    	if (!cyclePath.isPartialTripsLoaded()){
	    		dbHelper.loadPartialTrips(cyclePath);
	    	}
	    	
	    	CyclePathTileDownloader.estimateSizeInMB(new IGenericProgressListener() {
	    		
	    		String text = context.getString(R.string.cycle_path_estimated_size_label);
	    		
				public void onStarted() {
				}
				
				public void onProgress(final long progress, final long maxProgress) {
					// post moves the label update onto the view's UI thread, whichever thread
					// reports progress.
					sizeTextView.post(new Runnable() {						
						public void run() {
							// satellite size is derived from the tile count of the map estimate
							long tiles = progress * 1024 * 1024 / 8192;
							// Example: progress 3 gives 3 * 1048576 / 8192 = 384 tiles, and 384 *
							// 16384 / 1048576 = 6 MB for satellite, so with both boxes checked the
							// label reads 9 MB.
							long myProgress = 0;
							// The maps checkbox is optional. If the layout has no maps checkbox,
							// checkBoxMapTiles stays null.
							if (checkBoxMapTiles != null && checkBoxMapTiles.isChecked()){
								myProgress += progress;
							}
							if (checkBoxSatTiles.isChecked()){
								myProgress += tiles * 16 * 1024 /(1024 * 1024);
							}
							String label = text + " " + myProgress + " MB";
							// A total of 0, whether from no checked box or a 0 MB estimate, is
							// shown as under 1 MB instead of 0.
							if (myProgress == 0){
								label = text + " <1 MB";
							}
							sizeTextView.setText(label);
						}
					});
					
				}
				
				public void onFinished(boolean successful, String message) {
					
				}
			}, cyclePath, CycleCommonApp.getMapConfig("map"));
    	}
	}
	
	/**
	 * Cancelling drops a pending estimate and calls dismissListener directly; the save path never
	 * calls it.
	 */
	private void initCancelButton(final Dialog dialog){
		final Button button = (Button)dialog.findViewById(R.id.cancel_button);
		button.setText(R.string.cancel);
		button.setBackgroundResource(R.drawable.button_background);
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				handler.removeCallbacks(estimateSizeRunnable);
				dialog.dismiss();
				if (dismissListener != null) dismissListener.onDismiss(dialog);
			}
		});
	}
	
	/**
	 * The listener swaps the left icon between the given checked and unchecked drawables and the
	 * right icon between the download and off images, then queues a new estimate. Until the first
	 * change, the icons are whatever the layout sets.
	 */
	private void initCheckBox(final CheckBox checkBox, final CyclePath cyclePath, final int checkedDrawable, final int uncheckedDrawable){
        if (checkBox != null){	        
	        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    			if (isChecked){
	    				checkBox.setCompoundDrawablesWithIntrinsicBounds(checkedDrawable, 0, R.drawable.downloadcheckbox , 0);
	    			} else {
	    				checkBox.setCompoundDrawablesWithIntrinsicBounds(uncheckedDrawable, 0, R.drawable.check_box_off , 0);
	    			}
	    			handler.post(estimateSizeRunnable);
				}
			});
        }

	}
	
	private void initSaveButton(final Dialog dialog, final CyclePath cyclePath){
		// getIdentifier returns 0 when no save_button id exists; then no save handler is attached.
		int id = context.getResources().getIdentifier("save_button", "id", context.getPackageName());
		if (id > 0){
			final Button saveButton = (Button)dialog.findViewById(id);
			saveButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					View titleView = dialog.findViewById(R.id.cycle_path_title);
					String title;
					if (titleView instanceof EditText){
						title = ((EditText)titleView).getText().toString();
					} else {
						title = ((TextView)titleView).getText().toString();
					}	
					// An empty title shows a toast and keeps the dialog open.
					if (title != null && !title.equals("")){
						boolean downloadRequired = false;
						if ((checkBoxMapTiles != null && checkBoxMapTiles.isChecked()) || checkBoxSatTiles.isChecked()){
							downloadRequired = true;
						}
						cyclePath.setTitle(title);
						handler.removeCallbacks(estimateSizeRunnable);
						// The dialog is dismissed before the download limit is checked. With more
						// than 2 downloads active, the toast appears after the dialog has closed
						// and nothing is saved; at exactly 2 the save proceeds.
						dialog.dismiss();
						if (downloadRequired){
							if (CyclePathTileDownloader.getActiveDownloads() > 2){
					    		Toast.makeText(context, context.getResources().getString(R.string.toomany_active_downloads_long), Toast.LENGTH_LONG).show();
					    		return;
							} 
						}
						// Tile types are collected map first, then sat. With neither box checked
						// the list becomes null, so the saver receives null rather than an empty
						// list, and no limit check was made.
						List<String> mapTypesToDownload = new ArrayList<String>();
						if (checkBoxMapTiles != null && checkBoxMapTiles.isChecked()){
							mapTypesToDownload.add("map");
						}
						if (checkBoxSatTiles.isChecked()){
							mapTypesToDownload.add("sat");
						}
						if (mapTypesToDownload.size() == 0){
							mapTypesToDownload = null;
						}
						
						CyclePathSaver cps = new CyclePathSaver(app, mapTypesToDownload);
						cps.setContext(context);
						cps.execute(cyclePath);
					} else {
						Toast.makeText(context, context.getResources().getString(R.string.no_tripname), Toast.LENGTH_LONG).show();
						
					}
				}
			});
		}		
	}

	
	
	/**
	 * Same build order as the other save dialog. sizeTextView and the checkbox fields are assigned
	 * in this method, and the queued estimate reads them when it later runs on the handler's
	 * thread.
	 */
	public void show(CyclePath cyclePath){
		this.cyclePath = cyclePath;
    	CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
		builder.setTitle(R.string.dialog_save_cycle_paths_title);
		if (!this.cyclePath.isOfficialCyclePath()){
			builder.setContentView(R.layout.save_cyclepath_dialog);
		} else {
			builder.setContentView(R.layout.save_officialcyclepath_dialog);
		}
		if (cyclePath.isOfficialCyclePath()){
			builder.setTitleDrawable(R.drawable.tabbar_button_routing_inactive);
		} else {
			builder.setTitleDrawable(R.drawable.tabbar_button_cyclepaths_inactive);
		}
		dialog = builder.create();
		sizeTextView = (TextView)dialog.findViewById(R.id.estimated_size);
		
		handler.post(estimateSizeRunnable);
		handler.post(availableFreeSpaceRunnable);
		
		int id = context.getResources().getIdentifier("save_cycle_path_maps_checkbox", "id", context.getPackageName());
		if (id > 0){
			checkBoxMapTiles = (CheckBox)dialog.findViewById(id);
			initCheckBox(checkBoxMapTiles, cyclePath, R.drawable.map_tiles_checked, R.drawable.map_tiles_unchecked);
		}		
		
		checkBoxSatTiles = (CheckBox)dialog.findViewById(R.id.save_cycle_path_satellite_checkbox);
		initCheckBox(checkBoxSatTiles, cyclePath, R.drawable.sat_tiles_checked, R.drawable.sat_tiles_unchecked);
        
    	initCancelButton(dialog);

        initSaveButton(dialog, cyclePath);
        View titleView = dialog.findViewById(R.id.cycle_path_title); 
        if (titleView instanceof EditText){
	        ((EditText)titleView).setText(cyclePath.getTitle());
	        // Official paths keep their given title: the field shows it but is disabled.
	        if (cyclePath.isOfficialCyclePath()){
	        	((EditText)titleView).setEnabled(false);
	        }
        } else {
        	((TextView)titleView).setText(cyclePath.getTitle());	        
        }        	
        dialog.show();
	}


}
