/*
 * Builds a list row for an imported GPX track. init inflates a layout and looks up each optional
 * child by resource name, so an id the layout lacks leaves its field null. setGPX stores the track
 * and calls refreshView. refreshView fills in the first track's label, length, climb and duration,
 * picks the tile-button images from the "mdvlocallystored" metadata value, and switches between a
 * download-progress look and the default look according to the DownloadState. Button and label
 * clicks go to listeners registered through the setters, and each listener receives this row as
 * its source.
 */
package com.ixvatro.cycleCommon.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.ui.CyclePathDownloadProgressView;
import com.ixvatro.efa.profile.ProfileManager;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class GPXImportedTrackView extends FrameLayout {

	/**
	 * Source of everything displayed. It is null until setGPX, and refreshView returns early while
	 * it is null or has no tracks.
	 */
	private GPX gpx;
	private  TextView gpxTrackLabel,gpxTrackLength,gpxTrackTotalUp,gpxTrackDescription, gpxTrackDuration;
	private ImageView checkbox,gpxTrackImage;
	private CyclePathDownloadProgressView progressView;
	private Button cancelButton,pauseButton;
	private ImageButton mapTilesDownloadButton,satTilesDownloadButton;
	
	/**
	 * Read from the inflated layout in init, before refreshView changes anything, so the default
	 * branch of refreshView can restore the texts after the download look has painted them white.
	 */
	private int gpxTrackLabelDefaultColor,
		gpxTrackLengthDefaultColor, 
			gpxTrackTotalUpDefaultColor,
			gpxTrackDescriptionDefaultColor,
			gpxTrackDurationDefaultColor;
	private TextView mapTilesLabel;
	private TextView satTilesLabel;
	private final int viewBackgroundDefaultColor = Color.WHITE;
	/**
	 * Drives only the checkbox image, while editModeEnabled shows the checkbox and suppresses the
	 * tile-download listeners.
	 */
	private boolean isChecked;
	private boolean editModeEnabled = false;
	
	private OnClickListener mapTilesDownloadOnClickListener = null;
	private OnClickListener satTilesDownloadOnClickListener = null;
	
	private OnClickListener pauseButtonOnClickListener = null;
	private OnClickListener cancelButtonOnClickListener = null;
	
	/**
	 * Null means no download, and refreshView treats ENQUEUED and CANCELLED the same way.
	 */
	private DownloadState downloadState;

	
	public GPXImportedTrackView(Context context) {
		super(context);
		init(R.layout.gpx_imported_view);
	}
	
	
	/**
	 * Lets a caller supply another layout, since init tolerates ids that the layout does not
	 * contain.
	 */
	public GPXImportedTrackView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}
	
	
	public GPXImportedTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.gpx_imported_view);
	}
	
	public GPXImportedTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.gpx_imported_view);
	}
	
	public GPX getGPX() {
		return gpx;
	}
		
	/**
	 * Removes existing children first, so calling init again with another layout replaces the
	 * content instead of stacking it. getIdentifier returns 0 for an unknown name, hence the
	 * resID>0 checks. findViewById can still return null when the id exists but this layout lacks
	 * it, which is why the text views are null-checked before their colours are read.
	 */
	public void init(int layoutID) {
		
		removeAllViews();
		
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// With a null root the inflated view comes back unattached, and addView then makes it the
		// only child.
		View v = li.inflate(layoutID, null);
		addView(v);

		int resID;
		
		resID = (int)getResources().getIdentifier("checkbox", "id", getContext().getPackageName());		
		if (resID>0) {
			checkbox = (ImageView)findViewById(resID);
		}
		
		resID = (int)getResources().getIdentifier("gpx_imported_icon", "id", getContext().getPackageName());		
		if (resID>0) {
			gpxTrackImage = (ImageView)findViewById(resID);
		}
		
		resID = (int)getResources().getIdentifier("gpxtrack_label", "id", getContext().getPackageName());		
		if (resID>0) {
			gpxTrackLabel = (TextView)findViewById(resID);
			if (gpxTrackLabel!=null) gpxTrackLabelDefaultColor = gpxTrackLabel.getTextColors().getDefaultColor();
		}
		resID = (int)getResources().getIdentifier("gpxtrack_length", "id", getContext().getPackageName());		
		if (resID>0) {
			gpxTrackLength  = (TextView)findViewById(resID);
			if (gpxTrackLength!=null) gpxTrackLengthDefaultColor = gpxTrackLength.getTextColors().getDefaultColor();	
		}
		resID = (int)getResources().getIdentifier("gpxtrack_totalup", "id", getContext().getPackageName());		
		if (resID>0) {
			gpxTrackTotalUp = (TextView)findViewById(resID);
			if (gpxTrackTotalUp!=null) gpxTrackTotalUpDefaultColor = gpxTrackTotalUp.getTextColors().getDefaultColor();
		}
		
		resID = (int)getResources().getIdentifier("gpxtrack_duration", "id", getContext().getPackageName());		
		if (resID>0) {
			gpxTrackDuration = (TextView)findViewById(resID);
			if (gpxTrackDuration!=null) gpxTrackDurationDefaultColor = gpxTrackDuration.getTextColors().getDefaultColor();
		}
			
		
		resID = (int)getResources().getIdentifier("gpxtrack_description", "id", getContext().getPackageName());		
		if (resID>0) {
			gpxTrackDescription = (TextView)findViewById(resID);
			if (gpxTrackDescription!=null) gpxTrackDescriptionDefaultColor = gpxTrackDescription.getTextColors().getDefaultColor();
		}
		
		// Shared by the map button and its label. locallyStored defaults to 1 unless the metadata
		// extensions carry "mdvlocallystored", whose string value is parsed as an int; a
		// non-numeric value makes parseInt throw. The listener fires only when CyclePath reports
		// that map tiles are not downloaded for that value, a listener is set, and edit mode is
		// off. Tapping a row whose tiles are already present therefore does nothing.
		OnClickListener mapTilesClicked= new OnClickListener() {
			
			public void onClick(View v) {

				int locallyStored = 1;
				if ( gpx.getMetaData().getExtensions()!=null &&
						gpx.getMetaData().getExtensions().containsKey("mdvlocallystored")){
					locallyStored = Integer.parseInt((String)gpx.getMetaData().getExtensions().get("mdvlocallystored")) ;				
				}
				
				if ((CyclePath.areTilesDownloadedFor("map", locallyStored)==false) && (mapTilesDownloadOnClickListener!=null) && (editModeEnabled==false)) {
					// Passes the whole row rather than the tapped child, so the receiver can call
					// getGPX on it.
					mapTilesDownloadOnClickListener.onClick(GPXImportedTrackView.this);
				}
			}

		};
		
		resID = (int)getResources().getIdentifier("map_tiles_downloadbutton","id",getContext().getPackageName());
		if (resID>0) {
			mapTilesDownloadButton  = (ImageButton)findViewById(resID);
			mapTilesDownloadButton.setOnClickListener( mapTilesClicked );
		}
		
		resID = (int)getResources().getIdentifier("map_tiles_label","id",getContext().getPackageName());
		if (resID>0) {
			mapTilesLabel  = (TextView)findViewById(resID);
			mapTilesLabel.setOnClickListener( mapTilesClicked );
		}
		
		// Same rules as the map handler, but it checks the "sat" tiles and calls the satellite
		// listener.
		OnClickListener satTilesClicked = new OnClickListener() {
			
			public void onClick(View v) {
				
				int locallyStored = 1;
				if ( gpx.getMetaData().getExtensions()!=null &&
						 gpx.getMetaData().getExtensions().containsKey("mdvlocallystored")){
						locallyStored = Integer.parseInt((String)gpx.getMetaData().getExtensions().get("mdvlocallystored")) ;				
				}
				
				if ((CyclePath.areTilesDownloadedFor("sat", locallyStored)==false) && (satTilesDownloadOnClickListener!=null) && (editModeEnabled==false)) {
					satTilesDownloadOnClickListener.onClick(GPXImportedTrackView.this);
				}
			}
			
		};
		resID = (int) getResources().getIdentifier("sat_tiles_downloadbutton",  "id",getContext().getPackageName());
		if (resID > 0) {
			satTilesDownloadButton  = (ImageButton) findViewById(resID);			
			satTilesDownloadButton.setOnClickListener(  satTilesClicked );
		}

		resID = (int)getResources().getIdentifier("sat_tiles_label","id",getContext().getPackageName());
		if (resID>0){
			satTilesLabel = (TextView)findViewById(resID);
			satTilesLabel.setOnClickListener( satTilesClicked );
		}
		
		resID = (int)getResources().getIdentifier("gpxtrack_progressview", "id", getContext().getPackageName());
		if (resID>0) {
			progressView  = (CyclePathDownloadProgressView)findViewById(resID);
		}
		
		resID = (int)getResources().getIdentifier("gpxtrack_cancel_button", "id", getContext().getPackageName());
		if (resID>0) {
			cancelButton  = (Button)findViewById(resID);
			
			// Forwards with this row as the source and, unlike the tile handlers, ignores edit
			// mode.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (cancelButtonOnClickListener!=null){

						cancelButtonOnClickListener.onClick(GPXImportedTrackView.this);
						
					}					
				}
			});
		}
		
		resID = (int)getResources().getIdentifier("gpxtrack_pause_button", "id", getContext().getPackageName());
		if (resID>0) {
			pauseButton  = (Button)findViewById(resID);
			
			pauseButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (pauseButtonOnClickListener!=null){
						pauseButtonOnClickListener.onClick(GPXImportedTrackView.this);
					}					
				}
			});
		}
	
	}
	
	public boolean isChecked() {
		return isChecked;
	}

	public boolean isEditModeEnabled() {
		return editModeEnabled;
	}
	
	/**
	 * Reads the "gpxtracks_opened" app preference as a ";"-separated list of integers and compares
	 * each entry with the hashCode of the GPX filename. For example, the value "12;-7" matches a
	 * file whose name hashes to -7. A non-numeric entry makes parseInt throw.
	 */
	private boolean isGPXTrackAlreadyOpened() {
		if (ProfileManager.getInstance().hasAppPreference("gpxtracks_opened")) {
			String str = ProfileManager.getInstance().getAppPreference("gpxtracks_opened");
			List<String> items = Arrays.asList(str.split("\\;"));
			for ( String fileNameHash : items) {
				if (Integer.parseInt(fileNameHash) == gpx.getFilename().hashCode()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only the first track is shown. The fields are filled first, then the description is hidden
	 * and the tile images are set. The final download/default branch runs last and may override
	 * the visibility and colours set above, so it must stay at the end.
	 */
	protected void refreshView() {
		
		if (gpx == null || ((gpx.getTracks()==null) || (gpx.getTracks().size()==0))) {
			return;
		}

		GPXTrack track = (GPXTrack) gpx.getTracks().get(0);
		
		if (checkbox!=null) {
			if (editModeEnabled) {
				checkbox.setVisibility(VISIBLE);
			}
			else { //not checkable in non edit mode
				checkbox.setVisibility(GONE);
			}
			
			if (isChecked) {
				checkbox.setImageResource(R.drawable.check_box_on);
			}
			else {
				checkbox.setImageResource(R.drawable.check_box_off);
			}
		}
		
		// Shows the plain imported icon for a track opened before. Otherwise it uses a "new"
		// bitmap named with the client language and falls back to the generic name when
		// ImageHelper returns null.
		if (gpxTrackImage!=null) {
			
			gpxTrackImage.setVisibility(VISIBLE);
			
			if (isGPXTrackAlreadyOpened()) {
				gpxTrackImage.setImageResource(R.drawable.gpx_imported);
			}
			else {
				Bitmap b=ImageHelper.getBitmap(getContext(), "gpx_imported_new_"+getResources().getString(R.string.client_language));
				if (b==null) {
					b=ImageHelper.getBitmap(getContext(), "gpx_imported_new");
				}
				gpxTrackImage.setImageBitmap(b);

			}
		}
		
		if (gpxTrackLabel!=null) {

			gpxTrackLabel.setVisibility(VISIBLE);
			gpxTrackLabel.setText(gpx.getLabelOfTrack(track));
		}
		
		if (gpxTrackLength!=null) {
			gpxTrackLength.setVisibility(TextView.VISIBLE);

			String length;
			
			// Lengths over 1000 are divided by 1000 and rounded half-up to one decimal, so 12000
			// prints "12.0 km". Exactly 1000 or less takes the metres branch, whose int cast drops
			// any fraction, so 1000 prints "1000 m".
			if (track.getElevationData().getLength() > 1000) {
				BigDecimal bd = BigDecimal.valueOf(track
						.getElevationData().getLength() / 1000);
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
				length = bd.toString() + " km";
			}
			else {
				length = (int)track.getElevationData().getLength() + " m";				
			}					
			gpxTrackLength.setText(length);
		}
		
		if (gpxTrackTotalUp!=null) {
			
			gpxTrackTotalUp.setVisibility(VISIBLE);

			// The int cast truncates the total climb before the " hm" suffix is appended.
			gpxTrackTotalUp.setText((int)track.getElevationData().getTotalUpwardMeters() + " hm");
		}
		
		if (gpxTrackDuration!=null) {			
			
			gpxTrackDuration.setVisibility(VISIBLE);

			gpxTrackDuration.setText(track.getDurationString());
		}
		
		if (gpxTrackDescription!=null) {
				
			// The description is hidden by default and is only shown again for an error or state 1
			// below.
			gpxTrackDescription.setVisibility(TextView.INVISIBLE);	
		}
		
		// Same default of 1 and the same parsing as the click handlers, so the images shown here
		// agree with what a tap will do.
		int locallyStored = 1;
		if ( gpx.getMetaData().getExtensions()!=null &&
				 gpx.getMetaData().getExtensions().containsKey("mdvlocallystored")){
				locallyStored = Integer.parseInt((String)gpx.getMetaData().getExtensions().get("mdvlocallystored")) ;				
		}
		
		// Downloaded tiles get the "downloaded" image and a black label; otherwise the row shows
		// the other image and a grey label.
		if (mapTilesDownloadButton!=null) {
			
			if (CyclePath.areTilesDownloadedFor("map", locallyStored)) {
				
				mapTilesDownloadButton.setImageResource(R.drawable.map_tiles_downloaded);
				
				if (mapTilesLabel!=null) {
					mapTilesLabel.setTextColor(Color.parseColor("#FF000000"));
				}
			}
			else {
				mapTilesDownloadButton.setImageResource(R.drawable.map_tiles_not_downloaded);
			
				if (mapTilesLabel!=null) {
					mapTilesLabel.setTextColor(Color.parseColor("#FF999999"));
				}
			}
			
			mapTilesDownloadButton.setVisibility(VISIBLE);
		}
		
		if (satTilesDownloadButton!=null) {
			
			if (CyclePath.areTilesDownloadedFor("sat", locallyStored)) {

				satTilesDownloadButton.setImageResource(R.drawable.sat_tiles_downloaded);
				
				if (satTilesLabel!=null) {			
					satTilesLabel.setTextColor(Color.parseColor("#FF000000"));
				}
				
			}
			else {
				satTilesDownloadButton.setImageResource(R.drawable.sat_tiles_not_downloaded);
				if (satTilesLabel!=null) {			
				
					satTilesLabel.setTextColor(Color.parseColor("#FF999999"));
				}
			}
			satTilesDownloadButton.setVisibility(VISIBLE);

		}
		
		// The download look applies only when a state is set, the cancel, pause and progress views
		// all exist, and the state is neither ENQUEUED nor CANCELLED. Every other case falls to
		// the default branch.
		if (downloadState!=null && cancelButton!=null && pauseButton!=null && progressView!=null && (downloadState.getState()!=DownloadState.STATE_ENQUEUED) && (downloadState.getState()!=DownloadState.STATE_CANCELLED)) {

			MDVLogger.v("GPXImportedTrackView","Updating views for state: "+downloadState.getState()+" progress: "+downloadState.getProgress()+" total: "+downloadState.getTotal());
			gpxTrackImage.setVisibility(TextView.INVISIBLE);
			
			// Paints the row background from a colour resource and the texts white; the else
			// branch restores both from the default background and the colours saved in init.
			setBackgroundColor(getContext().getResources().getColor(R.color.downloadListEntryBackgroundColor));
					
			gpxTrackLabel.setTextColor(Color.WHITE);
			
			if (gpxTrackDescription!=null) {
				gpxTrackDescription.setTextColor(Color.WHITE);
			}		
			
			if (gpxTrackDuration!=null) {
				gpxTrackDuration.setTextColor(Color.WHITE);
			}
			
			if (gpxTrackLength!=null) {
				gpxTrackLength.setTextColor(Color.WHITE);
			}
			
			if (gpxTrackTotalUp!=null) {
				gpxTrackTotalUp.setTextColor(Color.WHITE);
			}
			
			
			cancelButton.setVisibility(Button.VISIBLE);
			pauseButton.setVisibility(Button.VISIBLE);
			// While a download is shown, the tile buttons and labels are removed from layout, and
			// cancel, pause and the progress bar take their place.
			mapTilesDownloadButton.setVisibility(Button.GONE);
			
			if (mapTilesLabel!=null) mapTilesLabel.setVisibility(TextView.GONE);
			
			satTilesDownloadButton.setVisibility(Button.GONE);
			if (satTilesLabel!=null) satTilesLabel.setVisibility(TextView.GONE);
			
			progressView.setVisibility(CyclePathDownloadProgressView.VISIBLE);
			progressView.setProgress(downloadState.getProgress(), downloadState.getTotal());
				
			cancelButton.setText(R.string.cancel);
			pauseButton.setText(R.string.pause);
			
			MDVLogger.d("GPXImportedTrackView","setting progress: "+downloadState.progressPercent()+" id: "+downloadState.getCyclePathId()+" progress: "+downloadState.getProgress()+" total: "+downloadState.getTotal());
			MDVLogger.v("GPXImportedTrackView","id + "+downloadState.getCyclePathId()+"will render error message: "+(downloadState.getErrorCounter() >0)+" state: "+(downloadState.getState() == DownloadState.STATE_ERROR));
			MDVLogger.v("GPXImportedTrackView","download state: "+downloadState);
			
			// Shows the error text when the state is ERROR or any error has been counted, even
			// during a running download. In that case the DOWNLOADING check below runs later and
			// replaces it with the loading text.
			if ((downloadState.getState() == DownloadState.STATE_ERROR) || (downloadState.getErrorCounter() > 0)) {
				if (gpxTrackDescription!=null) {
					gpxTrackDescription.setText(R.string.cycle_path_download_error);
					gpxTrackDescription.setVisibility(TextView.VISIBLE);
				}
			}
			
			if (downloadState.getState() == DownloadState.STATE_CANCELLED) {
				pauseButton.setEnabled(false);
				cancelButton.setEnabled(false);
				cancelButton.setText(R.string.please_wait);
				progressView.stopAnimation();
			}
			
			// Pause freezes the animation, and downloading restarts it and limits the description
			// to one line.
			if (downloadState.getState() == DownloadState.STATE_PAUSE) {
				progressView.stopAnimation();
			}
			
			if (downloadState.getState() == DownloadState.STATE_DOWNLOADING){
				if (gpxTrackDescription!=null) {
					gpxTrackDescription.setLines(1);
					gpxTrackDescription.setText(R.string.cycle_path_loading);
					gpxTrackDescription.setVisibility(TextView.VISIBLE);
				}
				progressView.startAnimation();
			}
			
			
		}
		else {
			// No active download: restores the default background, shows the tile controls, hides
			// progress, cancel and pause, and resets the text colours saved in init. The
			// description stays hidden from earlier in this method.
			setBackgroundColor(viewBackgroundDefaultColor);
			
			if (mapTilesDownloadButton!=null) mapTilesDownloadButton.setVisibility(ImageButton.VISIBLE);
			if (satTilesDownloadButton!=null) satTilesDownloadButton.setVisibility(ImageButton.VISIBLE);
			
			if (mapTilesLabel!=null)mapTilesLabel.setVisibility(TextView.VISIBLE);				
			if (satTilesLabel!=null) satTilesLabel.setVisibility(TextView.VISIBLE);
			
			if (progressView!=null) {
				progressView.stopAnimation();
				progressView.setVisibility(CyclePathDownloadProgressView.GONE);
			}
			
			if (cancelButton!=null) {
				cancelButton.setVisibility(Button.GONE);
			}
			
			if (pauseButton!=null) {
				pauseButton.setVisibility(Button.GONE);
			}
			
			if (gpxTrackLabel!=null) {
				gpxTrackLabel.setTextColor(gpxTrackLabelDefaultColor);
			}
			
			if (gpxTrackDescription!=null) {
				gpxTrackDescription.setTextColor(gpxTrackDescriptionDefaultColor);
			}
			
			if (gpxTrackDuration!=null) {
				gpxTrackDuration.setTextColor(gpxTrackDurationDefaultColor);
			}
			
			if (gpxTrackLength!=null) {
				gpxTrackLength.setTextColor(gpxTrackLengthDefaultColor);
			}
			
			if (gpxTrackTotalUp!=null) {
				gpxTrackTotalUp.setTextColor(gpxTrackTotalUpDefaultColor);
			}
		}
		
	}
	
	public void setCancelButtonOnClickListener(OnClickListener onClickListener) {

		cancelButtonOnClickListener = onClickListener;
		
	}

	/**
	 * Stores the state and calls the estimateSize hook but does not redraw; the new state appears
	 * on the next refreshView, for example through setGPX.
	 */
	public void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
		estimateSize();
	}
	
	/**
	 * Does not redraw, so checkbox visibility changes only on the next refreshView. The tile
	 * handlers read the field at click time, so blocking their listeners takes effect at once.
	 */
	public void setEditModeEnabled(boolean enabled) {	
		editModeEnabled = enabled;
	}

	/**
	 * Empty hook, called from setDownloadState, that subclasses may override.
	 */
	protected void estimateSize() {
		
		
	}

	/**
	 * Of the public setters, only this one triggers a full refreshView.
	 */
	public void setGPX(GPX gpx) {
		this.gpx = gpx;
		refreshView();
	}

	/**
	 * Updates only the checkbox image, directly and without a full refresh; visibility still
	 * follows edit mode.
	 */
	public void setIsChecked(boolean checked) {
		isChecked = checked;
		
		if (checkbox!=null) {
			if (isChecked) {
				checkbox.setImageResource(R.drawable.check_box_on);
			}
			else {
				checkbox.setImageResource(R.drawable.check_box_off);
			}
		}
			
	}

	public void setMapTilesDownloadOnClickListener(
			OnClickListener onClickListener) {
		mapTilesDownloadOnClickListener = onClickListener;
		
	}

	public void setPauseButtonOnClickListener(OnClickListener onClickListener) {
		pauseButtonOnClickListener = onClickListener;
	}

	public void setSatelliteTilesDownloadOnClickListener(
			OnClickListener onClickListener) {

		satTilesDownloadOnClickListener=onClickListener;
		
	}
}
