/*
 * Shows a progress dialog, titled with a region's name, that the user cannot cancel while the
 * region is deleted, and closes it from region-manager callbacks. The dialog is built once in the
 * constructor. Callers must pass an Activity to setUi before callbacks arrive, because the finish
 * and error callbacks post their work to that Activity's UI thread and do nothing while it is
 * null. Only onDeletionFinished and onError act; the other callbacks are empty.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.offline.OfflineMapRegionManager;
import com.ixvatro.cycleCommon.offline.OfflineMapRegions;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;

public class OfflineMapRegionDeletionDialog implements OfflineMapRegionManager.OfflineMapRegionDownloadListener{

	private Context context;
	private Activity ui;
	private Dialog dialog;
	private OfflineMapRegions.Region region;
	
	public OfflineMapRegionDeletionDialog(Context context, OfflineMapRegions.Region region) {
		
		this.context=context;
		this.region=region;
		
		init();
		
	}
	
	public OfflineMapRegions.Region getRegion() {
		return region;
	}
	
	private void init() {
		
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
		builder.setTitle(region.getName());
		builder.setShowProgress(true);
		// With cancelable off, back presses and outside taps do not close the dialog; it closes
		// when onDeletionFinished dismisses it.
		builder.setCancelable(false);
		
		builder.setMessage(R.string.deleting);
		dialog = builder.create();
		
	}
	
	
	@Override
	public void onDeletionStarted() {
		
	}
	
	@Override
	public void onDeletionProgress(int progressInPercent) {
		
	}
	
	@Override
	public void onDeletionFinished() {
		// Callbacks may arrive off the UI thread, so the dismiss is posted to the Activity;
		// without setUi the dialog stays open.
		if(ui!=null) ui.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}
	
	@Override
	public void onDownloadStarted() {
		
	}

	@Override
	public void onDownloadProgress(int progressInPercent) {
		
	}

	@Override
	public void onDownloadFinished() {
		
	}

	@Override
	public void onInstallationStarted() {
		
	}

	@Override
	public void onInstallationProgress(int progressInPercent) {
		
	}

	@Override
	public void onInstallationFinished() {
		
	}

	@Override
	public void onError(final int errorCode) {
		if(ui!=null) ui.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Only codes 1 and 2 show a long toast; 0 and any other code show nothing, and the
				// dialog is not dismissed here.
				if(errorCode!=0) {
					if(errorCode==1) {
						Toast.makeText(context, R.string.error_offlinemap_http, Toast.LENGTH_LONG).show();
					} else if(errorCode==2) {
						Toast.makeText(context, R.string.sdcard_notmounted, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
	}

	public void setUi(Activity ui) {
		this.ui = ui;
	}
	
	public void show() {
		dialog.show();
	}
	
	/**
	 * Forwards to the built dialog, so the caller is told when onDeletionFinished has dismissed
	 * it.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		dialog.setOnDismissListener(onDismissListener);
	}
	
}
