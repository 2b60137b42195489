/*
 * Shows and drives the local storage state of one CyclePath as a single button that listens to the
 * tile downloader. setCyclePath must set the app and path before the view is attached, since
 * onAttachedToWindow registers both the storage listener and the app download listener and reads
 * the app's map of running downloads. Download callbacks, removal progress and storage changes all
 * pass through setState, which posts each change to the UI thread. Unlike DownloadButton,
 * initState ignores the save-later flag and treats every nonzero stored value as saved.
 */
package com.ixvatro.cycleCommon.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Toast;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.dialogs.CyclePathSaveDialog;
import com.ixvatro.cycleCommon.ui.dialogs.CyclePathSeparateSaveDialog;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.Map;

public class DownloadSeparateButton extends Button implements  CyclePathTileDownloader.CyclePathDownloadListener, IGenericProgressListener
{
	private CycleCommonApp app;
	/**
	 * Written only inside setState's posted runnable, so clicked sees the state the UI thread
	 * applied last.
	 */
	private int currentState = STATE_SAVE;
	public static final int STATE_ERROR = 4;
	public static final int STATE_SAVE = 0;
	public static final int STATE_SAVING = 1;
	public static final int STATE_DELETE = 2;
	public static final int STATE_DELETING = 3;
	public static final int STATE_SAVE_LATER = 5;
	
	private CyclePath cyclePath = null;
	int progress = 0;
	private boolean active;
	
	private boolean isSeparateDownload = false;
	
	Dialog dialog = null;

	public DownloadSeparateButton(Context context)
	{
		super(context);
		init();
	}

	public DownloadSeparateButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DownloadSeparateButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void clicked()
	{
		// In SAVING, DELETING or SAVE_LATER no branch matches and a click does nothing.
		if(currentState == STATE_ERROR){
			Toast.makeText(getContext(), R.string.no_sd_card_present, Toast.LENGTH_LONG).show();
		}
		else if(currentState == STATE_DELETE){
			this.setState(STATE_DELETING);
			CyclePathRemover cpr = new CyclePathRemover(app.getDBHelper(),
					new IGenericProgressListener(){

						@Override
						public void onFinished(boolean successful, String error)
						{
							DownloadSeparateButton.this.setState(STATE_SAVE);
						}

						@Override
						public void onProgress(long progress, long total)
						{
							// Only stores the percent, for example 40 of 160 gives 25; the
							// DELETING text does not show it.
							DownloadSeparateButton.this.progress = (int)(((float)progress/(float)total)*100);
						}

						@Override
						public void onStarted()
						{}
						
					}
					, app.getApplicationContext());
			cpr.execute(cyclePath);
		}
		else if(currentState == STATE_SAVE)
		{	
			// The dialogs re-enable the button on dismiss; the direct save keeps it disabled until
			// a later state such as DELETE enables it.
			this.setEnabled(false);
			// Defaults to true, so the dialog appears unless the preference was turned off.
			boolean showDialog = ProfileManager.getInstance().getEfaPreferences().getBoolean("dialog_save_cycle_path", true);
			if(showDialog){
				if(!isSeparateDownload){
					CyclePathSaveDialog dialog = new CyclePathSaveDialog(getContext(), app, new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog){
							DownloadSeparateButton.this.setEnabled(true);
						}					
					});
					dialog.show(cyclePath);
				}
				else{
					CyclePathSeparateSaveDialog dialog = new CyclePathSeparateSaveDialog(getContext(), app, new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog){
							DownloadSeparateButton.this.setEnabled(true);
						}					
					});
					dialog.show(cyclePath);
				}
			}
			else{
				CyclePathSaver cps = new CyclePathSaver(app, true);
				cps.execute(cyclePath);
			}
		}
	}

	private void init()
	{
		this.setSingleLine(true);		
	}
	
	/**
	 * Only a stored value of 0 gives SAVE; 1, 2 and any other value give DELETE. The save-later
	 * flag is not consulted here.
	 */
	protected void initState(){
		if(cyclePath == null){
			MDVLogger.e("DownloadSeparateButton", "init state without a valid cyclePath!", new IllegalStateException("init state without a valid cyclePath!"));
			return;
		}
		else if(cyclePath.getLocallyStored() == 2){
			this.setState(STATE_DELETE);
		}
		else if(cyclePath.getLocallyStored() == 1){
			this.setState(STATE_DELETE);
		}
		else if(cyclePath.getLocallyStored() == 0){
			this.setState(STATE_SAVE);
		}
		else{
			this.setState(STATE_DELETE);
		}
	}

	public boolean isSeparateDownload()
	{
		return isSeparateDownload;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(cyclePath != null){
			// Removing first keeps one registration if the view is attached more than once.
			ExternalStorageManager.getInstance().removeExternalStorageStateListener(sdCardStateListener);
			ExternalStorageManager.getInstance().addExternalStorageStateListener(sdCardStateListener);
		}
		// Called before the lookup below, since the returned map lists the downloads already
		// running.
		Map<CyclePath, DownloadState> downloads = this.app.addDownloadListener(this);
		if(cyclePath != null && downloads.containsKey(this.cyclePath) && !cyclePath.isSaveLater()){
			DownloadState state = downloads.get(this.cyclePath);
			progress = (int)(((float)state.getProgress()/(float)state.getTotal())*100);
			// DownloadButton.STATE_SAVING has the same value, 1, as this class's STATE_SAVING.
			this.setState(DownloadButton.STATE_SAVING);
		}
		else if(cyclePath != null){
			initState();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		this.app.removeDownloadListener(this);
		ExternalStorageManager.getInstance().removeExternalStorageStateListener(sdCardStateListener);
	}

	@Override
	public void onDownloadCancelled(CyclePath cyclePath)
	{
	}

	@Override
	public void onDownloadError(CyclePath cp, int returnCode)
	{
		// Matched by id here, while the finished and started callbacks use equals. A null
		// cyclePath is ignored here.
		if(this.cyclePath != null && cp.getId() == this.cyclePath.getId()){
			this.setState(STATE_ERROR);
		}
	}

	@Override
	public void onDownloadFinished(CyclePath cp)
	{
		if(cp.equals(this.cyclePath)){
			this.setState(STATE_DELETE);
		}
	}

	@Override
	public void onDownloadPaused(CyclePath cyclePath)
	{
	}

	@Override
	public void onDownloadProgress(CyclePath cp, long progress, long total)
	{
		// Needs active, set only once the storage listener reports storage present. Example: 75 of
		// 300 gives 25 percent.
		if(active && cp.getId() == this.cyclePath.getId()){
			this.progress = (int)(((float)progress/(float)total)*100);
			setState(STATE_SAVING);
		}
	}

	@Override
	public void onDownloadStarted(CyclePath cp)
	{
		if(cp.equals(this.cyclePath)){
			if(cyclePath.isSaveLater())
				this.setState(STATE_SAVE_LATER);
			else
				this.setState(STATE_SAVING);
		}
	}
	
	@Override
	public void onFinished(boolean successful, String error){
		// The button's own IGenericProgressListener callbacks: a finish returns to SAVE, and
		// progress switches to DELETING.
		this.setState(STATE_SAVE);
	}

	@Override
	public void onProgress(long progress, long total)
	{
		this.setState(STATE_DELETING);
		this.progress = (int)(((float)progress/(float)total)*100);
	}

	@Override
	public void onStarted()
	{
		
	}

	@Override
	public void setCurrentDownloads(Map<CyclePath, DownloadState> downloads)
	{
	}

	public void setCyclePath(CycleCommonApp app, CyclePath cp)
	{
		this.app = app;
		this.cyclePath = cp;
		if(cp == null){
			active = false;
			MDVLogger.v("DownloadSeparateButton", "removing me as downloadlistener.");
			ExternalStorageManager.getInstance().removeExternalStorageStateListener(sdCardStateListener);
		}
		else{
			ExternalStorageManager.getInstance().removeExternalStorageStateListener(sdCardStateListener);
			ExternalStorageManager.getInstance().addExternalStorageStateListener(sdCardStateListener);
		}
	}

	public void setSeparateDownload(boolean isSeparateDownload)
	{
		this.isSeparateDownload = isSeparateDownload;
	}
	
	ExternalStorageManager.ExternalStorageStateListener sdCardStateListener = new ExternalStorageManager.ExternalStorageStateListener(){

		@Override
		public void onExternalStorageStatePresent(boolean isPresent){
			if(isPresent){
				post(new Runnable(){
					@Override
					public void run(){
						DownloadSeparateButton.this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						initState();
					}
				});
				MDVLogger.v("DownloadSeparateButton", "adding me as downloadlistener.");
				// Set at once, while the view update above runs later on the UI thread.
				active = true;
			}
			else{
				post(new Runnable(){
					@Override
					public void run(){
						DownloadSeparateButton.this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error_notify, 0, 0, 0);
						initState();
						// initState's state is posted first, so this ERROR runs after it and
						// remains; it also restores the error icon that the earlier state cleared.
						setState(STATE_ERROR);
					}
				});
			}
		}
	};

	protected void setState(final int state)
	{
		this.post(new Runnable(){
			@Override
			public void run(){
				currentState = state;
				// Cleared on every change so only ERROR shows the error icon; ERROR keeps the
				// previous text.
				DownloadSeparateButton.this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				if(state == DownloadSeparateButton.STATE_SAVE){
					progress = 0;
					DownloadSeparateButton.this.setEnabled(true);
					DownloadSeparateButton.this.setText(R.string.save);				
				}
				else if(state == DownloadSeparateButton.STATE_SAVING){
					DownloadSeparateButton.this.setEnabled(false);
					// Save label with the current percentage appended, for example " (25%)".
					DownloadSeparateButton.this.setText(DownloadSeparateButton.this.getContext().getString(R.string.save)+" ("+DownloadSeparateButton.this.progress+"%)");
				}
				else if(state == DownloadSeparateButton.STATE_DELETE){
					progress = 0;
					DownloadSeparateButton.this.setEnabled(true);
					DownloadSeparateButton.this.setText(R.string.delete);
				}
				else if(state == DownloadSeparateButton.STATE_DELETING){
					DownloadSeparateButton.this.setEnabled(false);
					DownloadSeparateButton.this.setText(R.string.deleting);
					Toast.makeText(DownloadSeparateButton.this.getContext(), R.string.deleting, Toast.LENGTH_LONG).show();
				}
				else if(state == STATE_ERROR){
					DownloadSeparateButton.this.setEnabled(true);
					DownloadSeparateButton.this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error_notify, 0, 0, 0);
				}
				else if(state == STATE_SAVE_LATER){
					DownloadSeparateButton.this.setEnabled(false);
					DownloadSeparateButton.this.setText(R.string.save_later_enabled);
				}
			}
		});
	}
}
