/*
 * Shows a dialog with a region's name, size, hint, overview image and download and cancel buttons,
 * then tracks download and installation progress reported by region-manager callbacks. init finds
 * each view by its resource name, so a layout that lacks a view leaves that field null. setRegion
 * fills the views, setDownloadButtonListener wires the download action, and setUi must be called
 * before progress arrives, because every acting callback posts its UI work to that Activity's
 * thread and is skipped while it is null. Installation locks the dialog and hides the buttons.
 * When installation finishes the dialog is closed through cancel, and an error restores the hint
 * and the buttons.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.offline.OfflineMapRegionManager;
import com.ixvatro.cycleCommon.offline.OfflineMapRegions;

public class OfflineMapRegionDownloadDialog extends Dialog implements OfflineMapRegionManager.OfflineMapRegionDownloadListener {

	private OfflineMapRegions.Region region;
	private View.OnClickListener downloadButtonListener;
	private TextView titleTextView;
	private TextView sizeTextView;
	private TextView hintTextView;
	private TextView progressTextView;
	private Button downloadButton;
	private Button cancelButton;
	private Activity ui;
	private ImageView overviewImageView;
	/**
	 * Kept so that refreshView can apply the image again after setRegion runs.
	 */
	private Bitmap overviewImage;
	
	public OfflineMapRegionDownloadDialog(Context context) {
		super(context, R.style.Dialog);
		init();
		
		// Runs after init has set the content: the window takes the full width, and its height
		// fits the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	}

	public OfflineMapRegions.Region getRegion() {
		return region;
	}

	/**
	 * Used when installation starts, so neither button can be pressed during the install.
	 */
	private void hideButtons() {
		if(downloadButton!=null) downloadButton.setVisibility(View.GONE);
		if(cancelButton!=null) cancelButton.setVisibility(View.GONE);
		
		View contentLayout = findViewById(R.id.offlinemap_contentlayout);
		if(contentLayout!=null) { 
			final float scale = getContext().getResources().getDisplayMetrics().density;
			// Converts 40 dp to pixels, rounding to nearest; at density 2.0 this is 40*2+0.5 =
			// 80.5, which truncates to 80 px.
			contentLayout.setPadding(0, 0, 0, (int) (40 * scale + 0.5f));
		}
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.offlinemap_dialog, null);
		
		setContentView(v);
		
		int resID;
		
		// getIdentifier returns 0 when the name is not found, so the >0 check leaves the field
		// null instead of looking up id 0.
		resID = getContext().getResources().getIdentifier("offlinemap_titletext", "id", getContext().getPackageName());
		if(resID>0) titleTextView = (TextView)findViewById(resID);
		
		resID = getContext().getResources().getIdentifier("offlinemap_sizetext", "id", getContext().getPackageName());
		if(resID>0) sizeTextView = (TextView)findViewById(resID);

		resID = getContext().getResources().getIdentifier("offlinemap_hinttext", "id", getContext().getPackageName());
		if(resID>0) hintTextView = (TextView)findViewById(resID);

		resID = getContext().getResources().getIdentifier("offlinemap_progresstext", "id", getContext().getPackageName());
		if(resID>0) progressTextView = (TextView)findViewById(resID);
		
		resID = getContext().getResources().getIdentifier("offlinemap_overviewimage", "id", getContext().getPackageName());
		if(resID>0) overviewImageView = (ImageView)findViewById(resID);
		
		resID = getContext().getResources().getIdentifier("offlinemap_downloadbutton", "id", getContext().getPackageName());
		if(resID>0) {
			downloadButton = (Button)findViewById(resID);
			// During construction downloadButtonListener is still null, so this branch does not
			// fire here; the listener is attached later by setDownloadButtonListener.
			if(downloadButtonListener!=null) downloadButton.setOnClickListener(downloadButtonListener);
		}
		
		resID = getContext().getResources().getIdentifier("offlinemap_cancelbutton", "id", getContext().getPackageName());
		if(resID>0) {
			cancelButton = (Button)findViewById(resID);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cancel();
				}
			});
		}
		
		
	}

	@Override
	public void onDeletionStarted() {
		
	}

	@Override
	public void onDeletionProgress(int progressInPercent) {
		
	}

	@Override
	public void onDeletionFinished() {
		
	}

	@Override
	public void onDownloadStarted() {
		// Hides the hint and the download button so a download cannot be started twice; the cancel
		// button stays visible during the download.
		if(ui!=null) ui.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hintTextView.setVisibility(View.GONE);
				progressTextView.setVisibility(View.VISIBLE);
				if(downloadButton!=null) downloadButton.setVisibility(View.GONE);
			}
		});
		
	}

	@Override
	public void onDownloadProgress(final int progressInPercent) {
		if(ui!=null) ui.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(progressTextView!=null) {
					progressTextView.setVisibility(View.VISIBLE);
					String text = getContext().getResources().getString(R.string.offline_map_downloadprogress);
					// The string resource carries a $percentage$ token; for progress 42, the text
					// "42" replaces it.
					text = text.replace("$percentage$", String.valueOf(progressInPercent));
					progressTextView.setText(text);
				}
			}
		});
		
	}

	@Override
	public void onDownloadFinished() {
		
	}

	@Override
	public void onInstallationStarted() {
		if(ui!=null) ui.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hintTextView.setVisibility(View.GONE);
				progressTextView.setVisibility(View.VISIBLE);
				// From here on, back presses and outside taps no longer close the dialog, and both
				// buttons are removed, so it stays open until installation ends or an error
				// arrives.
				setCancelable(false);
				hideButtons();
			}
		});
	}

	@Override
	public void onInstallationProgress(final int progressInPercent) {
		if(ui!=null) ui.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(progressTextView!=null) {
					progressTextView.setVisibility(View.VISIBLE);
					String text = getContext().getResources().getString(R.string.offline_map_installprogress);
					text = text.replace("$percentage$", String.valueOf(progressInPercent));
					progressTextView.setText(text);
				}
			}
		});
		
	}

	@Override
	public void onInstallationFinished() {
		if(ui!=null) ui.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Restores the cancelable state switched off when installation started, then
				// closes the dialog through cancel so that any cancel listener runs.
				setCancelable(true);
				cancel();
			}
		});
		
	}

	@Override
	public void onError(final int errorCode) {
		if(ui!=null) ui.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Returns the dialog to its state before the download: the progress text is
				// cleared and hidden, the hint comes back, and showButtons restores the buttons
				// and the padding.
				progressTextView.setText("");
				progressTextView.setVisibility(View.GONE);
				hintTextView.setVisibility(View.VISIBLE);
				showButtons();
				
				// Codes 1, 2 and 3 each show their own long toast; 0 and any other code show none.
				if(errorCode!=0) {
					if(errorCode==1) {
						Toast.makeText(getContext(), R.string.error_offlinemap_http, Toast.LENGTH_LONG).show();
					} else if(errorCode==2) {
						Toast.makeText(getContext(), R.string.sdcard_notmounted, Toast.LENGTH_LONG).show();
					} else if(errorCode==3) {
						Toast.makeText(getContext(), R.string.error_offlinemap_extracting, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	private void refreshView() {
		
		// With no region set, the views are left unchanged.
		if(region!=null) {
			if(titleTextView!=null) {
				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(region.getName());
			}
			if(sizeTextView!=null) {
				sizeTextView.setVisibility(View.VISIBLE);
				sizeTextView.setText(region.getSize());
			}
			if(hintTextView!=null) {
				hintTextView.setVisibility(View.VISIBLE);
				hintTextView.setText(R.string.offline_map_downloadhint);
			}
			
			if(progressTextView!=null) {
				progressTextView.setVisibility(View.GONE);
			}
			
			if(overviewImageView!=null) {
				overviewImageView.setVisibility(View.VISIBLE);
				
				if(overviewImage!=null) {
					overviewImageView.setImageBitmap(overviewImage);
				}
			}
			
			if(downloadButton!=null) {
				downloadButton.setVisibility(View.VISIBLE);
			}
			if(cancelButton!=null) {
				cancelButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setDownloadButtonListener(View.OnClickListener downloadButtonListener) {
		this.downloadButtonListener = downloadButtonListener;
		
		if(this.downloadButtonListener!=null) { 
			downloadButton.setOnClickListener(downloadButtonListener);
		}
	}

	public void setOverviewImage(Bitmap image) {
		this.overviewImage = image;
		// The image is shown at once and kept for refreshView, so it does not matter whether this
		// runs before or after setRegion.
		if(overviewImage!=null) overviewImageView.setImageBitmap(overviewImage);
	}
	
	public void setRegion(OfflineMapRegions.Region region) {
		this.region = region;
		refreshView();
	}
	
	public void setUi(Activity ui) {
		this.ui = ui;
	}
	
	/**
	 * Also re-enables both buttons and removes the 40 dp bottom padding that hideButtons added.
	 */
	private void showButtons() {
		if(downloadButton!=null) {
			downloadButton.setVisibility(View.VISIBLE);
			downloadButton.setEnabled(true);
		}
		if(cancelButton!=null) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setEnabled(true);
		}
		
		View contentLayout = findViewById(R.id.offlinemap_contentlayout);
		if(contentLayout!=null) { 
			contentLayout.setPadding(0, 0, 0, 0);
		}
	}
	
}
