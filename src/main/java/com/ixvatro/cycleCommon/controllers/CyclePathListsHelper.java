/*
 * Chooses a cursor of cycle paths from the database helper based on list type and sorting state.
 * It wraps the cursor in a new cursor adapter and installs that adapter, with the click and
 * long-click listeners, on the given list view. The helper keeps the last adapter it built so the
 * next call can remove it from the app's download listeners before replacing it. Only the saved
 * official paths and own routes lists register the new adapter for download updates.
 */
package com.ixvatro.cycleCommon.controllers;

import android.database.Cursor;
import android.os.SystemClock;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter.SectionType;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.ContextMenuEditCyclePath;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader.CyclePathDownloadUserActions;
import com.ixvatro.efa.basic.Odv;

import java.util.Set;

public class CyclePathListsHelper
{

	public static final int SORTING_STATE_A_Z = 0;
	public static final int SORTING_STATE_REGIONAL = 1;
	public static final int SORTING_STATE_SURROUNDING = 2;
	public static final int SORTING_STATE_LENGTH = 3;
    public static final int SORTING_STATE_ELEVATION = 4;
	
	
	public static final int TYPE_OFFICIAL_CYCLE_PATHS = 0;
	public static final int TYPE_OFFICIAL_CYCLE_PATHS_JUSTTITLE = 3;
	
	public static final int TYPE_SAVED_OFFICIAL_CYCLE_PATHS = 1;
	public static final int TYPE_OWN_ROUTES = 2;
	
	/**
	 * Adapter from the previous call, kept only so it can be unregistered as a download listener
	 * before a new one replaces it.
	 */
	private CyclePathCursorAdapter listAdapter;
	
	public Cursor changeDisplayedData(CycleCommonApp app, CyclePathDownloadUserActions downloadActions, int sortingState, int cyclepathType, Odv currentLocation, boolean calculateDistances, ListView listView, OnItemClickListener itemCLlistener, boolean editingMode, OnItemLongClickListener listener, ContextMenuEditCyclePath contextmenueditCL, OnCheckedChangeListener checkedChangedListener, Set<Long> selectedPaths)
	{
		long begin = SystemClock.elapsedRealtime();
		
		// Unregister first so the app does not keep the replaced adapter among its download
		// listeners.
		if (listAdapter != null)
			app.removeDownloadListener(listAdapter);
		
		Cursor cursor = null;
		CyclePathDBHelper dbHelper = app.getDBHelper();
		
		SectionType sectionType = null;
		boolean downloadable = false;
		// The list type is checked before the sorting state. For own routes and saved official
		// paths the sorting state is ignored, the sections are always alphanumeric, and only these
		// two types are marked downloadable.
		if (cyclepathType == TYPE_OWN_ROUTES)
		{
			cursor = dbHelper.getSavedOwnRoutes();
			sectionType = SectionType.ALPHA_NUMERIC;
			downloadable = true;
		} else if (cyclepathType == TYPE_SAVED_OFFICIAL_CYCLE_PATHS)
		{
			cursor = dbHelper.getSavedOfficialCyclePaths();
			sectionType = SectionType.ALPHA_NUMERIC;
			downloadable = true;
		} else if (sortingState == SORTING_STATE_A_Z)
		{
			cursor = dbHelper.getOfficialCyclePaths("title");
			sectionType = SectionType.ALPHA_NUMERIC;
		} else if (sortingState == SORTING_STATE_REGIONAL)
		{
			cursor = dbHelper.getOfficialCyclePaths("region");
			sectionType = SectionType.REGION;
		} else if (sortingState == SORTING_STATE_SURROUNDING)
		{
			sectionType = SectionType.DISTANCE;
			// Without a location the cursor stays null and the adapter wraps a null cursor. A
			// sorting state outside the five constants leaves both the cursor and the section type
			// null in the same way.
			if (currentLocation != null)
				cursor = dbHelper.getOfficialCyclePathsOrderedByDistance(currentLocation, calculateDistances);
		} else if (sortingState == SORTING_STATE_LENGTH)
		{
			cursor = dbHelper.getOfficialCyclePaths("length");
            sectionType = SectionType.NONE;
		} else if (sortingState == SORTING_STATE_ELEVATION)
		{
			cursor = dbHelper.getOfficialCyclePaths("total_upward");
            sectionType = SectionType.NONE;
		}
		
	
		listAdapter = new CyclePathCursorAdapter(downloadActions, app.getImageLoader(), listView, dbHelper,  app.getApplicationContext(), cursor, sectionType, cyclepathType, checkedChangedListener, selectedPaths, editingMode, contextmenueditCL);
		// The position is handed to the adapter only when it is known.
		if (currentLocation != null)
			listAdapter.setCurrentPosition(currentLocation);
			
		// addDownloadListener registers the adapter and returns the downloads already in progress,
		// which seed the adapter's download state.
		if (downloadable)
			listAdapter.setCurrentDownloads(app.addDownloadListener(listAdapter));
		
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(itemCLlistener);
		listView.setOnItemLongClickListener(listener);
		MDVLogger.v("BENCHMARK", "CyclePathListsHelper#changeDisplayedData took " + (SystemClock.elapsedRealtime() - begin));
		// Returns the same cursor the adapter wraps, which may be null.
		return cursor;
	}

	

}
