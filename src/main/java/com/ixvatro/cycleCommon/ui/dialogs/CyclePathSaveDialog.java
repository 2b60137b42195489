/*
 * Shows a dialog for saving a cycle path, with a live size estimate and a free-space readout, and
 * hands the path to CyclePathSaver either for an immediate download or for later. show() stores
 * the path, builds the dialog, queues estimateSize and the free-space lookup on the handler, then
 * wires the satellite checkbox, the optional hybrid checkbox, the close button and the save
 * buttons. Each checkbox writes its tile flag into the shared cyclePath and queues
 * estimateSizeRunnable again, whose progress callbacks update sizeTextView and the path's SD card
 * size. show() must run before any of the runnables fire, since they read dialog, cyclePath and
 * sizeTextView.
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
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;

public class CyclePathSaveDialog{

	private final CycleCommonApp app;
	private final CyclePathDBHelper dbHelper;
	private final Context context;
	DialogInterface.OnDismissListener dismissListener;
	Dialog dialog;
	CyclePath cyclePath;
	private TextView sizeTextView;
	/**
	 * Bound to the looper of the thread that constructs this object, so every posted runnable runs
	 * on that thread, one at a time.
	 */
	Handler handler = new Handler();
	
	/**
	 * Posted rather than called, so the initial show and each checkbox change queue an estimate
	 * after the current event; pending copies are removed when the dialog is closed through a
	 * button.
	 */
	Runnable estimateSizeRunnable = new Runnable() {
		public void run() {
			estimateSize();
		}
	};
	
	/**
	 * Looks the view up on the dialog when it runs, so show() must have created the dialog first;
	 * layouts without the free-space view are skipped.
	 */
	Runnable availableFreeSpaceRunnable = new Runnable() {
		public void run() {
			final TextView tv = (TextView)dialog.findViewById(R.id.available_space_size_on_sdcard);
			if (tv != null){
				availableFreeSpace(tv);
			}
		}
	};
	
	public CyclePathSaveDialog(Context context, CycleCommonApp app, DialogInterface.OnDismissListener dismissListener){
		this.app = app;
		this.context = context;
        dbHelper = app.getDBHelper();  
        this.dismissListener = dismissListener;
	}	
	
	/**
	 * Reads the free space once, casts it to int and posts text such as label, space, number, MB
	 * to the view's own thread.
	 */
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
	 * Does nothing when the layout has no estimated-size view. Partial trips are loaded from the
	 * database first if they are missing, so the estimator gets a populated path. The estimate
	 * always uses the "map" configuration, and the tile flags travel on the path itself.
	 */
	protected void  estimateSize() {
    	if (sizeTextView != null){
	    	if (!cyclePath.isPartialTripsLoaded()){
	    		dbHelper.loadPartialTrips(cyclePath);
	    	}
	    	
	    	CyclePathDownloader.estimateSizeInMB(new IGenericProgressListener() {
	    		
	    		String text = context.getString(R.string.cycle_path_estimated_size_label);
	    		
				public void onStarted() {
				}
				
				public void onProgress(final long progress, final long maxProgress) {
					// post moves the update onto the view's UI thread, whichever thread reports
					// progress.
					sizeTextView.post(new Runnable() {						
						public void run() {
							// A reported 0 is raised to 1, so the label never reads 0 MB. The
							// stored size is in bytes: 3 MB becomes 3 * 1024 * 1024 = 3145728.
							final long myProgress = Math.max(progress,1);
							sizeTextView.setText(text + " " + myProgress + " MB");
							cyclePath.setSizeOnSDCard(myProgress * 1024*1024);
						}
					});
					
				}
				
				public void onFinished(boolean successful, String message) {
					
				}
			}, cyclePath, CycleCommonApp.getMapConfig("map"));
    	}
	}
	
	/**
	 * Cancelling drops a pending estimate and calls dismissListener directly; the listener is not
	 * attached to the dialog, so the save buttons do not trigger it.
	 */
	private void initCloseButton(final Dialog dialog){
		final Button button = (Button)dialog.findViewById(R.id.close_button);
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
	 * Sets only the flag and queues a new estimate, which then receives the updated path.
	 */
	private void initHybridTilesCheckBox(CheckBox checkBox, final CyclePath cyclePath){
        if (checkBox != null){	        
	        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    			cyclePath.setHybridTilesSupport(isChecked);
	    			handler.post(estimateSizeRunnable);
				}
			});
        }
	}

	private void initSatTilesCheckBox(CheckBox checkBox, final CyclePath cyclePath){
        if (checkBox != null){	        
	        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    			cyclePath.setSatelliteTilesSupport(isChecked);
	    			handler.post(estimateSizeRunnable);
				}
			});
        }

	}
	
	/**
	 * Save now is the only action limited by active downloads. With 0 or 1 running it proceeds; at
	 * 2 or more it shows a toast and leaves the dialog open.
	 */
	private void initSaveButtons(final Dialog dialog, final CyclePath cyclePath){
		final Button saveNowButton = (Button)dialog.findViewById(R.id.save_now_button);
		saveNowButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (CyclePathDownloader.getActiveDownloads() < 2){
					View titleView = dialog.findViewById(R.id.cycle_path_title);
					String title;
					// Depending on the layout, the title view may be an EditText or a plain
					// TextView, so both are handled.
					if (titleView instanceof EditText){
						title = ((EditText)titleView).getText().toString();
					} else {
						title = ((TextView)titleView).getText().toString();
					}	
					// An empty title shows a toast and keeps the dialog open. On success the
					// pending estimate is dropped before dismissing, and the saver runs with true,
					// where save later passes false.
					if (title != null && !title.equals("")){
						cyclePath.setTitle(title);
						handler.removeCallbacks(estimateSizeRunnable);
						dialog.dismiss();
						CyclePathSaver cps = new CyclePathSaver(app, true);
						cps.execute(cyclePath);
					} else {
						Toast.makeText(context, context.getResources().getString(R.string.no_tripname), Toast.LENGTH_LONG).show();
						
					}
				} else {
		    		Toast.makeText(context, context.getResources().getString(R.string.toomany_active_downloads_long), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// getIdentifier returns 0 when no save_later_button id exists, so this button is optional;
		// it skips the download limit check.
		int id = context.getResources().getIdentifier("save_later_button", "id", context.getPackageName());
		if (id > 0){
			final Button saveLaterButton = (Button)dialog.findViewById(id);
			saveLaterButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					View titleView = dialog.findViewById(R.id.cycle_path_title);
					String title;
					if (titleView instanceof EditText){
						title = ((EditText)titleView).getText().toString();
					} else {
						title = ((TextView)titleView).getText().toString();
					}	
					if (title != null && !title.equals("")){
						cyclePath.setTitle(title);
						handler.removeCallbacks(estimateSizeRunnable);
						dialog.dismiss();
						CyclePathSaver cps = new CyclePathSaver(app, false);
						cps.execute(cyclePath);
					} else {
						Toast.makeText(context, context.getResources().getString(R.string.no_tripname), Toast.LENGTH_LONG).show();
						
					}
				}
			});
		}		
	}

	
	
	/**
	 * Each call replaces cyclePath and builds a new dialog. sizeTextView is assigned before the
	 * estimate is queued because estimateSize returns early on null; both queued runnables run
	 * later on the handler's thread.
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
		
		CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.save_cycle_path_satellite_checkbox);
		
		initSatTilesCheckBox(checkBox, cyclePath);
		
		int id = context.getResources().getIdentifier("save_cycle_path_hybrid_checkbox", "id", context.getPackageName());
		if (id > 0){
			checkBox = (CheckBox)dialog.findViewById(id);
			initHybridTilesCheckBox(checkBox, cyclePath);
		}		
        
    	initCloseButton(dialog);

        initSaveButtons(dialog, cyclePath);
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
