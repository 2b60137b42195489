/*
 * Renders one saved cycle path as a list row: title, length, climb, description, estimated storage
 * size, tile-download toggles and, while a download is active, a progress view with pause and
 * cancel buttons. A constructor inflates a layout, and init looks up each child by resource name,
 * so a layout may omit any of them and the matching field stays null. Callers then supply an
 * ImageLoader, a CyclePath through setCyclePath, which redraws at once, and optionally a
 * DownloadState through setDownloadState, which redraws only after a size estimate finishes. Taps
 * on the tile toggles, pause and cancel are forwarded to listeners set from outside, with this row
 * as the view argument.
 */
package com.ixvatro.bayernnetz.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.bayernnetz.R;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.CyclePathDownloadProgressView;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;
import com.ixvatro.efa.http.elevation.ElevationData;

public class SavedCyclePathView extends FrameLayout {
	private Button cancelButton;
	private ImageView checkbox;
	private CyclePath cyclePath;

	private TextView cyclePathDescriptionView;
	/**
	 * Text colors read from the layout in init, kept so the normal branch of refreshView can
	 * restore them after the download styling has turned the labels white.
	 */
	private int cyclePathDescriptionViewDefaultColor;
	private TextView cyclePathHeightView;
	private int cyclePathHeightViewDefaultColor;
	private ImageView cyclePathIconView;
	private TextView cyclePathLengthView;
	private int cyclePathLengthViewDefaultColor;
	private TextView cyclePathTitleView;
	private int cyclePathTitleViewDefaultColor;
	/**
	 * Latest download progress for this path; null means no download, and refreshView then shows
	 * the normal row layout.
	 */
	private DownloadState downloadState;
	/**
	 * When true, refreshView shows the checkbox and the tile-toggle handlers ignore taps; changed
	 * only through setEditModeEnabled.
	 */
	private boolean editModeEnabled;
	private ElevationData elevData;
	private ImageLoader imageLoader;

	/**
	 * Selection shown by the checkbox image, kept so refreshView can draw the same image again on
	 * a later redraw.
	 */
	private boolean isChecked;
	private ImageButton mapTilesDownloadButton;
	/**
	 * Outside listeners for the four actions; each is called with this row rather than the tapped
	 * child, and a null listener makes the tap do nothing.
	 */
	private View.OnClickListener mapTilesDownloadOnClickListener;
	private TextView mapTilesLabel;
	private Button pauseButton;
	private View.OnClickListener pauseButtonOnClickListener;
	private CyclePathDownloadProgressView progressView;
	private ImageButton satTilesDownloadButton;
	private View.OnClickListener satTilesDownloadOnClickListener;
	private TextView satTilesLabel;
	private TextView sizeOnSDCardView;
	private int sizeOnSDCardViewDefaultColor;
	/**
	 * Background for the normal layout; the download branch of refreshView replaces it with a
	 * resource color, and the else branch puts this one back.
	 */
	private final int viewBackgroundDefaultColor;

	private View.OnClickListener cancelButtonOnClickListener;

	/**
	 * Every constructor clears the listeners and inflates the default layout, except the
	 * context-and-layout form, which lets a caller choose a layout whose children are then bound
	 * by name in the same way.
	 */
	public SavedCyclePathView(Context context) {
		super(context);
		viewBackgroundDefaultColor = Color.WHITE;
		editModeEnabled = false;
		mapTilesDownloadOnClickListener = null;
		satTilesDownloadOnClickListener = null;
		pauseButtonOnClickListener = null;
		cancelButtonOnClickListener = null;
		init(R.layout.savedcyclepathview);
	}

	public SavedCyclePathView(Context context, int layoutID) {
		super(context);
		viewBackgroundDefaultColor = Color.WHITE;
		editModeEnabled = false;
		mapTilesDownloadOnClickListener = null;
		satTilesDownloadOnClickListener = null;
		pauseButtonOnClickListener = null;
		cancelButtonOnClickListener = null;
		init(layoutID);
	}

	public SavedCyclePathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewBackgroundDefaultColor = Color.WHITE;
		editModeEnabled = false;
		mapTilesDownloadOnClickListener = null;
		satTilesDownloadOnClickListener = null;
		pauseButtonOnClickListener = null;
		cancelButtonOnClickListener = null;
		init(R.layout.savedcyclepathview);
	}

	public SavedCyclePathView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		viewBackgroundDefaultColor = Color.WHITE;
		editModeEnabled = false;
		mapTilesDownloadOnClickListener = null;
		satTilesDownloadOnClickListener = null;
		pauseButtonOnClickListener = null;
		cancelButtonOnClickListener = null;
		init(R.layout.savedcyclepathview);
	}

	/**
	 * Asks CyclePathTileDownloader for a size estimate with the "map" tile configuration and
	 * redraws the row only when the estimate finishes. Nothing happens while no path is set, so a
	 * download state given before setCyclePath is not drawn until setCyclePath runs.
	 */
	protected void estimateSize() {
		if (this.cyclePath != null) {
			CyclePathTileDownloader.estimateSizeInMB(new IGenericProgressListener() {
				public void onFinished(boolean successful, String error) {
					refreshView();
				}

				public void onProgress(long progress, long total) {
					// The stored size is updated through post, on the view's thread, rather than
					// directly inside the progress callback.
					SavedCyclePathView.this.post(new Runnable() {
						public void run() {
							long myProgress = 0L;
							// Only tile sets already stored locally count toward the size, so a
							// path with neither set stored ends at zero.
							boolean mapDownloaded = CyclePath.areTilesDownloadedFor("map", cyclePath.getLocallyStored());
							boolean satDownloaded = CyclePath.areTilesDownloadedFor("sat", cyclePath.getLocallyStored());
							// With progress 10: tiles is 10*1048576/8192 = 1280; a stored map set
							// adds 10, and a stored satellite set adds 16384*1280/1048576 = 20.
							// With both sets stored, myProgress is 30, and 30*1048576 bytes are
							// saved.
							long tiles = progress * 1024L * 1024L / 8192L;
							if (mapDownloaded) {
								myProgress += progress;
							}
							if (satDownloaded) {
								// lets assume one tile is about 16k
								myProgress = myProgress + 16384L * tiles / 1048576L;
							}
							// Stored in bytes; refreshView divides it back into whole megabytes
							// for display.
							cyclePath.setSizeOnSDCard(myProgress * 1024L * 1024L);
						}
					});
				}

				public void onStarted() {
				}
			}, this.cyclePath, CycleCommonApp.getMapConfig("map"));
		}
	}

	public CyclePath getCyclePath() {
		return this.cyclePath;
	}

	public void init(int layoutID) {
		// Clearing first lets init run again with another layout without stacking a second row
		// inside this one.
		removeAllViews();
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID, null);
		addView(view);
		// getIdentifier returns 0 when no id of that name exists, so each lookup is guarded and
		// the field stays null; refreshView null-checks most fields for the same reason.
		int resID = getResources().getIdentifier("checkbox", "id", getContext().getPackageName());
		if (resID > 0) {
			this.checkbox = (ImageView) findViewById(resID);
		}
		resID = getResources().getIdentifier("cycle_path_icon", "id", getContext().getPackageName());
		if (resID > 0) {
			this.cyclePathIconView = (ImageView) findViewById(resID);
		}
		resID = getResources().getIdentifier("cycle_path_title", "id", getContext().getPackageName());
		if (resID > 0) {
			this.cyclePathTitleView = (TextView) findViewById(resID);
			// Unlike the size, height and description lookups, the title and length lookups read
			// their color at once, so those views must be in the inflated layout whenever their
			// ids exist.
			this.cyclePathTitleViewDefaultColor = this.cyclePathTitleView.getTextColors().getDefaultColor();
		}
		resID = getResources().getIdentifier("cycle_path_size_on_sdcard", "id", getContext().getPackageName());
		if (resID > 0) {
			this.sizeOnSDCardView = (TextView) findViewById(resID);
			if (this.sizeOnSDCardView != null) {
				this.sizeOnSDCardViewDefaultColor = this.sizeOnSDCardView.getTextColors().getDefaultColor();
			}
		}
		resID = getResources().getIdentifier("cycle_path_length", "id", getContext().getPackageName());
		if (resID > 0) {
			this.cyclePathLengthView = (TextView) findViewById(resID);
			this.cyclePathLengthViewDefaultColor = this.cyclePathLengthView.getTextColors().getDefaultColor();
		}
		resID = getResources().getIdentifier("cycle_path_height", "id", getContext().getPackageName());
		if (resID > 0) {
			this.cyclePathHeightView = (TextView) findViewById(resID);
			if (this.cyclePathHeightView != null) {
				this.cyclePathHeightViewDefaultColor = this.cyclePathHeightView.getTextColors().getDefaultColor();
			}
		}
		resID = getResources().getIdentifier("cycle_path_description", "id", getContext().getPackageName());
		if (resID > 0) {
			this.cyclePathDescriptionView = (TextView) findViewById(resID);
			if (this.cyclePathDescriptionView != null) {
				this.cyclePathDescriptionViewDefaultColor = this.cyclePathDescriptionView.getTextColors().getDefaultColor();
			}
		}
		// The button and its label share one handler, so tapping either requests the map tiles.
		// The request is forwarded only when the map set is not yet stored and edit mode is off.
		// cyclePath is read here without a check, so a path must be set before the row can be
		// tapped.
		View.OnClickListener mapTilesClicked = new View.OnClickListener() {
			public void onClick(View v) {
				if ((!SavedCyclePathView.this.cyclePath.areTilesDownloadedFor("map"))
						&& (SavedCyclePathView.this.mapTilesDownloadOnClickListener != null) && !editModeEnabled) {
					SavedCyclePathView.this.mapTilesDownloadOnClickListener.onClick(SavedCyclePathView.this);
				}
			}
		};
		resID = getResources().getIdentifier("map_tiles_downloadbutton", "id", getContext().getPackageName());
		if (resID > 0) {
			this.mapTilesDownloadButton = ((ImageButton) findViewById(resID));
			this.mapTilesDownloadButton.setOnClickListener(mapTilesClicked);
		}
		resID = getResources().getIdentifier("map_tiles_label", "id", getContext().getPackageName());
		if (resID > 0) {
			this.mapTilesLabel = ((TextView) findViewById(resID));
			this.mapTilesLabel.setOnClickListener(mapTilesClicked);
		}
		// Same rules as the map handler, applied to the "sat" tile set.
		View.OnClickListener satTilesClicked = new View.OnClickListener() {
			public void onClick(View v) {
				if ((!SavedCyclePathView.this.cyclePath.areTilesDownloadedFor("sat"))
						&& (SavedCyclePathView.this.satTilesDownloadOnClickListener != null) && !editModeEnabled) {
					SavedCyclePathView.this.satTilesDownloadOnClickListener.onClick(SavedCyclePathView.this);
				}
			}
		};
		resID = getResources().getIdentifier("sat_tiles_downloadbutton", "id", getContext().getPackageName());
		if (resID > 0) {
			this.satTilesDownloadButton = ((ImageButton) findViewById(resID));
			this.satTilesDownloadButton.setOnClickListener(satTilesClicked);
		}
		resID = getResources().getIdentifier("sat_tiles_label", "id", getContext().getPackageName());
		if (resID > 0) {
			this.satTilesLabel = ((TextView) findViewById(resID));
			this.satTilesLabel.setOnClickListener(satTilesClicked);
		}
		// The progress, cancel and pause views are all required by the download branch of
		// refreshView; if any one is absent, the row always shows its normal layout.
		resID = getResources().getIdentifier("download_list_item_progress_textview", "id",
				getContext().getPackageName());
		if (resID > 0) {
			this.progressView = ((CyclePathDownloadProgressView) findViewById(resID));
		}
		resID = getResources().getIdentifier("download_list_item_cancel_button", "id", getContext().getPackageName());
		if (resID > 0) {
			this.cancelButton = ((Button) findViewById(resID));
			// Cancel and pause forward every tap, whatever the edit mode or tile state.
			this.cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (SavedCyclePathView.this.cancelButtonOnClickListener != null) {
						SavedCyclePathView.this.cancelButtonOnClickListener.onClick(SavedCyclePathView.this);
					}
				}
			});
		}
		resID = getResources().getIdentifier("download_list_item_pause_button", "id", getContext().getPackageName());
		if (resID > 0) {
			this.pauseButton = ((Button) findViewById(resID));
			this.pauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (SavedCyclePathView.this.pauseButtonOnClickListener != null) {
						SavedCyclePathView.this.pauseButtonOnClickListener.onClick(SavedCyclePathView.this);
					}
				}
			});
		}
	}

	/**
	 * Redraws each present child from cyclePath, downloadState, editModeEnabled and isChecked, and
	 * does nothing while cyclePath is null. It runs from setCyclePath and when the size estimate
	 * finishes.
	 */
	private void refreshView() {
		if (this.cyclePath != null) {

			if (this.checkbox != null) {
				// The checkbox is shown only in edit mode, but its image follows isChecked either
				// way.
				if (this.editModeEnabled) {
					this.checkbox.setVisibility(VISIBLE);
				} else {
					this.checkbox.setVisibility(GONE);
				}
				if (this.isChecked) {
					this.checkbox.setImageResource(R.drawable.check_box_on);
				} else {
					this.checkbox.setImageResource(R.drawable.check_box_off);
				}
			}

			if (this.cyclePathIconView != null) {
				this.cyclePathIconView.setVisibility(VISIBLE);
				// Only official paths get a thumbnail: their own thumb URI, or else a path built
				// from the official ID. An empty result leaves the icon as it was. imageLoader is
				// called without a check, so it must be set by then.
				if (this.cyclePath.isOfficialCyclePath()) {
					String thumbUri = this.cyclePath.getThumbUri();
					if (thumbUri == null) {
						thumbUri = Image.thumbnailPath(this.cyclePath.getOfficialID());
					}
					if ((thumbUri != null) && (thumbUri.length() > 0)) {
						this.imageLoader.displayImage(thumbUri, this.cyclePathIconView, R.drawable.cycle_path_icon_dummy);
					}
				}
			}
			if (this.cyclePathTitleView != null) {
				this.cyclePathTitleView.setVisibility(VISIBLE);
				this.cyclePathTitleView.setText(this.cyclePath.getTitle());
			}
			if (this.sizeOnSDCardView != null) {
				this.sizeOnSDCardView.setVisibility(VISIBLE);
				// Whole megabytes, rounded down: 31457280 bytes shows as 30 MB, while anything
				// under 1048576 bytes gives 0 and is shown as "<1 MB".
				long size = (this.cyclePath.getSizeOnSDCard() / (1024L * 1024L));
				String label = getContext().getString(R.string.cycle_path_estimated_size_label);
				String text = label + " " + size + " MB";
				if (size == 0L) {
					text = label + " <1 MB";
				}
				this.sizeOnSDCardView.setText(text);
			}

			if (this.cyclePathLengthView != null) {
				this.cyclePathLengthView.setVisibility(VISIBLE);
				this.cyclePathLengthView.setText(getContext().getString(R.string.length) + ": "
						+ this.cyclePath.getLength());
			}
			// Climb is shown rounded, for example 412.6 upward meters as "413 hm". With no
			// elevation data or no climb, the view becomes INVISIBLE and keeps its space, whereas
			// an empty description below is set GONE.
			if ((this.cyclePathHeightView != null) && (this.cyclePath.getElevationData() != null)) {
				this.cyclePathHeightView.setVisibility(VISIBLE);
				if (this.cyclePath.getElevationData().getTotalUpwardMeters() > 0.0D) {
					this.cyclePathHeightView.setText(getContext().getString(R.string.elevation) + ": "
							+ Math.round(this.cyclePath.getElevationData().getTotalUpwardMeters()) + " hm");
				} else {
					this.cyclePathHeightView.setVisibility(INVISIBLE);
				}
			} else if (this.cyclePathHeightView != null) {
				this.cyclePathHeightView.setVisibility(INVISIBLE);
			}
			if ((this.cyclePathDescriptionView != null) && (this.cyclePath.getDescription() != null)
					&& (this.cyclePath.getDescription().length() > 0)) {
				this.cyclePathDescriptionView.setVisibility(VISIBLE);
				this.cyclePathDescriptionView.setText(TextHelper.stripHTML(this.cyclePath.getDescription()));
			} else if (this.cyclePathDescriptionView != null) {
				this.cyclePathDescriptionView.setVisibility(GONE);
			}

			// A stored tile set gets the downloaded image and an opaque black label; a missing one
			// gets the other image and a grey label.
			if (this.mapTilesDownloadButton != null) {
				if (this.cyclePath.areTilesDownloadedFor("map")) {
					this.mapTilesDownloadButton.setImageResource(R.drawable.map_tiles_downloaded);
					if (this.mapTilesLabel != null) {
						this.mapTilesLabel.setTextColor(Color.parseColor("#FF000000"));
					}
				} else {
					this.mapTilesDownloadButton.setImageResource(R.drawable.map_tiles_not_downloaded);
					if (this.mapTilesLabel != null) {
						this.mapTilesLabel.setTextColor(Color.parseColor("#FF999999"));
					}
				}
				this.mapTilesDownloadButton.setVisibility(VISIBLE);
			}
			if (this.satTilesDownloadButton != null) {
				if (this.cyclePath.areTilesDownloadedFor("sat")) {
					this.satTilesDownloadButton.setImageResource(R.drawable.sat_tiles_downloaded);
					if (this.satTilesLabel != null) {
						this.satTilesLabel.setTextColor(Color.parseColor("#FF000000"));
					}
				} else {
					this.satTilesDownloadButton.setImageResource(R.drawable.sat_tiles_not_downloaded);
					if (this.satTilesLabel != null) {
						this.satTilesLabel.setTextColor(Color.parseColor("#FF999999"));
					}
				}
				this.satTilesDownloadButton.setVisibility(VISIBLE);
			}

			// The download layout is used only when the state is neither enqueued nor cancelled
			// and the progress, cancel and pause views all exist. Every other case, including a
			// null state, falls to the normal layout in the else branch.
			if ((this.downloadState != null) && (this.cancelButton != null) && (this.pauseButton != null)
					&& (this.progressView != null) && (this.downloadState.getState() != DownloadState.STATE_ENQUEUED)
					&& (this.downloadState.getState() != DownloadState.STATE_CANCELLED)) {
				MDVLogger.v("SavedCyclePathView",
						"Updating views for state: " + this.downloadState.getState() + " progress: "
								+ this.downloadState.getProgress() + " total: "
								+ this.downloadState.getTotal());
				// The icon, tile toggles and their labels give way to the progress view and the
				// two buttons, and the text turns white over the download background. This branch
				// expects the icon and both tile buttons to be present as well.
				this.cyclePathIconView.setVisibility(INVISIBLE);
				setBackgroundColor(getContext().getResources().getColor(R.color.downloadListEntryBackgroundColor));

				this.cyclePathTitleView.setTextColor(Color.WHITE);
				if (this.cyclePathDescriptionView != null) {
					this.cyclePathDescriptionView.setTextColor(Color.WHITE);
				}
				if (this.sizeOnSDCardView != null) {
					this.sizeOnSDCardView.setTextColor(Color.WHITE);
				}
				if (this.cyclePathHeightView != null) {
					this.cyclePathHeightView.setTextColor(Color.WHITE);
				}
				if (this.cyclePathLengthView != null) {
					this.cyclePathLengthView.setTextColor(Color.WHITE);
				}
				this.cancelButton.setVisibility(VISIBLE);
				this.pauseButton.setVisibility(VISIBLE);
				this.mapTilesDownloadButton.setVisibility(GONE);
				if (this.mapTilesLabel != null) {
					this.mapTilesLabel.setVisibility(GONE);
				}
				this.satTilesDownloadButton.setVisibility(GONE);
				if (this.satTilesLabel != null) {
					this.satTilesLabel.setVisibility(GONE);
				}
				this.progressView.setVisibility(VISIBLE);
				this.progressView.setProgress(this.downloadState.getProgress(), this.downloadState.getTotal());
				this.cancelButton.setText(R.string.cancel);
				this.pauseButton.setText(R.string.pause);
				MDVLogger.d("SavedCyclePathView", "setting progress: " + this.downloadState.progressPercent()
						+ " id: " + this.cyclePath.getId() + " progress: " + this.downloadState.getProgress()
						+ " total: " + this.downloadState.getTotal());

				MDVLogger.v("SavedCyclePathView", "id + " + this.cyclePath.getId() + "will render error message: " + (downloadState.getErrorCounter() > 0) 
						+" state: "+(downloadState.getState() == DownloadState.STATE_ERROR));
				MDVLogger.v("SavedCyclePathView", "download state: "+downloadState);
				// An error state or any counted error replaces the description with the error
				// text. A DOWNLOADING state further down then overwrites it with the loading text.
				if (((downloadState.getState() == DownloadState.STATE_ERROR)
						|| (downloadState.getErrorCounter() > 0)) && (this.cyclePathDescriptionView != null)) {
					this.cyclePathDescriptionView.setText(R.string.cycle_path_download_error);
					this.cyclePathDescriptionView.setVisibility(VISIBLE);
				}
				if (this.downloadState.getState() == DownloadState.STATE_CANCELLED) {
					this.pauseButton.setEnabled(false);
					this.cancelButton.setEnabled(false);
					this.cancelButton.setText(R.string.please_wait);
					this.progressView.stopAnimation();
				}
				// A paused download keeps the progress view visible but stops its animation; only
				// DOWNLOADING starts it.
				if (this.downloadState.getState() == DownloadState.STATE_PAUSE) {
					this.progressView.stopAnimation();
				}
				if (this.downloadState.getState() == DownloadState.STATE_DOWNLOADING) {
					if (this.cyclePathDescriptionView != null) {
						// setLines fixes the description at one line tall while the loading text
						// is shown.
						this.cyclePathDescriptionView.setLines(1);
						this.cyclePathDescriptionView.setText(R.string.cycle_path_loading);
						this.cyclePathDescriptionView.setVisibility(VISIBLE);
					}
					progressView.startAnimation();
				}
			} else {
				// Normal layout: undoes what the download branch changed. It restores the
				// background, the tile toggles and their labels, and the text colors captured in
				// init, and it hides the progress view and both buttons.
				setBackgroundColor(viewBackgroundDefaultColor);
				if (this.mapTilesDownloadButton != null) {
					this.mapTilesDownloadButton.setVisibility(VISIBLE);
				}
				if (this.satTilesDownloadButton != null) {
					this.satTilesDownloadButton.setVisibility(VISIBLE);
				}
				if (this.mapTilesLabel != null) {
					this.mapTilesLabel.setVisibility(VISIBLE);
				}
				if (this.satTilesLabel != null) {
					this.satTilesLabel.setVisibility(VISIBLE);
				}
				if (this.progressView != null) {
					this.progressView.stopAnimation();
					this.progressView.setVisibility(GONE);
				}
				if (this.cancelButton != null) {
					this.cancelButton.setVisibility(GONE);
				}
				if (this.pauseButton != null) {
					this.pauseButton.setVisibility(GONE);
				}
				if (this.cyclePathTitleView != null) {
					this.cyclePathTitleView.setTextColor(this.cyclePathTitleViewDefaultColor);
				}
				if (this.cyclePathDescriptionView != null) {
					this.cyclePathDescriptionView.setTextColor(this.cyclePathDescriptionViewDefaultColor);
				}
				if (this.sizeOnSDCardView != null) {
					this.sizeOnSDCardView.setTextColor(this.sizeOnSDCardViewDefaultColor);
				}
				if (this.cyclePathHeightView != null) {
					this.cyclePathHeightView.setTextColor(this.cyclePathHeightViewDefaultColor);
				}
				if (this.cyclePathLengthView != null) {
					this.cyclePathLengthView.setTextColor(this.cyclePathLengthViewDefaultColor);
				}
			}
		}
	}

	public void setCancelButtonOnClickListener(View.OnClickListener onClickListener) {
		this.cancelButtonOnClickListener = onClickListener;
	}

	/**
	 * Replaces the path and redraws at once; unlike setDownloadState, it does not start a size
	 * estimate.
	 */
	public void setCyclePath(CyclePath cp) {
		this.cyclePath = cp;
		refreshView();
	}

	/**
	 * Does not redraw directly: the row is redrawn when estimateSize finishes, and not at all
	 * while no path is set.
	 */
	public void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
		estimateSize();
	}

	/**
	 * The tile handlers see the new value at once, but the checkbox visibility changes only on the
	 * next refreshView, for example after setCyclePath.
	 */
	public void setEditModeEnabled(boolean enabled) {
		// edit mode is left unchanged while the download is still running
		if (downloadState == null || downloadState.getState() != DownloadState.STATE_DOWNLOADING) {
			this.editModeEnabled = enabled;
		}
	}

	/**
	 * Must be set before an official path with a thumbnail is drawn, since refreshView calls it
	 * without a check.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	/**
	 * Updates the checkbox image at once without a full redraw; its visibility still follows edit
	 * mode.
	 */
	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
		if (this.checkbox != null) {
			if (isChecked) {
				this.checkbox.setImageResource(R.drawable.check_box_on);
			} else {
				this.checkbox.setImageResource(R.drawable.check_box_off);
			}
		}
	}

	/**
	 * Called with this row only for taps that pass the map handler's checks in init: tiles not yet
	 * stored and edit mode off.
	 */
	public void setMapTilesDownloadOnClickListener(View.OnClickListener onClickListener) {
		this.mapTilesDownloadOnClickListener = onClickListener;
	}

	public void setPauseButtonOnClickListener(View.OnClickListener onClickListener) {
		this.pauseButtonOnClickListener = onClickListener;
	}

	public void setSatelliteTilesDownloadOnClickListener(View.OnClickListener onClickListener) {
		this.satTilesDownloadOnClickListener = onClickListener;
	}
}
