/*
 * Shows the user's saved cycle paths, either their own routes or official cycle paths depending on
 * the inherited listType, and drives the action bar for the list, imported-GPX and offline-map
 * states. A switch method builds a fresh SavedCyclePathListAdapter, wires its click, long-click
 * and tile-download handlers, and attaches it to the list. reloadCyclePathList then fills that
 * adapter from the database, adding elevation data read from disk, and updateActionbar adds an
 * Edit toggle when the list is not empty. Download listeners are registered on the app for both
 * list adapters and are registered again in onResume.
 */
package com.ixvatro.bayernnetz;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.bayernnetz.ui.list.SavedCyclePathListAdapter;
import com.ixvatro.bayernnetz.ui.view.SavedCyclePathView;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.lists.GPXImportedTrackListAdapter;
import com.ixvatro.cycleCommon.lists.OfflineMapRegionListAdapter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.template.MainScreen;
import com.ixvatro.cycleCommon.template.TabbedFavorites;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.dialogs.BatchDeletionDialog;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BfROfflineActivity extends TabbedFavorites {


	 /**
	  * Adapter of the saved-paths list; it is replaced each time a switch method runs, and
	  * reloadCyclePathList writes into it, so one of those methods must have run before any
	  * reload.
	  */
	 private SavedCyclePathListAdapter cyclePathListAdapter;

	 /**
	  * Reads each adapter from its ListView rather than from the field, so it also covers the GPX
	  * list, which this class never stores; a list absent from the current layout is skipped.
	  */
	 @Override
	 protected void addDownloadListener(){
		 ListView listView = (ListView) findViewById(R.id.list);
			if (listView != null){
				SavedCyclePathListAdapter cyclePathListAdapter = (SavedCyclePathListAdapter)listView.getAdapter();
				// The app returns its map of downloads already in progress; passing it to the
				// adapter lets rows show their download state at once instead of waiting for the
				// next progress event.
				Map<CyclePath,DownloadState> currentDownloads = this.getCycleCommonApp().addDownloadListener(cyclePathListAdapter);
				cyclePathListAdapter.setCurrentDownloads(currentDownloads);
			}
			
		   // Same registration for the imported-GPX list, using its own adapter type.
		   listView = (ListView) findViewById(R.id.gpx_list);
			if (listView != null){
				GPXImportedTrackListAdapter gpxListAdapter = (GPXImportedTrackListAdapter)listView.getAdapter();
				Map<CyclePath,DownloadState> currentDownloads = this.getCycleCommonApp().addDownloadListener(gpxListAdapter);
				gpxListAdapter.setCurrentDownloads(currentDownloads);
			}  
	 }
	 
	 
	 /**
	  * Menu item id 1 opens the info page; every other id falls through to the superclass, whose
	  * result is returned unchanged.
	  */
	 @Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			boolean result = true;
			if (item.getItemId() == 1) {
				Intent i = new Intent(getApplicationContext(), BfRInfoPage.class);
				startActivity(i);
				// The slide animation replaces the default activity transition and must follow
				// startActivity to take effect.
				overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
			} else {
				result = super.onMenuItemSelected(featureId, item);
			}
			return result;
		}
	 
	 @Override
		protected void onResume() {
			super.onResume();
			
			// Reloading and the action bar are refreshed on resume only in state 1; the download
			// listeners removed on pause are registered again for both lists (states 1 and 3).
			if (currentState == STATE_LIST){
				reloadCyclePathList();
				updateActionbar();
				 addDownloadListener();
			} else if (currentState == STATE_GPX) {
				addDownloadListener();
			}
			
		}
	 
	 /**
	  * Returns the whole file as a string, or null when opening or reading it throws an
	  * IOException; a failure while closing is only printed and does not change the result.
	  */
	 protected String readFromFile(File f){
			String xml =null;
			 FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				xml = TextHelper.readFully(in);
			} catch (IOException e) {
				// an unreadable file yields null
				xml = null;
			} finally  {
				// in stays null if the FileInputStream constructor threw, so there is nothing to
				// close in that case.
				if (in != null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return xml;
		}
			
			
			/**
			 * Rebuilds the adapter's contents from the database, discarding whatever rows it held
			 * before.
			 */
			private void reloadCyclePathList() {
				cyclePathListAdapter.clear();
				CyclePathDBHelper dbHelper = getCycleCommonApp().getDBHelper();
				
				List<CyclePath> savedCyclepaths = null;
				
				// listType 2 loads the user's own routes and listType 1 the official cycle paths;
				// any other value leaves savedCyclepaths null, so the list ends up empty after the
				// clear above.
				if (listType == 2)
					savedCyclepaths = dbHelper.getSavedOwnRoutesAsList();
				else if (listType == 1)
					savedCyclepaths = dbHelper.getSavedOfficialCyclePathsAsList();

				if (savedCyclepaths != null) {
					for (CyclePath cp : savedCyclepaths) {
						// Partial trips are loaded only when a path does not have them yet, so
						// paths that arrive with them already loaded are not queried again.
						if (!cp.isPartialTripsLoaded())
							dbHelper.loadPartialTrips(cp);
						estimateSize(cp);
						        //get the height profile, if it exists
						        File dir = new File( new File( new File(getExternalFilesDir(null), "cyclepaths"), ""+CyclePathCursorAdapter.VERSION), "customTrips"  );
								File f = new File(dir, cp.getId() + ".elevation");
								if (f.exists()){
									String xml = readFromFile(f);
									// A missing or unreadable elevation file leaves the path
									// without elevation data; the path is still added to the list.
									if (xml != null){
										ElevationData data = new ElevationData();
										ElevationRequestResponseHandler elevHandler = new ElevationRequestResponseHandler(data);
										// The XML text is turned into bytes with the platform
										// default charset and parsed by a handler built around
										// data, which is then attached to the path.
										HttpRequest.parseXmlResponse(xml.getBytes(), elevHandler);
										cp.setElevationData(data);
									}
								}
						cyclePathListAdapter.add(cp);
					}
				}
			}
	 
		/**
		 * Shows a progress dialog while a CyclePathRemover deletes one path, then refreshes the
		 * list and, if it became empty, leaves edit mode and rebuilds the action bar.
		 */
		@Override
		protected void removeCyclePath(CyclePath cyclePath) {
			CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this);
	        builder.setTitle(cyclePath.getTitle());
	        builder.setShowProgress(true);
	        builder.setMessage(R.string.deleting);
	        // The dialog is shown before the remover starts and is held as final so the completion
	        // callback can dismiss it.
	        final Dialog dialog = builder.create();
	        
	        dialog.show(); 

			CyclePathRemover cpr = new CyclePathRemover(getCycleCommonApp().getDBHelper(), new IGenericProgressListener() {
				@Override
				public void onStarted() {}
				@Override
				public void onProgress(long progressKB, long totalKB) {}
				@Override
				public void onFinished(boolean successful, String error) {
					// onFinished may be delivered off the UI thread, so dismissing the dialog and
					// touching the list are posted to it.
					runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								dialog.dismiss();
								reloadCyclePathList();//reset list
								
								ListView list = (ListView) findViewById(R.id.list);
								// An empty list has nothing left to edit, so edit mode is switched
								// off and the action bar rebuilt, which drops the Edit button.
								if (list != null && list.getAdapter().getCount() == 0){
									// Flipping the flag only when it is true always ends with
									// inEditMode false.
									if (inEditMode){
										inEditMode = !inEditMode;
									}
									updateActionbar();
								}
							}
						});
				}
	      }, getApplicationContext());
			
			// Removal runs through execute; the result arrives only through the listener above.
			cpr.execute(cyclePath);
		}
		
	/**
	 * Unregisters the same adapters that addDownloadListener registers, each only if its list is
	 * in the current layout.
	 */
	@Override
	protected void removeDownloadListener() {
		ListView listView = (ListView) findViewById(R.id.list);
		if (listView != null) {
			SavedCyclePathListAdapter cyclePathListAdapter = (SavedCyclePathListAdapter) listView.getAdapter();
			this.getCycleCommonApp().removeDownloadListener(cyclePathListAdapter);
		}

		listView = (ListView) findViewById(R.id.gpx_list);
		if (listView != null) {
			GPXImportedTrackListAdapter gpxListAdapter = (GPXImportedTrackListAdapter) listView.getAdapter();
			this.getCycleCommonApp().removeDownloadListener(gpxListAdapter);
		}
		
	}
	 
	 @Override
	 protected void renameCyclePath(CyclePath cyclePath) {}
	 
	/**
	 * Handles pause and cancel requests coming from download rows; both ask the app to act and,
	 * when it reports success, redraw the saved-paths list.
	 */
	private final CyclePathTileDownloader.CyclePathDownloadUserActions cyclePathDownloadUserActions = new CyclePathTileDownloader.CyclePathDownloadUserActions() {

		@Override
		public void onPauseAction(final CyclePath cp, IGenericProgressListener listener) {
			// The listener passed in by the caller is not used; progress is tracked through this
			// new listener instead.
			BfROfflineActivity.this.getCycleCommonApp().pauseDownload(cp, new IGenericProgressListener() {

				@Override
				public void onStarted() {
				}

				@Override
				public void onProgress(long progressKB, long totalKB) {
				}

				@Override
				public void onFinished(boolean successful, String error) {
					MDVLogger.v("CycleCommonActivity", "CyclePathDownloadUserActions#onFinished " + successful);
					// A failed pause leaves the list untouched.
					if (successful) {
						ListView listView = (ListView) findViewById(R.id.list);
						if (listView != null) {
							SavedCyclePathListAdapter listAdapter = (SavedCyclePathListAdapter) listView.getAdapter();
							if (listAdapter != null) {
								// With no rows left, the action bar is cleared so no Edit button
								// remains for an empty list.
								if (listAdapter.getCount() == 0) {
									BfROfflineActivity.this.getActionBarController().clear();
								}
								listAdapter.notifyDataSetChanged();
							}
							
						}
					}
				}
			});
		}

		// Same handling as pause, but the app is asked to cancel the download instead.
		@Override
		public void onCancelAction(CyclePath cp) {
			BfROfflineActivity.this.getCycleCommonApp().cancelDownload(cp, new IGenericProgressListener() {

				@Override
				public void onStarted() {
				}

				@Override
				public void onProgress(long progressKB, long totalKB) {
				}

				@Override
				public void onFinished(boolean successful, String error) {
					MDVLogger.v("CycleCommonActivity", "CyclePathDownloadUserActions#onFinished " + successful);
					if (successful) {
						ListView listView = (ListView) findViewById(R.id.list);
						if (listView != null) {
							SavedCyclePathListAdapter listAdapter = (SavedCyclePathListAdapter) listView.getAdapter();
							if (listAdapter != null) {
								if (listAdapter.getCount() == 0) {
									BfROfflineActivity.this.getActionBarController().clear();
								}
								listAdapter.notifyDataSetChanged();
							}
							
						}
					}
				}
			});					
		}

		@Override
		public void onResumeAction(CyclePath cp) {
			
		}

	 };
	 

	/**
	 * Map tiles for the tapped row are downloaded only after the user confirms in the
	 * separate-save dialog; the clicked view must be a SavedCyclePathView.
	 */
	private final View.OnClickListener onMapTilesDownloadButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final SavedCyclePathView savedView = (SavedCyclePathView)v;
			showSeparateSaveConfirmationDialog(savedView.getCyclePath(), "map", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// At most two downloads may be active: with 0 or 1 active the download is
					// queued, and with 2 or more a long toast is shown and nothing is queued.
					if ( CyclePathTileDownloader.getActiveDownloads() < 2){
						// The list holds only "map", so only that tile set is requested for this
						// path.
						BfROfflineActivity.this.getCycleCommonApp().enqueueDownload(savedView.getCyclePath(), true, new ArrayList<String>(Arrays.asList("map")));
						// Registering again makes the adapters receive progress for the download
						// just queued.
						BfROfflineActivity.this.addDownloadListener();
					}else
					Toast.makeText(BfROfflineActivity.this, BfROfflineActivity.this.getResources().getString(R.string.toomany_active_downloads_long), Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	/**
	 * Same flow as the map button, but only the "sat" tile set is requested.
	 */
	private final View.OnClickListener onSatTilesDownloadButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final SavedCyclePathView savedView = (SavedCyclePathView)v;
			showSeparateSaveConfirmationDialog(savedView.getCyclePath(), "sat", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if ( CyclePathTileDownloader.getActiveDownloads() < 2){
						BfROfflineActivity.this.getCycleCommonApp().enqueueDownload(savedView.getCyclePath(), true, new ArrayList<String>(Arrays.asList("sat")));
						BfROfflineActivity.this.addDownloadListener();
					}else
						Toast.makeText(BfROfflineActivity.this, BfROfflineActivity.this.getResources().getString(R.string.toomany_active_downloads_long), Toast.LENGTH_LONG).show();
					}
			});
		}
	};

	/**
	 * Builds the list of the user's own routes; a row tap opens the route unless edit mode is on,
	 * and a long tap offers Rename and Delete.
	 */
	@Override
	protected void switchToOwnCycleRoutesList(final boolean inEditMode) {
		addTitleView();
			
		final ListView list = (ListView) findViewById(R.id.list);
		
		// The empty view appears whenever the adapter has no rows, for example when listType
		// matches neither case in reloadCyclePathList.
		list.setEmptyView(findViewById(R.id.cycle_paths_no_data));
		
		// The string is looked up by name; getIdentifier returns 0 when no such resource exists,
		// and the empty view then keeps its existing text.
		int resId = getResources().getIdentifier("saved_cycle_paths_list_empty_own", "string",
				getPackageName());
		if (resId > 0) {
			TextView tv = (TextView) findViewById(R.id.cycle_paths_no_data);
			tv.setText(resId);
		}
		
		
		// A new adapter is created on every switch, so the handlers set below belong to this list
		// alone.
		cyclePathListAdapter = new SavedCyclePathListAdapter(this);
		cyclePathListAdapter.setUserActionCallback(cyclePathDownloadUserActions);
		cyclePathListAdapter.setParent(list);
		cyclePathListAdapter.setMapTilesDownloadOnClickListener(onMapTilesDownloadButtonClicked);
		cyclePathListAdapter.setSatelliteTilesDownloadOnClickListener(onSatTilesDownloadButtonClicked);
		cyclePathListAdapter.setImageLoader(getCycleCommonApp().getImageLoader());
				
		// In edit mode a tap only updates the checked-state controls and rebinds the rename and
		// delete buttons; outside edit mode it opens the route on the main screen.
		cyclePathListAdapter.setViewOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (cyclePathListAdapter.isInEditMode()) {
					final Button _renameButton = (Button) findViewById(R.id.cycle_paths_rename_button);
					final LinearLayout _deleteOverlay = (LinearLayout) findViewById(R.id.cycle_paths_delete_view);
					if (_deleteOverlay != null) {

						// The delete overlay is shown only while at least one row is checked.
						if (cyclePathListAdapter.isAtLeastOneChecked()) {
							_deleteOverlay.setVisibility(View.VISIBLE);
						} else {
							_deleteOverlay.setVisibility(View.GONE);
						}

						// Rename is offered only when exactly one row is checked and that path is
						// not official; for example, two checked rows, or one official path, hide
						// the button.
						if (cyclePathListAdapter.isExactlyOneChecked() && !cyclePathListAdapter.getCheckedItems().get(0).isOfficialCyclePath()) {
							if (_renameButton != null) {
								_renameButton.setVisibility(View.VISIBLE);
							}
						} else {
							if (_renameButton != null) {
								_renameButton.setVisibility(View.GONE);
							}
						}
					}
					
					
					// The handler is bound again on every tap so that it reads the checked items
					// at the moment Rename is pressed.
					_renameButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The single checked path is the one renamed, matching the exactly-one
							// rule above.
							final CyclePath cp = cyclePathListAdapter.getCheckedItems().get(0);
							CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(BfROfflineActivity.this);
							builder.setTitle(R.string.rename);
							LinearLayout layout = new LinearLayout(BfROfflineActivity.this);
							getLayoutInflater().inflate(R.layout.rename_cyclepath, layout);
							builder.setContentView(layout);
							final EditText rename = (EditText)layout.findViewById(R.id.rename_cycle_path_edittext);
							rename.setText(cp.getTitle());
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									CyclePathDBHelper dbHelper = getCycleCommonApp().getDBHelper();
									dialog.dismiss();
									// The title is changed on the object and saved with
									// insertOrUpdateCyclePath, and the adapter is notified so the
									// row shows the new title.
									cp.setTitle(rename.getText().toString());
									dbHelper.insertOrUpdateCyclePath(cp);
									((SavedCyclePathListAdapter) list.getAdapter()).notifyDataSetChanged();
									_deleteOverlay.setVisibility(View.GONE);
								}
							});
							builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									((SavedCyclePathListAdapter) list.getAdapter()).notifyDataSetChanged();
								}
							});
							builder.create().show();
						}
					});
					
					
					// Deletes all checked paths at once through a BatchDeletionDialog.
					Button batchDeleteButton = (Button) findViewById(R.id.cycle_paths_delete_button);
					batchDeleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							final List<CyclePath> objectsToRemove = cyclePathListAdapter.getCheckedItems();
							// Ids are gathered into a set, so a path checked twice is sent once.
							Set<Long> cpIdsToRemove = new HashSet<Long>();
							for (CyclePath path : objectsToRemove) {
								cpIdsToRemove.add(path.getId());
							}
							BatchDeletionDialog dialog = new BatchDeletionDialog(BfROfflineActivity.this, getCycleCommonApp().getDBHelper());
							dialog.show(cpIdsToRemove, new IGenericProgressListener() {
								@Override
								public void onStarted() {
									
								}

								@Override
								public void onProgress(long progressKB, long totalKB) {
									
								}

								@Override
								public void onFinished(boolean successful, String error) {
									// The checked objects captured before deletion are removed
									// from the adapter on the UI thread, edit mode is left and the
									// action bar rebuilt for the new row count.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											cyclePathListAdapter.setInEditMode(false);
											_deleteOverlay.setVisibility(View.GONE);
											for (CyclePath path : objectsToRemove) {
												cyclePathListAdapter.remove(path);
											}
											cyclePathListAdapter.notifyDataSetChanged();
											updateActionbar();
										}
									});
								}
							});

						}
					});
				} else {
					// The selected path is handed over through GlobalDataManager, not through the
					// intent, so the main screen must read it under this key.
					CyclePath cyclePath = ((SavedCyclePathView)v).getCyclePath();
					GlobalDataManager.getInstance().saveGlobalValue(GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH, cyclePath);
					
					// The action string names the tab the main screen should switch to; here it is
					// the routing tab.
					Intent intent = new Intent(getApplicationContext(), MainScreen.getMainScreenInstanceClass());
					intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/routing");
					startActivity(intent);
				}
			}
		});
		
		// The long-tap menu has two items in this order: index 0 renames and index 1 deletes.
		cyclePathListAdapter.setViewOnLongClickListener( new View.OnLongClickListener()  {
			@Override
			public boolean onLongClick(View v) {
				
				final SavedCyclePathView view = (SavedCyclePathView)v;
				final CyclePath cyclePath = view.getCyclePath();

				CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(BfROfflineActivity.this);
				builder.setTitle(cyclePath.getTitle());
				
				TextView rename =  new TextView(getApplicationContext());
				rename.setText(R.string.rename);
				builder.addListItem(rename, true);
				
				
				TextView tv =  new TextView(getApplicationContext());
				tv.setText(R.string.delete);
				builder.addListItem(tv, true);
				

				builder.setOnClickListener(new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                // which is the index of the chosen list item: 0 opens the same rename
		                // dialog used in edit mode, for the long-tapped path.
		                if (which == 0){
		                	CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(BfROfflineActivity.this);
							builder.setTitle(R.string.rename);
							LinearLayout layout = new LinearLayout(BfROfflineActivity.this);
							getLayoutInflater().inflate(R.layout.rename_cyclepath, layout);
							builder.setContentView(layout);
							final EditText rename = (EditText)layout.findViewById(R.id.rename_cycle_path_edittext);
							rename.setText(cyclePath.getTitle());
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									CyclePathDBHelper dbHelper = getCycleCommonApp().getDBHelper();
									dialog.dismiss();
									cyclePath.setTitle(rename.getText().toString());
									dbHelper.insertOrUpdateCyclePath(cyclePath);
									((SavedCyclePathListAdapter) list.getAdapter()).notifyDataSetChanged();
								}
							});
							builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									((SavedCyclePathListAdapter) list.getAdapter()).notifyDataSetChanged();
								}
							});
							builder.create().show();
		                }else if (which == 1){
		                	removeCyclePath(cyclePath);
		                }
		            }
		        });
				
				 Dialog alert = builder.create();
				 alert.show();
				return true;
			}
		});
		
		// The adapter must be attached before updateActionbar, which reads the adapter from the
		// ListView to decide whether to add the Edit button.
		list.setAdapter(cyclePathListAdapter);
		
		// reloadCyclePathList fills the field adapter, which is this same object, so the attached
		// list shows the loaded rows.
		reloadCyclePathList();
		updateActionbar();
	}
		

	/**
	 * Builds the list of saved official cycle paths with the same edit-mode controls as the
	 * own-routes list, a different empty text, a different target tab and a long-tap menu that
	 * only deletes.
	 */
	@Override
	protected void switchToSavedOfficialCyclepathsList(boolean inEditMode) {
		addTitleView();
			
		final ListView list = (ListView) findViewById(R.id.list);
		
		list.setEmptyView(findViewById(R.id.cycle_paths_no_data));
		
		// Same name-based lookup as for own routes, using the official-list empty text.
		int resId = getResources().getIdentifier("saved_cycle_paths_list_empty_official", "string",
				getPackageName());
		if (resId > 0) {
			TextView tv = (TextView) findViewById(R.id.cycle_paths_no_data);
			tv.setText(resId);
		}
		
		
		cyclePathListAdapter = new SavedCyclePathListAdapter(this);
		cyclePathListAdapter.setUserActionCallback(cyclePathDownloadUserActions);
		cyclePathListAdapter.setParent(list);
		cyclePathListAdapter.setMapTilesDownloadOnClickListener(onMapTilesDownloadButtonClicked);
		cyclePathListAdapter.setSatelliteTilesDownloadOnClickListener(onSatTilesDownloadButtonClicked);
		cyclePathListAdapter.setImageLoader(getCycleCommonApp().getImageLoader());
				
		cyclePathListAdapter.setViewOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (cyclePathListAdapter.isInEditMode()) {
					final Button _renameButton = (Button) findViewById(R.id.cycle_paths_rename_button);
					final LinearLayout _deleteOverlay = (LinearLayout) findViewById(R.id.cycle_paths_delete_view);
					if (_deleteOverlay != null) {

						if (cyclePathListAdapter.isAtLeastOneChecked()) {
							_deleteOverlay.setVisibility(View.VISIBLE);
						} else {
							_deleteOverlay.setVisibility(View.GONE);
						}

						// Official paths never get the Rename button here, since the check rejects
						// them.
						if (cyclePathListAdapter.isExactlyOneChecked() && !cyclePathListAdapter.getCheckedItems().get(0).isOfficialCyclePath()) {
							if (_renameButton != null) {
								_renameButton.setVisibility(View.VISIBLE);
							}
						} else {
							if (_renameButton != null) {
								_renameButton.setVisibility(View.GONE);
							}
						}
					}
					
					
					_renameButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final CyclePath cp = cyclePathListAdapter.getCheckedItems().get(0);
							CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(BfROfflineActivity.this);
							builder.setTitle(R.string.rename);
							LinearLayout layout = new LinearLayout(BfROfflineActivity.this);
							getLayoutInflater().inflate(R.layout.rename_cyclepath, layout);
							builder.setContentView(layout);
							final EditText rename = (EditText)layout.findViewById(R.id.rename_cycle_path_edittext);
							rename.setText(cp.getTitle());
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									CyclePathDBHelper dbHelper = getCycleCommonApp().getDBHelper();
									dialog.dismiss();
									cp.setTitle(rename.getText().toString());
									dbHelper.insertOrUpdateCyclePath(cp);
									((SavedCyclePathListAdapter) list.getAdapter()).notifyDataSetChanged();
									_deleteOverlay.setVisibility(View.GONE);
								}
							});
							builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									((SavedCyclePathListAdapter) list.getAdapter()).notifyDataSetChanged();
								}
							});
							builder.create().show();
						}
					});
					
					
					Button batchDeleteButton = (Button) findViewById(R.id.cycle_paths_delete_button);
					batchDeleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							final List<CyclePath> objectsToRemove = cyclePathListAdapter.getCheckedItems();
							Set<Long> cpIdsToRemove = new HashSet<Long>();
							for (CyclePath path : objectsToRemove) {
								cpIdsToRemove.add(path.getId());
							}
							BatchDeletionDialog dialog = new BatchDeletionDialog(BfROfflineActivity.this, getCycleCommonApp().getDBHelper());
							dialog.show(cpIdsToRemove, new IGenericProgressListener() {
								@Override
								public void onStarted() {
									
								}

								@Override
								public void onProgress(long progressKB, long totalKB) {
									
								}

								@Override
								public void onFinished(boolean successful, String error) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											cyclePathListAdapter.setInEditMode(false);
											_deleteOverlay.setVisibility(View.GONE);
											for (CyclePath path : objectsToRemove) {
												cyclePathListAdapter.remove(path);
											}
											cyclePathListAdapter.notifyDataSetChanged();
											updateActionbar();
										}
									});
								}
							});

						}
					});
				} else {
					// The path is handed over under the official-path key, and the intent action
					// below selects the official cycle paths tab.
					final SavedCyclePathView view = (SavedCyclePathView)v;
					final CyclePath cyclePath = view.getCyclePath();
					GlobalDataManager.getInstance().saveGlobalValue(TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH, cyclePath);
					
					Intent intent = new Intent(getApplicationContext(), MainScreen.getMainScreenInstanceClass());
					intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/officialCyclePaths");
					startActivity(intent);
					
				}
			}
		});
		
		// The long-tap menu holds a single Delete item.
		cyclePathListAdapter.setViewOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				
				final SavedCyclePathView view = (SavedCyclePathView)v;
				final CyclePath cyclePath = view.getCyclePath();

				CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(BfROfflineActivity.this);
				builder.setTitle(cyclePath.getTitle());
				
				
				
				TextView tv =  new TextView(getApplicationContext());
				tv.setText(R.string.delete);
				builder.addListItem(tv, true);
				

				// which is not checked, so any choice in this one-item menu deletes the path.
				builder.setOnClickListener(new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
	                	removeCyclePath(cyclePath);
		            }
		        });
				
				 Dialog alert = builder.create();
				 alert.show();
				return true;
			}
		});
		
		// Attached before the reload and updateActionbar for the same reason as in the own-routes
		// list.
		list.setAdapter(cyclePathListAdapter);
		
		reloadCyclePathList();
		
		updateActionbar();
	}
		
	
	/**
	 * Rebuilds the action bar for the current state; an Edit toggle is added only when that
	 * state's list exists and has at least one row.
	 */
	@Override
	protected void updateActionbar() {
		// Clearing first keeps repeated calls from stacking several Edit buttons.
		getActionBarController().clear();

		if (currentState == STATE_LIST) {

			ListView listView = (ListView) findViewById(R.id.list);
			// An empty or missing saved-paths list leaves the action bar empty.
			if (listView != null && listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
				final SavedCyclePathListAdapter cyclePathAdapter = (SavedCyclePathListAdapter) listView.getAdapter();
				final Button editButton = new Button(getApplicationContext());
				editButton.setText(R.string.edit);
				editButton.setSelected(cyclePathAdapter.isInEditMode());
				editButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The toggle flips the adapter's edit mode, and the button's selected
						// state mirrors it, so the button reads as pressed while editing.
						cyclePathAdapter.setInEditMode(!cyclePathAdapter.isInEditMode());
						editButton.setSelected(cyclePathAdapter.isInEditMode());
						
						// Leaving edit mode hides the delete overlay, since it only applies while
						// rows can be checked.
						if (!cyclePathAdapter.isInEditMode()){
							LinearLayout ll =(LinearLayout)findViewById(R.id.cycle_paths_delete_view);
							ll.setVisibility(View.GONE);
						}
						
						cyclePathAdapter.notifyDataSetChanged();
					}
				});

				getActionBarController().addAction(editButton, -2, false);
			}

		

		} else if (currentState == STATE_GPX) {
			// GPX state: the same toggle for the imported-track list, where the views are redrawn
			// with invalidateViews.
			final ListView listView = (ListView) findViewById(R.id.gpx_list);
			if (listView != null && listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {

				final GPXImportedTrackListAdapter gpxAdapter = (GPXImportedTrackListAdapter) listView.getAdapter();
				final Button editButton = new Button(getApplicationContext());
				editButton.setText(R.string.edit);
				editButton.setSelected(gpxAdapter.isInEditMode());
				editButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gpxAdapter.setInEditMode(!gpxAdapter.isInEditMode());
						editButton.setSelected(gpxAdapter.isInEditMode());
						listView.invalidateViews();
						LinearLayout deleteOverlay = (LinearLayout) findViewById(R.id.gpx_delete_overlay);
						if (deleteOverlay != null) {
							// Outside edit mode the overlay is hidden; inside it, the rename
							// button is shown only when exactly one track is checked.
							if (!((GPXImportedTrackListAdapter) listView.getAdapter()).isInEditMode()) {
								deleteOverlay.setVisibility(View.GONE);
							} else {
								//only allow one to be changed
								if (((GPXImportedTrackListAdapter) listView.getAdapter()).isExactlyOneChecked()) {
									deleteOverlay.findViewById(R.id.gpx_rename_button).setVisibility(View.VISIBLE);
								} else {
									deleteOverlay.findViewById(R.id.gpx_rename_button).setVisibility(View.GONE);
								}

							}
						}
					}
				});

				getActionBarController().addAction(editButton, -2, false);
			}
		

		}else if (currentState == STATE_MAPDOWNLOAD){
			// Offline-map state: the toggle only hides the overlay when edit mode is left and
			// shows nothing extra when it is entered.
			final ListView listView = (ListView) findViewById(R.id.offline_map_region_list);
			if (listView != null && listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {

				final OfflineMapRegionListAdapter offlineMapAdapter = (OfflineMapRegionListAdapter) listView.getAdapter();
				final Button editButton = new Button(getApplicationContext());
				editButton.setText(R.string.edit);
				editButton.setSelected(offlineMapAdapter.isInEditMode());
				editButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						offlineMapAdapter.setInEditMode(!offlineMapAdapter.isInEditMode());
						editButton.setSelected(offlineMapAdapter.isInEditMode());
						listView.invalidateViews();
						LinearLayout deleteOverlay = (LinearLayout) findViewById(R.id.offlinemap_delete_overlay);
						if (deleteOverlay != null) {
							if (!((OfflineMapRegionListAdapter) listView.getAdapter()).isInEditMode()) {
								deleteOverlay.setVisibility(View.GONE);
							} 
						}
					}
				});

				getActionBarController().addAction(editButton, -2, false);
			}
		}
		
	}
}
