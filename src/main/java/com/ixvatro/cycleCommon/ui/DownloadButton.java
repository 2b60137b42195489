/*
 * Shows and drives the local storage state of one CyclePath: save, saving with a percentage,
 * delete, deleting, save later or a storage error. setCyclePath must supply the app and path
 * before the view is attached, because onAttachedToWindow registers with the app for download
 * callbacks and reads its map of running downloads. Download callbacks, the external storage
 * listener and clicked all change the display through setState, which posts each change to the UI
 * thread. clicked then starts a removal or a save depending on the state last applied.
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
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.Map;

public class DownloadButton extends Button implements CyclePathDownloader.CyclePathDownloadListener, IGenericProgressListener
{
	private CycleCommonApp app;
	/**
	 * Written only inside setState's posted runnable, so clicked acts on the last state the UI
	 * thread applied, not one still queued.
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

	public DownloadButton(Context context)
	{
		super(context);
		init();
	}

	public DownloadButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DownloadButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void clicked()
	{
		// States without a branch here (saving, deleting, save later) make a click do nothing.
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
							DownloadButton.this.setState(STATE_SAVE);
						}

						@Override
						public void onProgress(long progress, long total)
						{
							// Percent from the counts: 30 of 120 gives 0.25 * 100 = 25. This only
							// stores the value; it shows up with the next SAVING text.
							DownloadButton.this.progress = (int)(((float)progress/(float)total)*100);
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
			// Disabled while saving starts. The dialogs re-enable it on dismiss, but the direct
			// save leaves it disabled until a later state such as DELETE or ERROR enables it.
			this.setEnabled(false);
			// Defaults to true, so the dialog appears unless this preference was turned off.
			boolean showDialog = ProfileManager.getInstance().getEfaPreferences().getBoolean("dialog_save_cycle_path", true);
			if(showDialog){
				if(!isSeparateDownload){
					CyclePathSaveDialog dialog = new CyclePathSaveDialog(getContext(), app, new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog){
							DownloadButton.this.setEnabled(true);
						}					
					});
					dialog.show(cyclePath);
				}
				else{
					CyclePathSeparateSaveDialog dialog = new CyclePathSeparateSaveDialog(getContext(), app, new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog){
							DownloadButton.this.setEnabled(true);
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
	 * Save-later is checked first and wins over the stored flag. Stored value 2 maps to DELETE, 1
	 * to SAVING and 0 to SAVE; any other value leaves the state unchanged.
	 */
	protected void initState(){
		if(cyclePath == null){
			MDVLogger.e("DownloadButton", "init state without a valid cyclePath!", new IllegalStateException("init state without a valid cyclePath!"));
			return;
		}
		else if(cyclePath.isSaveLater()){
			this.setState(STATE_SAVE_LATER);
		}
		else if(cyclePath.getLocallyStored() == 2){
			this.setState(STATE_DELETE);
		}
		else if(cyclePath.getLocallyStored() == 1){
			this.setState(STATE_SAVING);
		}
		else if(cyclePath.getLocallyStored() == 0){
			this.setState(STATE_SAVE);
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Must come before the lookup below, since the returned map holds the downloads already
		// running, keyed by CyclePath.
		Map<CyclePath, DownloadState> downloads = this.app.addDownloadListener(this);
		if(cyclePath != null){
			// Removing before adding keeps one registration when the view is attached again.
			ExternalStorageManager.getInstance().removeExternalStorageStateListener(sdCardStateListener);
			ExternalStorageManager.getInstance().addExternalStorageStateListener(sdCardStateListener);
		}
		if(cyclePath != null && downloads.containsKey(this.cyclePath) && !cyclePath.isSaveLater()){
			DownloadState state = downloads.get(this.cyclePath);
			// Restores the percentage of a download begun before this view was attached: 50 of 200
			// gives 25.
			progress = (int)(((float)state.getProgress()/(float)state.getTotal())*100);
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
		// Reacts only after the storage listener has reported storage present, which sets active;
		// setCyclePath(null) clears it.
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
		// Stored after setState is called; the DELETING text does not show the percentage.
		this.progress = (int)(((float)progress/(float)total)*100);
	}

	@Override
	public void onStarted()
	{
		
	}

	public void setCyclePath(CycleCommonApp app, CyclePath cp)
	{
		this.app = app;
		this.cyclePath = cp;
		// A null path also unregisters the storage listener. The listener is registered at most
		// once.
		if(cp == null){
			active = false;
			MDVLogger.v("DownloadButton", "removing me as downloadlistener.");
			ExternalStorageManager.getInstance().removeExternalStorageStateListener(sdCardStateListener);
		}
		else{
			ExternalStorageManager.getInstance().removeExternalStorageStateListener(sdCardStateListener);
			ExternalStorageManager.getInstance().addExternalStorageStateListener(sdCardStateListener);
		}
	}
	
	ExternalStorageManager.ExternalStorageStateListener sdCardStateListener = new ExternalStorageManager.ExternalStorageStateListener(){

		@Override
		public void onExternalStorageStatePresent(boolean isPresent){
			if(isPresent){
				post(new Runnable(){
					@Override
					public void run(){
						DownloadButton.this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						initState();
					}
				});
				MDVLogger.v("DownloadButton", "adding me as downloadlistener.");
				// Set at once, while the view update above runs later on the UI thread.
				active = true;
			}
			else{
				post(new Runnable(){
					@Override
					public void run(){
						DownloadButton.this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error_notify, 0, 0, 0);
						initState();
						// initState posts its own state first, so this ERROR runs after it and is
						// the state left; its runnable sets the error icon again after the earlier
						// one cleared it.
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
				// Cleared on every change so only ERROR carries the error icon; ERROR keeps
				// whatever text was shown before.
				DownloadButton.this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				if(state == DownloadButton.STATE_SAVE){
					progress = 0;
					DownloadButton.this.setEnabled(true);
					DownloadButton.this.setText(R.string.save);				
				}
				else if(state == DownloadButton.STATE_SAVING){
					DownloadButton.this.setEnabled(false);
					// Save label followed by the percentage, for example "Save (25%)" when the
					// save label reads "Save".
					DownloadButton.this.setText(DownloadButton.this.getContext().getString(R.string.save)+" ("+DownloadButton.this.progress+"%)");
				}
				else if(state == DownloadButton.STATE_DELETE){
					progress = 0;
					DownloadButton.this.setEnabled(true);
					DownloadButton.this.setText(R.string.delete);
				}
				else if(state == DownloadButton.STATE_DELETING){
					DownloadButton.this.setEnabled(false);
					DownloadButton.this.setText(R.string.deleting);
					Toast.makeText(DownloadButton.this.getContext(), R.string.deleting, Toast.LENGTH_LONG).show();
				}
				else if(state == STATE_ERROR){
					DownloadButton.this.setEnabled(true);
					DownloadButton.this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error_notify, 0, 0, 0);
				}
				else if(state == STATE_SAVE_LATER){
					DownloadButton.this.setEnabled(false);
					DownloadButton.this.setText(R.string.save_later_enabled);
				}
			}
		});
	}

	public boolean isSeparateDownload()
	{
		return isSeparateDownload;
	}

	public void setSeparateDownload(boolean isSeparateDownload)
	{
		this.isSeparateDownload = isSeparateDownload;
	}
}
