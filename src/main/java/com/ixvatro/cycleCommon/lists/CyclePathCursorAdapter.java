/*
 * Binds cycle-path rows from a database cursor into list items, builds fast-scroll sections from
 * that cursor, and overlays live download status on saved routes. The constructor and
 * runQueryOnBackgroundThread both call initSections, which walks the cursor and records each
 * section label with the position of its first row; getSections, getPositionForSection and
 * getSectionForPosition read those tables. newView picks a layout from cyclePathType and edit
 * mode, and bindView fills it, then for saved routes resets the download widgets and re-applies
 * any DownloadState held in currentState. Downloader callbacks update currentState and lookupTable
 * from other threads and post notifyDataSetChanged to the ListView, so redraws run on its thread;
 * setCurrentDownloads seeds both maps.
 */
package com.ixvatro.cycleCommon.lists;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.tutor.TutorPopup;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.ui.ContextMenuEditCyclePath;
import com.ixvatro.cycleCommon.ui.CyclePathDownloadProgressView;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;
import com.ixvatro.cycleCommon.util.storage.MemoryCache;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts as the SectionIndexer for the list's fast scroller and as the downloader's listener, so one
 * object owns both the section tables and the per-row download state.
 */
public class CyclePathCursorAdapter extends CursorAdapter implements SectionIndexer, CyclePathDownloader.CyclePathDownloadListener {
	private static final String LOG_TAG = "CyclePathCursorAdapter";
	/**
	 * Section labels in the order they first appear in the cursor; a section index passed to the
	 * indexer methods is an index into this list.
	 */
	private List<String> sections;
	/**
	 * Maps each section label to the cursor position of its first row; getPositionForSection reads
	 * positions from here.
	 */
	private TreeMap<String, Integer> alphaIndexer = new TreeMap<String, Integer>();
	/**
	 * Positions at which a new section starts, filled only for REGION and DISTANCE;
	 * bindViewOfficialRoutes checks it to decide whether a row shows a REGION header.
	 */
	private List<Integer> sectionChangeIndex = new ArrayList<Integer>();

	private int cyclePathType;
	private CompoundButton.OnCheckedChangeListener checkboxListener;
	MemoryCache memoryCache = new MemoryCache();
	private ListView parent; 

	private File baseDir;
	private ImageLoader imageLoader;
	private CyclePathDBHelper dbhelper;
	private boolean isFiltered;
	private SectionType sectionType;
	/**
	 * Keyed by cycle path id; a key being present means the row is treated as downloading, so
	 * bindView shows download controls and edit mode hides the checkbox. Wrapped as synchronized
	 * because downloader callbacks and AsyncTasks touch it off the UI thread.
	 */
	private Map<Long, DownloadState> currentState = Collections.synchronizedMap(new HashMap<Long, DownloadState>());
	/**
	 * CyclePath objects for rows with download state, keyed by id; the pause/resume listener hands
	 * these to the callback, and bindView reads their save-later flag in place of the cursor's.
	 */
	private Map<Long, CyclePath> lookupTable = Collections.synchronizedMap(new HashMap<Long, CyclePath>());

	/**
	 * Ids ticked in edit mode; supplied by the caller and only read here to pick the checkbox
	 * image.
	 */
	private Set<Long> checkboxes;
	private boolean inEditMode;
	private String thumbnailsBaseUrl;
	private int elevationIconResId = 0;
	private Odv currentPosition;
	private DecimalFormat routeLengthFormatter = new DecimalFormat("#0.0");
	private CyclePathDownloader.CyclePathDownloadUserActions callback;
	private ContextMenuEditCyclePath contextMenuListener;

	/**
	 * Names the versioned subdirectory under cyclepaths in which baseDir is built.
	 */
	public static int VERSION = 1;
	/**
	 * 1000 * 60 * 60 * 24 * 5 is evaluated in int arithmetic as 432,000,000 milliseconds, below
	 * Integer.MAX_VALUE (2,147,483,647), so it does not overflow before widening to long.
	 */
	private static final long THRESHOLD_NEW_CYCLEPATH = 1000 * 60 * 60 * 24 * 5;//is new when max 5 days old
	
	/**
	 * Selects which cursor column initSections groups on; NONE leaves all section tables empty.
	 */
	public enum SectionType {ALPHA_NUMERIC, @Deprecated REGION, DISTANCE, NONE};

	/**
	 * The cursor is checked right after the super call and before initSections reads it;
	 * sectionType must be assigned before initSections runs, since that method branches on it.
	 */
	public CyclePathCursorAdapter(CyclePathDownloader.CyclePathDownloadUserActions callback, ImageLoader imageLoader, ListView parent, CyclePathDBHelper dbhelper, Context context, Cursor c, SectionType sectionType, int cyclePathType, CompoundButton.OnCheckedChangeListener checkboxListener, Set<Long> checkboxes, boolean inEditMode , 
			ContextMenuEditCyclePath contextMenuListener){
		super(context, c);

		if(c == null){
			throw new IllegalArgumentException("given cursor is null. won't work.");
		}
		// Resolves to <external files dir>/cyclepaths/1 with VERSION 1; bindViewSavedRoutes looks
		// for elevation files beneath it.
		baseDir = new File(new File(context.getExternalFilesDir(null), "cyclepaths"), ""+VERSION);
		this.imageLoader = imageLoader;
		this.dbhelper = dbhelper;
		this.sectionType = sectionType;
		initSections(c);
		this.cyclePathType = cyclePathType;
		this.checkboxListener = checkboxListener;
		this.checkboxes = checkboxes;
		this.inEditMode = inEditMode;
		this.parent = parent;
		this.callback = callback;
		this.contextMenuListener = contextMenuListener;

		thumbnailsBaseUrl = AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl;
		// getIdentifier returns 0 when the drawable is absent, and 0 passed to
		// setCompoundDrawablesWithIntrinsicBounds means no icon.
		elevationIconResId = context.getResources().getIdentifier("elevation_icon", "drawable", context.getPackageName());
	}

	/**
	 * Rebuilds all three section tables from scratch by stepping through the cursor with
	 * moveToNext, so it reads from the cursor's current position onward and leaves it past the
	 * last row. Only the first occurrence of a label is recorded, so sections are contiguous only
	 * when the cursor is ordered by the same key. Example for ALPHA_NUMERIC with titles Alpen,
	 * Amper, Bodensee: sections [A, B], A maps to 0, B maps to 2.
	 */
	public void initSections(Cursor c){
		sections = new ArrayList<String>();
		alphaIndexer.clear();
		sectionChangeIndex.clear();
		/* setup sections */
		if(sectionType.equals(SectionType.ALPHA_NUMERIC)){
			// Here the index advances only for rows with a non-empty title, so a skipped untitled
			// row does not count toward later positions.
			int index = 0;
			while(c.moveToNext()){
				String title = c.getString(c.getColumnIndex("title"));
				if(title == null || title.equals("")){
					continue;
				}
				// Only the first character, upper-cased, forms the label, so "amper" and "Alpen"
				// share section A.
				String firstChar = title.substring(0, 1).toUpperCase();
				if(!alphaIndexer.containsKey(firstChar)){
					sections.add(firstChar);
					alphaIndexer.put(firstChar, index);
				}
				index++;
			}
		}else if(sectionType.equals(SectionType.REGION)){
			int index = 0;
			while(c.moveToNext()){
				String region = c.getString(c.getColumnIndex("region"));
				if(region == null){
					// A null region is grouped under the empty-string label rather than skipped.
					region = "";
				}
				if(!alphaIndexer.containsKey(region)){
					sections.add(region);
					alphaIndexer.put(region, index);
					sectionChangeIndex.add(index);
				}
				index++;
			}
		}else if(sectionType.equals(SectionType.DISTANCE)){
			int index = 0;
			while(c.moveToNext()){
				int distance = c.getInt(c.getColumnIndex("distance_current_position"));
				// Buckets the stored distance into fixed ranges; for example 750 falls in "<1 km"
				// and 12,000 keeps the default ">10 km".
				String distanceString = ">10 km";
				if(distance < 100){
					distanceString = "<100 m";
				}else if(distance < 500){
					distanceString = "<500 m";
				}else if(distance < 1000){
					distanceString = "<1 km";
				}else if(distance < 5000){
					distanceString = "<5 km";
				}else if(distance < 10000){
					distanceString = "<10 km";
				}
				if(!alphaIndexer.containsKey(distanceString)){
					sections.add(distanceString);
					alphaIndexer.put(distanceString, index);
					sectionChangeIndex.add(index);
				}
				index++;
			}
		}
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		String sortingColumn;
		if(sectionType.equals(SectionType.ALPHA_NUMERIC) || sectionType.equals(SectionType.DISTANCE) || sectionType.equals(SectionType.NONE))
			sortingColumn = "title";
		else
			sortingColumn = "region";
		Cursor c;
		this.isFiltered = constraint.length() > 0;
		// The distance-ordered query is used only for official routes (type 0) once
		// setCurrentPosition has supplied a position; otherwise the plain filtered query is used.
		if(sectionType.equals(SectionType.DISTANCE) && cyclePathType == 0 && currentPosition != null){
			c = dbhelper.getFilteredCyclePathsOrderedByDistance(currentPosition, true, cyclePathType, sortingColumn, constraint);
		}else{
			c = dbhelper.getFilteredCyclePaths(cyclePathType, sortingColumn, constraint);
		}
		// Sections are rebuilt from the new cursor here, on the background thread, before the
		// adapter swaps it in.
		if(c != null){
			initSections(c);
		}
		return c;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = null;
		// A result above 0 means the layout exists in the running app's package; it is looked up
		// once per call and replaced by the edit variant when needed.
		int id = context.getResources().getIdentifier("cycle_path_calculated_own_route_list_item", "layout", context.getPackageName());
		if(cyclePathType == 0){
			v = LayoutInflater.from(context).inflate(R.layout.cycle_path_list_item, parent , false);
		}
		else if(id > 0 && cyclePathType == 2){
			if(inEditMode){
				id = context.getResources().getIdentifier("cycle_path_calculated_own_route_edit_list_item", "layout", context.getPackageName());
				v = LayoutInflater.from(context).inflate(id, parent , false);
			}else{
				v = LayoutInflater.from(context).inflate(id, parent , false);//cycle_path_calculated_own_route_list_item
			}
		}else if (cyclePathType == 2 || cyclePathType == 1){//own route 
			if(inEditMode){
				v = LayoutInflater.from(context).inflate(R.layout.cycle_path_calculated_edit_list_item, parent , false);
			}else
				v = LayoutInflater.from(context).inflate(R.layout.cycle_path_calculated_list_item, parent , false);
		} 
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if(cyclePathType == 0){
			bindViewOfficialRoutes(view, context, cursor);
		}
		else if (cyclePathType == 2|| cyclePathType== 1){
			if(inEditMode){
				bindViewSavedRoutesEditMode(view, context, cursor);
			}else{
				bindViewSavedRoutes(view, context, cursor);
			}

			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			int downloadFlag = cursor.getInt(cursor.getColumnIndex("stored_locally"));
			int saveLater =  cursor.getInt(cursor.getColumnIndex("save_later"));
			// The in-memory CyclePath's save-later flag replaces the cursor value whenever the id
			// is tracked.
			if (this.lookupTable.containsKey(id)) {
              saveLater = this.lookupTable.get(id).isSaveLater() ? 1 : 0;
			}
			MDVLogger.v(LOG_TAG, "binding view id, title, stored locally" + id + " " + title + " " + downloadFlag + " saveLater: " + saveLater);
			resetDownloadViews(context, cursor, view);

			CyclePathDownloadProgressView progressView = (CyclePathDownloadProgressView) view.findViewById(R.id.download_list_item_progress_textview);
			Button cancelButton = (Button) view.findViewById(R.id.download_list_item_cancel_button);
			ToggleButton pauseResumeButton = (ToggleButton) view.findViewById(R.id.download_list_item_pause_resume_button);

			DownloadState ds = this.currentState.get(id);
			// No state for this id leaves the row exactly as resetDownloadViews set it.
			if (ds != null) {
				MDVLogger.v(LOG_TAG, "Updating views for state: " + ds.getState() + " progress: " + ds.getProgress() + " total: " + ds.getTotal());

				View img = view.findViewById(R.id.cycle_path_icon);
				img.setVisibility(View.INVISIBLE);

				view.setBackgroundColor(context.getResources().getColor(R.color.downloadListEntryBackgroundColor));

				TextView titleTV = (TextView) view.findViewById(R.id.cycle_path_title);
				titleTV.setTextColor(Color.WHITE);

				int descriptionResId = context.getResources().getIdentifier("cycle_path_description", "id", context.getPackageName());
				if(descriptionResId > 0 && view.findViewById(descriptionResId) != null){
					TextView descTV = (TextView)view.findViewById(descriptionResId);
					descTV.setTextColor(Color.WHITE);
				}

				descriptionResId = context.getResources().getIdentifier("cycle_path_size_on_sdcard", "id", context.getPackageName());
				if(descriptionResId > 0 && view.findViewById(descriptionResId) != null){
					TextView descTV = (TextView)view.findViewById(descriptionResId);
					descTV.setTextColor(Color.WHITE);
				}

				cancelButton.setVisibility(View.VISIBLE);
				pauseResumeButton.setVisibility(View.VISIBLE);
				// A save-later entry hides the progress view and relabels the buttons as remove
				// and download; an active entry shows progress with cancel and resume labels.
				if(saveLater == 1){
					progressView.setVisibility(View.INVISIBLE);
					cancelButton.setText(R.string.remove);
					pauseResumeButton.setTextOff(context.getString(R.string.download));
				}else{
					progressView.setVisibility(View.VISIBLE);
					progressView.setProgress(ds.getProgress(), ds.getTotal());
					cancelButton.setText(R.string.cancel);
					pauseResumeButton.setTextOff(context.getString(R.string.resume));
				}

				MDVLogger.d(LOG_TAG, "setting progress: " + ds.progressPercent() + " id: " + id + " progress: " + ds.getProgress() + " total: " + ds.getTotal());

				// Fresh listeners carry this row's id, so clicks act on the download now shown
				// rather than on a recycled row's earlier one.
				pauseResumeButton.setOnClickListener(new ResumePauseButtonOnClickListener(id, progressView));
				cancelButton.setOnClickListener(new CancelButtonOnClickListener(id, progressView));

				MDVLogger.v(LOG_TAG, "id + " + id + "will render error message: " + (ds.getErrorCounter() > 0) + " state: " + (ds.getState() == DownloadState.STATE_ERROR));
				MDVLogger.v(LOG_TAG, "download state: " + ds);
				// Any past error (counter above 0) keeps the error text even after the state moves
				// on, and unchecking the toggle shows its off label so the user can retry.
				if(ds.getState() == DownloadState.STATE_ERROR || ds.getErrorCounter() > 0){
					descriptionResId = context.getResources().getIdentifier("cycle_path_description", "id", context.getPackageName());
					if(descriptionResId > 0 && view.findViewById(descriptionResId) != null){
						TextView descTV = (TextView)view.findViewById(descriptionResId);
						descTV.setText(R.string.cycle_path_download_error);
					}
					pauseResumeButton.setChecked(false);
				} 
				// A cancelled entry stays visible with disabled buttons until onDownloadCancelled
				// removes it from currentState.
				if(ds.getState() == DownloadState.STATE_CANCELLED){
					pauseResumeButton.setEnabled(false);
					cancelButton.setEnabled(false);
					cancelButton.setText(R.string.please_wait);
					progressView.stopAnimation();
				}
				if(ds.getState() == DownloadState.STATE_PAUSE){
					pauseResumeButton.setChecked(false);
					progressView.stopAnimation();

				}

				// While downloading, the description collapses to one line with the loading text
				// and the progress animation runs.
				if(ds.getState() == DownloadState.STATE_DOWNLOADING){
					descriptionResId = context.getResources().getIdentifier("cycle_path_description", "id", context.getPackageName());
					if(descriptionResId > 0 && view.findViewById(descriptionResId) != null){
						TextView descTV = (TextView)view.findViewById(descriptionResId);
						descTV.setLines(1);
						descTV.setText(R.string.cycle_path_loading);
					}
					progressView.startAnimation();

				}
				if(ds.getState() == DownloadState.STATE_ENQUEUED){
					pauseResumeButton.setChecked(false);
				}
			} 
		}
	}

	/**
	 * Restores the non-download look: white background, visible icon, black title, three-line
	 * description refilled from the cursor, and hidden progress and buttons. The toggle is reset
	 * to checked and enabled, and both click listeners are cleared, so a recycled row carries
	 * nothing from a download it showed before.
	 */
	private void resetDownloadViews(Context context, Cursor cursor, View view) {
		view.setBackgroundColor(Color.WHITE);
		View img = view.findViewById(R.id.cycle_path_icon);
		img.setVisibility(View.VISIBLE);

		TextView titleTV = (TextView) view.findViewById(R.id.cycle_path_title);
		titleTV.setTextColor(Color.BLACK);

		int id = context.getResources().getIdentifier("cycle_path_size_on_sdcard", "id", context.getPackageName());
		if(id >0 && view.findViewById(id) != null){
			((TextView)view.findViewById(id)).setTextColor(Color.DKGRAY);
		}

		id = context.getResources().getIdentifier("cycle_path_description", "id", context.getPackageName());
		if(id > 0 && view.findViewById(id) != null){
			TextView description = ((TextView)view.findViewById(id));
			description.setLines(3);

			int descIdx = cursor.getColumnIndex("description"); 
			String desc = cursor.getString(descIdx);
			description.setText(TextHelper.stripHTML(desc));

			description.setTextColor(Color.BLACK);
		}

		CyclePathDownloadProgressView progressTextView = (CyclePathDownloadProgressView) view.findViewById(R.id.download_list_item_progress_textview);
		Button cancelButton = (Button) view.findViewById(R.id.download_list_item_cancel_button);
		ToggleButton pauseResumeButton = (ToggleButton) view.findViewById(R.id.download_list_item_pause_resume_button);
		progressTextView.stopAnimation();
		progressTextView.setVisibility(View.GONE);

		cancelButton.setVisibility(View.GONE);

		pauseResumeButton.setVisibility(View.GONE);
		pauseResumeButton.setEnabled(true);
		pauseResumeButton.setChecked(true);

		cancelButton.setEnabled(true);
		cancelButton.setText(R.string.cancel);

		cancelButton.setOnClickListener(null);
		pauseResumeButton.setOnClickListener(null);

	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	protected void bindViewOfficialRoutes(View view, Context context, Cursor cursor){
		// Description, title and thumbnail come from the cursor; the description has HTML
		// stripped, and optional views are looked up by name so layouts without them are skipped.
		int idx = cursor.getColumnIndex("title");
		TextView titleTV = (TextView) view.findViewById(R.id.cycle_path_title);
		titleTV.setText(cursor.getString(idx));
		titleTV.setSingleLine(false);

		idx = cursor.getColumnIndex("description");
		int id = context.getResources().getIdentifier("cycle_path_description", "id", context.getPackageName());
		if(id > 0 && view.findViewById(id) != null){
			TextView descTV = (TextView)view.findViewById(id);
			String desc = cursor.getString(idx);
			descTV.setText(TextHelper.stripHTML(desc));
		}

		long cpID = cursor.getLong(cursor.getColumnIndex("official_id"));

		ImageView imgView = (ImageView) view.findViewById(R.id.cycle_path_icon);
		String thumbUri = cursor.getString(cursor.getColumnIndex("thumb_uri"));
		// Without a stored thumb_uri the path is derived from official_id; either way it is
		// appended to the configured thumbnails base URL with a slash.
		if(thumbUri == null){
			thumbUri = Image.thumbnailPath(cpID);
		}
		imageLoader.displayImage(thumbnailsBaseUrl+"/"+thumbUri, imgView, R.drawable.cycle_path_icon_dummy);

		bindCyclePathLengthAndElevation(view, context, cursor);

		id = context.getResources().getIdentifier("cycle_path_section_title", "id", context.getPackageName());
		if(id >0 && view.findViewById(id) != null){
			TextView sectionTitle = (TextView) view.findViewById(id);

			// Only REGION lists show inline headers, and only on a section's first row. Example:
			// with sectionChangeIndex [0, 5, 9], the row at position 5 gets index 1 and shows
			// sections.get(1).
			if(sectionType.equals(SectionType.REGION) && sectionChangeIndex.contains(cursor.getPosition())){
				idx = sectionChangeIndex.indexOf(cursor.getPosition());
				if(idx > -1){
					sectionTitle.setVisibility(View.VISIBLE);
					sectionTitle.setText(sections.get(idx));
				}else{
					sectionTitle.setVisibility(View.GONE);
				}
			}else{
				sectionTitle.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills length, elevation, cycling distance and duration when the layout has those views, so
	 * it may overwrite fields that bindViewSavedRoutes set earlier with its own format.
	 */
	protected void bindCyclePathLengthAndElevation(View view, Context context, Cursor cursor) {
		int idx;
		int id = context.getResources().getIdentifier("cycle_path_length", "id", context.getPackageName());
		if(id > 0 &&  view.findViewById(id) != null){
			TextView length = (TextView) view.findViewById(id);
			String cyclePathLength = cursor.getString(cursor.getColumnIndex("length"));
			String res = context.getString(R.string.cyclepath_listitem_length);
			// The localized template carries a $LENGTH$ placeholder; an empty or null length
			// blanks the field instead.
			if(cyclePathLength != null && !cyclePathLength.equals("")){
				res = res.replace("$LENGTH$", cyclePathLength);
			}else{
				res = "";//no length information available -> don't show....
			}
			length.setText(res);
		}

		id = context.getResources().getIdentifier("cycle_path_elevation", "id", context.getPackageName());
		if(id >0 && view.findViewById(id) != null){
			TextView height = (TextView) view.findViewById(R.id.cycle_path_elevation);	
			double upwardMeters = cursor.getDouble(cursor.getColumnIndex("total_upward"));
			String upwardMetersMaxText = String.valueOf((int)upwardMeters);
			// Double.MAX_VALUE in total_upward marks missing elevation, and the no-data text is
			// shown only when the config flag enables that treatment; otherwise the value is
			// truncated, for example 412.7 becomes "412".
			if(upwardMeters == Double.MAX_VALUE && AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation){
				upwardMetersMaxText = context.getString(R.string.no_elevation_data);
				height.setText(" | " + upwardMetersMaxText);
			}else{
				String str = context.getString(R.string.cyclepath_listitem_elevation);
				str = str.replace("$ELEVATION$", upwardMetersMaxText);
				height.setText(" | " + str);
			}
			height.setCompoundDrawablesWithIntrinsicBounds(elevationIconResId, 0, 0, 0);
		}

		id = context.getResources().getIdentifier("cycle_path_cycledistance_label", "id", context.getPackageName());
		if(id >0 && view.findViewById(id) != null){
			idx = cursor.getColumnIndex("cycle_distance");
			TextView distanceTV = (TextView) view.findViewById(id);
			if(distanceTV != null){
				String distance = cursor.getString(cursor.getColumnIndex("length"));
				// A stored 1 marks a round trip, which shows the bare distance; any other value
				// prefixes the bicycle label.
				boolean cycleTrip = cursor.getInt(cursor.getColumnIndex("cycle_trip")) == 1? true : false;
				if(!cycleTrip)
					distanceTV.setText(context.getString(R.string.bicycle) + " " + distance);
				else
					distanceTV.setText(distance);
			}
		}

		id = context.getResources().getIdentifier("cycle_path_cycleduration_label", "id", context.getPackageName());
		if(id >0){
			idx = cursor.getColumnIndex("cycle_duration");
			TextView durationTV = (TextView) view.findViewById(id);
			if(durationTV != null){
				String txt = DateTimeHelper.getDurationString(0, cursor.getLong(idx),false);
				durationTV.setText(txt);
			}
		}
	}

	/**
	 * Forwards only the id to the context-menu listener and does nothing when none was given.
	 */
	protected void showEditDialog(final View button, final long cyclePathID){
		if(contextMenuListener != null){
			contextMenuListener.onClicked(cyclePathID);
		}
	}

	/**
	 * Binds a saved route's title, size, length, elevation, duration, description and thumbnail.
	 * Elevation prefers the cursor's total_upward column and reads a stored elevation file only
	 * when that column is absent.
	 */
	protected void bindViewSavedRoutes(View view, Context context, Cursor cursor){
		int idx = cursor.getColumnIndex("title");
		TextView titleTV = (TextView) view.findViewById(R.id.cycle_path_title);
		titleTV.setText(cursor.getString(idx));

		idx = cursor.getColumnIndex("size_on_sdcard");
		int id = context.getResources().getIdentifier("cycle_path_size_on_sdcard", "id", context.getPackageName());
		if(id >0){
			TextView sizeTV = (TextView)view.findViewById(id);
			// Bytes are integer-divided twice by 1024, so 5,500,000 bytes shows as "ca. 5 MB" and
			// anything under 1,048,576 shows 0.
			sizeTV.setText(context.getString(R.string.cycle_path_estimated_size_label) + " ca. " + (cursor.getLong(idx)/1024/1024) + " MB");
		}

		id = context.getResources().getIdentifier("cycle_path_length", "id", context.getPackageName());
		if(id >0){
			idx = cursor.getColumnIndex("length");
			if(idx != -1){
				TextView lengthTV = (TextView) view.findViewById(R.id.cycle_path_length);
				if(lengthTV != null){
					lengthTV.setText(context.getString(R.string.length) + ": " + cursor.getString(idx));
				}
			}
		}
		// if missing get data from elevation file in sd-card (if file exists)
		ElevationData elevData = null;
		idx = cursor.getColumnIndex("_id");
		// The file is <baseDir>/customTrips/<_id>.elevation; its XML content is parsed into
		// ElevationData by the response handler.
		File dir = new File(baseDir, "customTrips");
		File elevationFile = new File(dir, cursor.getLong(idx)+".elevation");
		if(elevationFile.exists()){
			String content = readFromFile(elevationFile);
			if(content != null){
				ElevationData elevationData = new ElevationData();
				ElevationRequestResponseHandler parser = new ElevationRequestResponseHandler(elevationData);
				HttpRequest.parseXmlResponse(content.getBytes(),parser );
				elevData = elevationData;				
			}	
		}

		id = context.getResources().getIdentifier("cycle_path_height", "id", context.getPackageName());
		if(id >0){
			double upwardMeters = -1;
			idx = cursor.getColumnIndex("total_upward");
			if(idx != -1){
				upwardMeters = cursor.getDouble(idx);
			}else if(elevData != null){
				upwardMeters = elevData.getTotalUpwardMeters();
			}
			TextView upwardTV = (TextView) view.findViewById(R.id.cycle_path_height);
			if(upwardTV != null){
				upwardTV.setVisibility(View.VISIBLE);
				// Values of 0 or less, including the -1 default when no source exists, make the
				// view invisible while keeping its space; otherwise meters are rounded, e.g. 412.6
				// becomes 413.
				if(upwardMeters > 0)
					upwardTV.setText(context.getString(R.string.elevation)+": "+ Math.round(upwardMeters) +" hm");
				else
					upwardTV.setVisibility(View.INVISIBLE);
			}
		}
		id = context.getResources().getIdentifier("cycle_path_cycleduration_label", "id", context.getPackageName());
		if(id >0){
			idx = cursor.getColumnIndex("cycle_duration");
			TextView durationTV = (TextView) view.findViewById(id);
			if(durationTV != null){
				String txt = DateTimeHelper.getDurationString(0, cursor.getLong(idx),false);
				durationTV.setText(txt);
			}
		}

		id = context.getResources().getIdentifier("cycle_path_description", "id", context.getPackageName());
		if(id >0){
			idx = cursor.getColumnIndex("description");
			TextView descTV = (TextView)view.findViewById(id);
			if(descTV != null){
				String desc = cursor.getString(idx);
				descTV.setVisibility(View.VISIBLE);
				// An empty or null description removes the view from the layout entirely rather
				// than showing blank lines.
				if(desc == null || desc.length() == 0){
					descTV.setVisibility(View.GONE);
				}else
					descTV.setText(TextHelper.stripHTML(desc));
			}
		}

		bindCyclePathLengthAndElevation(view, context, cursor);

		long cpID = cursor.getLong(cursor.getColumnIndex("official_id"));

		ImageView imgView = (ImageView) view.findViewById(R.id.cycle_path_icon);
		String thumbUri = cursor.getString(cursor.getColumnIndex("thumb_uri"));
		if(thumbUri == null){
			thumbUri = Image.thumbnailPath(cpID);
		}

		// Unlike official routes, the thumbnail URI is passed as stored, without the thumbnails
		// base URL.
		if(imgView != null && thumbUri != null & thumbUri.length() > 0){
			imageLoader.displayImage(thumbUri, imgView, R.drawable.cycle_path_icon_dummy);
		}
	}

	/**
	 * Reuses the normal saved-route binding, then shows a checkbox reflecting the checkboxes set,
	 * but only for rows with no download state.
	 */
	protected void bindViewSavedRoutesEditMode(View view, Context context, Cursor cursor) {
		this.bindViewSavedRoutes(view, context, cursor);
		long cyclePathID = cursor.getLong(cursor.getColumnIndex("_id"));
		if(!(currentState.containsKey(cyclePathID))){
			ImageView checkbox = (ImageView)view.findViewById(R.id.checkbox);
			if(checkbox != null && checkboxes != null){
				checkbox.setVisibility(View.VISIBLE);
				if(this.checkboxes.contains(cyclePathID)){
					checkbox.setImageResource(R.drawable.check_box_on);
				}else{
					checkbox.setImageResource(R.drawable.check_box_off);
				}
			}
		}
	}



	/**
	 * Returns the synchronized map's live values view; per Collections.synchronizedMap, iterating
	 * it requires synchronizing on the map.
	 */
	public Collection<DownloadState> getCurrentDownloadStates(){
		return this.currentState.values();
	}

	/**
	 * Marks the download cancelled at once so the next redraw shows the waiting state, then loads
	 * the CyclePath from the database and invokes the cancel callback on an AsyncTask's background
	 * thread. The id must already have an entry in currentState.
	 */
	class CancelButtonOnClickListener implements View.OnClickListener{
		long id;
		View button;
		private CyclePathDownloadProgressView progressView;

		public CancelButtonOnClickListener(long id, CyclePathDownloadProgressView progressView){
			this.id = id;
			this.progressView = progressView;
		}

		@Override
		public void onClick(View v) {
			MDVLogger.v(LOG_TAG, "Download cancel button clicked.");
			currentState.get(this.id).setState(DownloadState.STATE_CANCELLED);
			notifyParent();
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					if(callback != null){
						CyclePath cp = dbhelper.getCyclePath(id);
						callback.onCancelAction(cp);
					}
					return null;
				}

			};
			task.execute();
		}
	}

	/**
	 * ToggleButton flips its checked state before onClick, so checked means the user asked to
	 * resume and unchecked means pause.
	 */
	class ResumePauseButtonOnClickListener implements View.OnClickListener{
		private long id;
		private CyclePathDownloadProgressView progressView;

		public ResumePauseButtonOnClickListener(long id, CyclePathDownloadProgressView progressView){
			this.id = id;
			this.progressView = progressView;
		}

		@Override
		public void onClick(View v) {
			final ToggleButton tb = (ToggleButton) v;
			// Pausing is always handled here; resuming is handled here only while fewer than 2
			// downloads are active. Example: with 2 active, a resume click skips the state change
			// and goes to the branch below.
			if((tb.isChecked() && (CyclePathDownloader.getActiveDownloads() < 2)) || !tb.isChecked() ){
				if(tb.isChecked()){
					// The state is changed before the redraw so the row updates immediately,
					// before the callback on the background thread finishes.
					currentState.get(this.id).setState(DownloadState.STATE_DOWNLOADING);
				}else{
					currentState.get(this.id).setState(DownloadState.STATE_PAUSE);
				}
				notifyParent();
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						if(callback != null){
							CyclePath cp = lookupTable.get(id);
							if(tb.isChecked()){
								callback.onResumeAction(cp);
							}else{
								callback.onPauseAction(cp, null);
							}
						}
						return null;
					}

				};
				task.execute();
			}else if(tb.isChecked()){
				// With 2 or more active downloads, onResumeAction is called directly on the click
				// thread and currentState is left unchanged.
				if(callback != null){
					CyclePath cp = lookupTable.get(id);
					callback.onResumeAction(cp);
				}
			}
		}
	}

	@Override
	public Object[] getSections() {
		if(isFiltered)
			return null;

		return sections.toArray(new Object[0]);
	}

	@Override
	public int getPositionForSection(int section) {
		String letter = sections.get(section);
		int position = alphaIndexer.get(letter);
		MDVLogger.d(LOG_TAG, "letter: " + letter + " pos: " + position + " section: " + section);
		return position;
	}

	/**
	 * Returns the whole file as text, or null when opening or reading fails; a failure while
	 * closing is only printed.
	 */
	protected String readFromFile(File f) {
		String content = null;
		FileInputStream in =null;
		try {
			in = new FileInputStream(f);
			content = TextHelper.readFully(in);
		} catch (IOException e) {
			// unreadable file: null is returned
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return content;
	}

	@Override
	public int getSectionForPosition(int position) {
		int result = 0;
		for(int i = 0; i < sections.size(); i++){
			if(getPositionForSection(i) > position){
				break;
			}
			result = i;
		}
		MDVLogger.d(LOG_TAG, "section for position: " + position + " section: " + result);
		return result;
	}

	@Override
	public void onDownloadStarted(CyclePath cp) {
		notifyParent();

	}

	@Override
	public void onDownloadFinished(CyclePath cp) {
		this.lookupTable.remove(cp.getId());
		this.currentState.remove(cp.getId());
		parent.post(new Runnable() {

			@Override
			public void run() {
				getCursor().requery();
				notifyDataSetChanged();
			}
		});
	}


	@Override
	public void onDownloadProgress(CyclePath cp, long progress,
			long total) {
		if(!currentState.containsKey(cp.getId())){
			throw new IllegalStateException("Progress notification for unknown download: " + cp.toString());
		}else{
			int currentPercentage = getPercentage(progress, total);
			DownloadState ds = this.currentState.get(cp.getId()); 
			int lastNotifiedPercentage =getPercentage(ds.getProgress(), ds.getTotal()); 
			MDVLogger.d(LOG_TAG, "CyclePathCursorAdapter#onDownloadProgress " + progress + " total: " + total);
			if(lastNotifiedPercentage != currentPercentage){
				// The total is recorded only once, the first time a nonzero total arrives while
				// the stored total is still 0.
				if(ds.getTotal() == 0 && total != 0){
					ds.setTotal(total);
					ds.setCyclePathId(cp.getId());
				}
				ds.setProgress(progress);
				notifyParent();
			}
		}
	}

	/**
	 * Float division then truncation: 3 of 8 gives 37.5 and returns 37. With total 0, 0 progress
	 * gives NaN, cast to 0, and positive progress gives infinity, cast to Integer.MAX_VALUE.
	 */
	protected int getPercentage(long progress, long total){
		return (int)(progress / (float)total * 100);
	}

	@Override
	public void onDownloadError(CyclePath cyclePath, int errorCode) {
		if(currentState.containsKey(cyclePath.getId())){
			MDVLogger.v(LOG_TAG, "onDownloadError notifyDataSetChanged()");
			DownloadState st = this.currentState.get(cyclePath.getId());
			st.setState(DownloadState.STATE_ERROR);
			st.setErrorCounter(st.getErrorCounter()+1);
			st.setLastErrorCode(errorCode);
		}else{
			MDVLogger.w(LOG_TAG, "currentState is corrupted. Missing id: " + cyclePath.getId() + "[" + this.currentState.toString() +"]");
		}
		notifyParent();
	}

	@Override
	public void onDownloadPaused(CyclePath cyclePath) {
		parent.post(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDownloadCancelled(CyclePath cyclePath) {
		MDVLogger.v(LOG_TAG, "CyclePathCursorAdapter#onDownloadCancelled");
		this.lookupTable.remove(cyclePath.getId());
		this.currentState.remove(cyclePath.getId());
		parent.post(new Runnable() {

			@Override
			public void run() {
				getCursor().requery();
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Posts to the ListView so callers on any thread can trigger notifyDataSetChanged, which must
	 * run on the UI thread.
	 */
	private void notifyParent() {
		parent.post(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

    /**
     * Replaces currentState with new DownloadState objects built from the given ones and tagged
     * with the cycle path id, and adds each CyclePath to lookupTable. lookupTable is not cleared,
     * so entries for ids no longer passed in remain there.
     */
    public void setCurrentDownloads(Map<CyclePath, DownloadState> downloads) {
        this.currentState.clear();
        for(Map.Entry<CyclePath, DownloadState> entry : downloads.entrySet()){
            final DownloadState downloadState = new DownloadState(entry.getValue());
            downloadState.setCyclePathId(entry.getKey().getId());
            this.currentState.put(entry.getKey().getId(), downloadState);
            this.lookupTable.put(entry.getKey().getId(), entry.getKey());
        }
        // An empty map posts no redraw, even though the clear above may have removed entries.
        if(!downloads.isEmpty()) notifyParent();
    }

	/**
	 * Read only by runQueryOnBackgroundThread, so a new position affects ordering from the next
	 * filter query onward.
	 */
	public void setCurrentPosition(Odv curPos) {
		this.currentPosition = curPos;
	}

	public boolean cyclePathIsDownloading(long id) {
		return currentState.containsKey(id);
	}
	
	@Override
	public long getItemId(int position) {
		long result = 0;
		if(sectionType.equals(SectionType.REGION)){
			if(getCursor() != null && getCursor().moveToPosition(position)){
				result = getCursor().getLong(getCursor().getColumnIndex("cyclepath_id"));
			}
		}else{
			result = super.getItemId(position);
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		long cyclePathID = getItemId(position);
		CyclePath cyclePath = dbhelper.getCyclePath(cyclePathID);
		dbhelper.loadPartialTrips(cyclePath);

		return cyclePath;
	}

	public boolean isInEditMode() {
		return inEditMode;
	}

	public void setInEditMode(boolean inEditMode) {
		this.inEditMode = inEditMode;
	}

	/**
	 * Explains a download error: with an anchor view it shows a white-text popup, with no anchor a
	 * short toast. Code 999 shows the SD card error string, 998 the unexpected-error string (popup
	 * only), and any other code the I18n text under "Error_Http" plus the code.
	 */
	class DownloadErrorImageViewClickListener implements View.OnClickListener{
		long errorCode;
		View anchor;
		public DownloadErrorImageViewClickListener(long errorCode, View anchor){
			this.errorCode = errorCode;
			this.anchor = anchor;
		}

		@Override
		public void onClick(View v) {
			if(anchor != null){
				TextView tv = new TextView(anchor.getContext());
				tv.setFocusable(false);
				if(errorCode == 999){
					tv.setText(parent.getResources().getString(R.string.generic_sd_card_error));
				}else if(errorCode == 998){
					tv.setText(parent.getResources().getString(R.string.unexpected_error));
				}else{
					tv.setText(I18n.get("Error_Http"+errorCode));
				}
				tv.setTextColor(Color.WHITE);
				TutorPopup tp = new TutorPopup(anchor);
				tp.addView(tv);
				tp.show();

			}else{
				if(errorCode == 999){
					Toast.makeText(v.getContext(), v.getContext().getString(R.string.generic_sd_card_error), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(v.getContext(), I18n.get("Error_Http"+errorCode), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
