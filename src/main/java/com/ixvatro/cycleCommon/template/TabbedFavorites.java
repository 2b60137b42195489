/*
 * Implements the favorites screen as a small state machine over one content container. The screen
 * starts on a menu and can move to a cycle path list (own routes or saved official paths),
 * imported GPX tracks, or offline map regions. Each switchTo method sets currentState, clears the
 * container, inflates that screen's layout, wires its adapter and rebuilds the action bar through
 * updateActionbar. Shared state includes inEditMode, the checkboxes set of selected cycle path
 * IDs, and the inherited listType and currentState fields. On the list screens the list adapter is
 * registered for download events while the screen is shown, and unregistered on pause and when
 * returning to the menu.
 */
package com.ixvatro.cycleCommon.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.gpx.GPXManager;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathListsHelper;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.lists.GPXImportedTrackListAdapter;
import com.ixvatro.cycleCommon.lists.OfflineMapRegionListAdapter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.offline.OfflineMapRegionManager;
import com.ixvatro.cycleCommon.offline.OfflineMapRegions;
import com.ixvatro.cycleCommon.ui.ContextMenuEditCyclePath;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.dialogs.BatchDeletionDialog;
import com.ixvatro.cycleCommon.ui.dialogs.OfflineMapRegionDeletionDialog;
import com.ixvatro.cycleCommon.ui.dialogs.OfflineMapRegionDownloadDialog;
import com.ixvatro.cycleCommon.ui.view.GPXImportedTrackView;
import com.ixvatro.cycleCommon.ui.view.OfflineMapRegionView;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * listType and currentState are inherited fields. This class writes them to pick the screen and
 * the list content, and reads them back in onResume, onBackPressed and updateActionbar.
 */
public class TabbedFavorites extends CyclepathsListBaseActivity {

	/**
	 * These are the GlobalDataManager keys under which a tapped list row is stored before the main
	 * screen starts. Own routes use the first key and official saved paths the second; the main
	 * screen reads the value back under the same key.
	 */
	public static String GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH = "TabbedFavorites.selectedCyclePath";
	public static String GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH = "TabbedFavorites.selectedOfficialCyclePath";

	/**
	 * Created lazily in switchToList, so it is null until a cycle path list is first opened. Both
	 * list-filling methods call it without a null check and depend on switchToList having run
	 * first.
	 */
	private CyclePathListsHelper cyclePathListsHelper;

	/**
	 * Assigned in switchToMenu only when the menu layout has an owncyclepaths_menu_downloadMaps
	 * id. The map-download screen and deleteOfflineMapRegions use it, and that screen is reached
	 * only from that menu entry.
	 */
	protected OfflineMapRegionManager offlineMapRegionsManager;

	CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton checkboxes, boolean isChecked) {
			//unused, the selection is tracked via the checkboxes set
		}

	};

	/**
	 * Holds the IDs of cycle paths selected in edit mode, and is passed live to the list helper
	 * and to BatchDeletionDialog. TreeSet keeps the IDs sorted, so iterator().next() returns the
	 * smallest ID, which is the only one when size is 1. It is cleared on leaving edit mode, on
	 * returning to the menu, after a batch delete and after a rename.
	 */
	Set<Long> checkboxes = new TreeSet<Long>();

	/**
	 * Callback for the edit functionality.
	 */
	private final ContextMenuEditCyclePath contextMenuEditCyclePathListener = new ContextMenuEditCyclePath() {
		@Override
		public void onClicked(long cyclePathID) {
			// The path is loaded from the database by its ID, so the menu shows the stored title
			// and official flag rather than the data of the cursor row.
			CyclePath cyclePath = getCycleCommonApp().getDBHelper().getCyclePath(cyclePathID);
			showEditCyclePathContextMenu(cyclePath);
		}
	};

	/**
	 * Handles the user actions on download rows in the cycle path lists. Cancel refreshes the list
	 * once the app reports success, pause forwards the caller's listener, and resume is limited by
	 * the number of active downloads.
	 */
	private final CyclePathDownloader.CyclePathDownloadUserActions cyclePathDownloadUserActions = new CyclePathDownloader.CyclePathDownloadUserActions() {
		@Override
		public void onCancelAction(final CyclePath cp) {
			getCycleCommonApp().cancelDownload(cp, new IGenericProgressListener() {
				@Override
				public void onProgress(long i, long max) {
					/*
					 * NO OP
					 */
				}

				@Override
				public void onFinished(boolean ok, String errorMessage) {
					MDVLogger.v("CycleCommonActivity", "CyclePathDownloadUserActions#onFinished "+ ok);
					// The list is refreshed only on a successful cancel. If the adapter shows no
					// rows at that point, the action bar is cleared so that no Edit action stays
					// for an empty list.
					if (ok) {
						ListView list = (ListView) findViewById(R.id.list);
						if (list != null) {
							CyclePathCursorAdapter cursorAdapter = (CyclePathCursorAdapter)list.getAdapter();
							if (cursorAdapter != null) {
								if (cursorAdapter.getCount() == 0) {
									getActionBarController().clear();
								}
								// Requery reloads the cursor from the database, so the cancelled
								// download's row shows its new state; invalidate then redraws the
								// list.
								cursorAdapter.getCursor().requery();
								list.invalidate();
							}
						}
					}
				}

				@Override
				public void onStarted() {
					/*
					 * NO OP
					 */
				}
			});
		}

		@Override
		public void onPauseAction(final CyclePath cp, IGenericProgressListener listener) {
			getCycleCommonApp().pauseDownload(cp, listener);
		}

		@Override
		public void onResumeAction(final CyclePath cp) {
			// At most two downloads may run at once. With 0 or 1 active the resume goes ahead;
			// with 2 a toast is shown instead. After a resume the adapter is registered again, so
			// the resumed download's progress reaches the rows.
			if (CyclePathDownloader.getActiveDownloads() < 2) {
				ListView list = (ListView) findViewById(R.id.list);
				getCycleCommonApp().resumeDownload(cp);
				if (list != null) {
					CyclePathCursorAdapter cursorAdapter = (CyclePathCursorAdapter)list.getAdapter();
					if (cursorAdapter != null) {
						getCycleCommonApp().addDownloadListener(cursorAdapter);
					}
				}
			}
			else {
				// The toast is posted through runOnUiThread, so it is shown on the UI thread
				// whichever thread calls this action.
				runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										TabbedFavorites.this, getResources().getString(R.string.toomany_active_downloads), Toast.LENGTH_LONG).show();

							}
						});
			}
		}
	};

	/**
	 * Handles the user actions on GPX track rows. Only pause does work with the caller's listener;
	 * cancel passes a listener that ignores every callback, and resume does nothing.
	 */
	private final CyclePathTileDownloader.CyclePathDownloadUserActions gpxUserActionCallback = new CyclePathTileDownloader.CyclePathDownloadUserActions() {
		@Override
		public void onCancelAction(final CyclePath cp) {
			getCycleCommonApp().cancelDownload(cp,
					new IGenericProgressListener() {
						@Override
						public void onProgress(long i, long max) {
							/*
							 * NO OP
							 */
						}

						@Override
						public void onFinished(boolean ok, String errorMessage) {
							/*
							 * NO OP
							 */
						}

						@Override
						public void onStarted() {
							/*
							 * NO OP
							 */
						}
					});
		}

		@Override
		public void onPauseAction(CyclePath cp, IGenericProgressListener listener) {
			getCycleCommonApp().pauseDownload(cp, listener);
		}

		@Override
		public void onResumeAction(CyclePath cp) {
			/*
			 * NO OP
			 */
		}
	};

	/**
	 * Converts the tapped GPX into a CyclePath and asks for confirmation with an estimated size.
	 * On confirmation it queues a tile download limited to the "map" layer, but only while fewer
	 * than two tile downloads are active; otherwise it shows a toast.
	 */
	private final View.OnClickListener onGPXMapTilesDownloadButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			final GPXImportedTrackView savedView = (GPXImportedTrackView) v;
			final CyclePath cyclePath = CyclePath.fromGPX(savedView.getGPX(), TabbedFavorites.this);

			showSeparateSaveConfirmationDialog(cyclePath, "map", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					if (CyclePathTileDownloader.getActiveDownloads() < 2) {
						getCycleCommonApp().enqueueDownload(cyclePath, true, new ArrayList<String>(Arrays.asList("map")));
						// Registers the cycle path list adapter for download events, so a row
						// already shown for this path gets its state.
						addDownloadListener();
					}
					else {
						Toast.makeText(
								TabbedFavorites.this,
								getResources().getString(R.string.toomany_active_downloads_long),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	};

	/**
	 * Works the same as the map-tile handler but queues the "sat" layer. The confirmation dialog
	 * then shows the satellite size that is derived from the map estimate.
	 */
	private final View.OnClickListener onGPXSatTilesDownloadButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			final GPXImportedTrackView savedView = (GPXImportedTrackView) v;
			final CyclePath cyclePath = CyclePath.fromGPX(savedView.getGPX(), TabbedFavorites.this);

			showSeparateSaveConfirmationDialog(cyclePath, "sat", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					if (CyclePathTileDownloader.getActiveDownloads() < 2) {
						getCycleCommonApp().enqueueDownload(CyclePath.fromGPX(savedView.getGPX(), TabbedFavorites.this), true, new ArrayList<String>(Arrays.asList("sat")));
						addDownloadListener();
					}
					else {
						Toast.makeText(
								TabbedFavorites.this, getResources().getString(R.string.toomany_active_downloads_long), Toast.LENGTH_LONG).show();

					}
				}
			});
		}
	};

	/**
	 * Edit mode of the cycle path lists, where a row tap toggles its selection instead of opening
	 * it. The GPX and map-region screens keep their own edit mode in their adapters instead.
	 */
	protected boolean inEditMode = false;

	/**
	 * Sets the base-class flags searchBoxEnabled and updateViewsEnabled to false before onCreate
	 * runs, so they already hold when the base class sets itself up.
	 */
	public TabbedFavorites() {
		searchBoxEnabled = false;
		updateViewsEnabled = false;
	}

	/**
	 * Registers the adapter of R.id.list for download events and seeds it with the states the app
	 * returns. Rows for downloads that are already running therefore show their state at once.
	 * This does nothing when the current layout has no R.id.list.
	 */
	protected void addDownloadListener() {
		ListView list = (ListView) findViewById(R.id.list);
		if (list != null) {
			CyclePathCursorAdapter cursorAdapter = (CyclePathCursorAdapter)list.getAdapter();
			Map<CyclePath, DownloadState> currentStates = getCycleCommonApp().addDownloadListener(cursorAdapter);
			cursorAdapter.setCurrentDownloads(currentStates);
		}
	}

	/**
	 * Hides the button bar and shows the page title of the current list type instead.
	 */
	protected void addTitleView() {
		LinearLayout buttonBar = (LinearLayout) this.findViewById(R.id.cycle_paths_list_buttonbar);
		// Setting only INVISIBLE would still reserve the bar's space in the layout. The height and
		// margins are also set to 0, so the list moves up into that space.
		buttonBar.setVisibility(View.INVISIBLE);
		((RelativeLayout.LayoutParams)buttonBar.getLayoutParams()).height = 0;
		((RelativeLayout.LayoutParams)buttonBar.getLayoutParams()).setMargins(0, 0, 0, 0);



		TextView tv = (TextView) findViewById(R.id.cycle_paths_pagetitle);
		tv.setVisibility(View.VISIBLE);

		// listType 2 is the own-routes list and 1 the saved official paths, matching switchToList.
		// Any other value leaves the title text as inflated.
		if (listType == 2) {
			tv.setText(R.string.my_saved_cyclepaths);
		}
		else
			if (listType == 1) {
				tv.setText(R.string.my_cyclepaths);
			}

	}

	/**
	 * Deletes the regions one at a time, and it consumes the list it is given by removing its
	 * first entry on each call. The dialog for a region restarts this method when it is dismissed,
	 * so with three regions the dialogs for r1, r2 and r3 follow each other. The fourth call finds
	 * the list empty and refreshes the region list adapter.
	 */
	private void deleteOfflineMapRegions(final List<OfflineMapRegions.Region> regions) {
		if (regions.size() > 0) {
			final OfflineMapRegions.Region region = regions.remove(0);
			OfflineMapRegionDeletionDialog deletionDialog = new OfflineMapRegionDeletionDialog(this, region);
			deletionDialog.setUi(this);
			// The dialog is made the manager's listener before startDeletionOfRegion, so it gets
			// the progress from the very start.
			offlineMapRegionsManager.setDownloadListener(deletionDialog);
			deletionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					deleteOfflineMapRegions(regions);
				}
			});
			deletionDialog.show();
			offlineMapRegionsManager.startDeletionOfRegion(region);
		}
		else {
			final ListView list = (ListView) findViewById(R.id.offline_map_region_list);
			((OfflineMapRegionListAdapter)list.getAdapter()).refreshList();
		}
	}

	/**
	 * Toggles the tapped row's ID in checkboxes, then updates the delete bar and the rename button
	 * to match the new selection. It also rebinds the rename and delete handlers. Rows whose path
	 * is still downloading cannot be selected.
	 */
	private void editModeItemClickListener(final AdapterView<?> parent, final int position) {

		final CyclePathCursorAdapter adapter = (CyclePathCursorAdapter) parent.getAdapter();
		long cyclePathID = adapter.getItemId(position);

		/*
		 * Check cyclePaths. We retrieve them via the global adapter-id.
		 * Entries that are still downloading can't be selected.
		 */
		if (!adapter.cyclePathIsDownloading(cyclePathID)) {
			//TODO: wait for downloads to finish before/while user can alter list, they
			//then can interfere.
			if (checkboxes.contains(cyclePathID)) {
				checkboxes.remove(cyclePathID);
			} else {
				checkboxes.add(cyclePathID);
			}

			final RelativeLayout deleteView = (RelativeLayout) this.findViewById(R.id.cycle_paths_delete_view);
			final Button batchRenameButton = (Button) this.findViewById(R.id.cycle_paths_rename_button);
			if (deleteView != null) {
				// No selection hides the whole bar. Rename is offered only for exactly one
				// selected path that is not official. For example, one official path selected
				// shows delete only, and two own routes selected also hide rename.
				if (checkboxes.isEmpty()) {
					deleteView.setVisibility(View.GONE);
				} else {

					deleteView.setVisibility(View.VISIBLE);
					if (checkboxes.size() > 1) {
						batchRenameButton.setVisibility(View.GONE);
					}
					else if (checkboxes.size() == 1) {
						// With a single ID, iterator().next() returns that ID. The path is loaded
						// from the database to check its official flag.
						if (!getCycleCommonApp().getDBHelper().getCyclePath(checkboxes.iterator().next()).isOfficialCyclePath()) {
							batchRenameButton.setVisibility(View.VISIBLE);
						}
						else {
							batchRenameButton.setVisibility(View.GONE);
						}
					}
					else {
						batchRenameButton.setVisibility(View.GONE);
					}
				}
			}

			// The handler is replaced on every tap. It reads the selected ID when it is clicked,
			// so it acts on the current single selection.
			batchRenameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CyclePath cyclePath = getCycleCommonApp().getDBHelper().getCyclePath(checkboxes.iterator().next());
					CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
							TabbedFavorites.this);
					builder.setTitle(R.string.rename);
					LinearLayout layout = new LinearLayout(TabbedFavorites.this);
					TabbedFavorites.this.getLayoutInflater().inflate(R.layout.rename_cyclepath, layout);
					builder.setContentView(layout);
					final EditText rename = (EditText)layout.findViewById(R.id.rename_cycle_path_edittext);
					rename.setText(cyclePath.getTitle());
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cyclePath.setTitle(rename.getText().toString());
							renameCyclePath(cyclePath);
						}
					});

					builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			});

			Button batchDeleteButton = (Button) this
					.findViewById(R.id.cycle_paths_delete_button);
			batchDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog gets the live checkboxes set. Only onFinished does any work, and
					// it hops to the UI thread before touching views.
					BatchDeletionDialog deletionDialog = new BatchDeletionDialog(TabbedFavorites.this, getCycleCommonApp().getDBHelper());
					deletionDialog.show(checkboxes, new IGenericProgressListener() {
						@Override
						public void onStarted() {
							/*
							 * NO OP
							 */
						}

						@Override
						public void onProgress(long progress, long max) {
							/*
							 * NO OP
							 */
						}

						@Override
						public void onFinished(boolean ok, String errorMessage) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ListView list = (ListView) findViewById(R.id.list);
									if (list != null && list.getAdapter() != null) {
										// Clears the selection, hides the delete bar and requeries
										// the cursor. If nothing is left, edit mode ends and the
										// list is rebuilt, so updateActionbar drops the Edit
										// action.
										checkboxes.clear();
										findViewById(R.id.cycle_paths_delete_view).setVisibility(View.GONE);
										((CyclePathCursorAdapter) list.getAdapter()).getCursor().requery();
										if (list.getAdapter().getCount() == 0) {
											inEditMode = false;
											updateActionbar();
											switchToList(inEditMode);
										}
									}
								}
							});

						}
					});
				}
			});
			((CyclePathCursorAdapter) parent.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Writes the estimated size into the database
	 */
	protected void estimateSize(final CyclePath cp) {
		// A null path is ignored. onProgress stores the computed size on cp, and onFinished then
		// writes cp to the database whether ok is true or false.
		if (cp != null) {



			CyclePathTileDownloader.estimateSizeInMB(new IGenericProgressListener() {
				@Override
				public void onStarted() {
					/*
					 * NO OP
					 */
				}

				@Override
				public void onProgress(long progress, long total) {
					// progress is treated as megabytes of map tiles. The satellite share is
					// derived from it as in the confirmation dialog: MB * 1048576 / 8192 tiles
					// at 16384 bytes each, converted back to MB. For example, progress 16384
					// gives a satellite part of 32768.
					// Layers not yet downloaded add nothing.
					long myProgress = 0;
					boolean mapDownloaded = CyclePath.areTilesDownloadedFor("map", cp.getLocallyStored());
					boolean satDownloaded = CyclePath.areTilesDownloadedFor("sat", cp.getLocallyStored());
					long tiles = (1024*progress*1024)/8192;
					if (mapDownloaded) {
						myProgress = myProgress+progress;
					}
					if (satDownloaded) {
						myProgress = myProgress+(tiles*16384)/(1024*1024);
					}
					// The size is stored in bytes. For example, with progress 5 and both layers
					// downloaded, map gives 5 MB and sat gives 640 tiles, which is 10 MB. The
					// total is 15 MB, stored as 15728640.
					cp.setSizeOnSDCard(myProgress * 1024 * 1024);
				}

				@Override
				public void onFinished(boolean ok, String errorMessage) {
					CyclePathDBHelper dbHelper = getCycleCommonApp().getDBHelper();
					dbHelper.insertOrUpdateCyclePath(cp);
				}
			}, cp, CycleCommonApp.getMapConfig("map"));
		}
	}

	/**
	 * Returns from a sub-list to the menu.
	 */
	@Override
	public void onBackPressed() {
		// Any of the three sub-screens goes back to the menu. Only the menu, and any other state,
		// falls through to the default back behaviour.
		if (currentState == STATE_GPX ||
				currentState == STATE_MAPDOWNLOAD ||
				currentState == STATE_LIST) {
			switchToMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity starts on the menu screen on every create, including one with saved state.
		switchToMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops download events reaching the list adapter while the activity is paused. onResume
		// registers it again when the list screen is shown.
		removeDownloadListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean forceGPXReload = false;

		// "ShowGPXList" is a one-shot request to open the GPX screen. It is removed here so that
		// it acts on this resume only, and it forces the imported files to be reloaded.
		if (GlobalDataManager.getInstance().hasGlobalValue("ShowGPXList")) {
			switchToGPXTracks();
			forceGPXReload = true;
			GlobalDataManager.getInstance().removeGlobalValue("ShowGPXList");
		}

		final GPXManager gpxManager = ((CycleCommonApp)getApplication()).getGPXManager();
		// The files are reloaded when none are loaded yet or when a reload is forced. The callback
		// posts to the UI thread before it refreshes the list adapter.
		if (gpxManager.getImportedGPXFiles().size() == 0 || forceGPXReload) {
			gpxManager.reloadImportedGPXFilesAsync(new GPXManager.TrackLoaderListener() {
				@Override
				public void onTracksLoaded() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ListView list = (ListView) findViewById(R.id.gpx_list);
							if (list != null && list.getAdapter() != null) {
								((GPXImportedTrackListAdapter)list.getAdapter()).refreshList();
								// "ShowGPXTrack" holds a GPX object. After the refresh the list
								// scrolls to that track's position, and the key is removed so that
								// the scroll happens only once.
								if (GlobalDataManager.getInstance().hasGlobalValue("ShowGPXTrack")) {
									int position = ((GPXImportedTrackListAdapter)list.getAdapter()).getPosition(
											(GPX)GlobalDataManager.getInstance().getGlobalValue("ShowGPXTrack"));
									list.smoothScrollToPosition(position);
									GlobalDataManager.getInstance().removeGlobalValue("ShowGPXTrack");
								}
							}
						}
					});

				}
			});
		}

		// The cursor is requeried because stored paths may have changed while the activity was
		// away. The download listener removed in onPause is added again. If edit mode was on, it
		// is switched off and the list is rebuilt without checkboxes.
		if (currentState == STATE_LIST) { //reload the list in case it was changed meanwhile
			updateActionbar();
			ListView list = (ListView) findViewById(R.id.list);
			if (list.getAdapter() instanceof CyclePathCursorAdapter) {
				((CyclePathCursorAdapter)list.getAdapter()).getCursor().requery();
				list.invalidate();
			}
			addDownloadListener();
			if (inEditMode) {
				inEditMode = !inEditMode;
				switchToList(inEditMode);
			}

		} else if (currentState == STATE_MENU) {
			// An exception while updating the menu texts is logged so that the rest of onResume
			// still runs.
			try {
				updateStatusMessages();
			} catch (Exception e) {
				MDVLogger.e("CycleCommonActivity", e.getMessage(), e);
			}
		}
		else if (currentState == STATE_MAPDOWNLOAD) {
			updateActionbar();
		}
		else if (currentState == STATE_GPX) {
			updateActionbar();
		}
	}

	/**
	 * Shows a progress dialog and starts CyclePathRemover with the path. When it finishes, the UI
	 * thread dismisses the dialog and requeries the list. If the list is then empty, edit mode is
	 * switched off and the action bar is cleared.
	 */
	protected void removeCyclePath(final CyclePath cyclePath) {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this);
		builder.setTitle(cyclePath.getTitle());
		builder.setShowProgress(true);
		builder.setMessage(R.string.deleting);
		final Dialog dialog = builder.create();
		dialog.show();

		CyclePathRemover cpr = new CyclePathRemover(getCycleCommonApp().getDBHelper(), new IGenericProgressListener() {

			@Override
			public void onStarted() {
				/*
				 * NO OP
				 */
			}

			@Override
			public void onProgress(long progress, long max) {
				/*
				 * NO OP
				 */
			}

			@Override
			public void onFinished(boolean ok, String errorMessage) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						final ListView list = (ListView) findViewById(R.id.list);
						if (list != null) {
							((CyclePathCursorAdapter) list.getAdapter()).getCursor()
									.requery();
							list.invalidate();
							if (list.getAdapter().getCount() == 0) {
								if (inEditMode) {
									// Inside this check the toggle always results in false.
									inEditMode = !inEditMode;
								}
								getActionBarController().clear();
							}
						}
					}
				});
			}
		}, getApplicationContext());
		cpr.execute(cyclePath);
	}

	/**
	 * The counterpart of addDownloadListener. It finds the adapter through R.id.list, so it must
	 * run while that list is still in the layout.
	 */
	protected void removeDownloadListener() {
		ListView list = (ListView) findViewById(R.id.list);
		if (list != null) {
			CyclePathCursorAdapter cursorAdapter = (CyclePathCursorAdapter)list.getAdapter();
			getCycleCommonApp().removeDownloadListener(cursorAdapter);
		}
	}

	/**
	 * Writes the changed title to the database, then resets the list the same way as after a batch
	 * delete. It clears the selection, hides the delete bar and requeries. If the list is then
	 * empty, edit mode is switched off and the action bar is cleared.
	 */
	protected void renameCyclePath(CyclePath cyclePath) {
		getCycleCommonApp().getDBHelper().insertOrUpdateCyclePath(cyclePath);
		final ListView list = (ListView) findViewById(R.id.list);
		if (list != null && list.getAdapter() != null) {
			checkboxes.clear();
			findViewById(R.id.cycle_paths_delete_view).setVisibility(View.GONE);
			((CyclePathCursorAdapter) list.getAdapter()).getCursor().requery();
			if (list.getAdapter().getCount() == 0) {
				if (inEditMode) {
					inEditMode = !inEditMode;
				}
				getActionBarController().clear();
			}
		}
	}

	/**
	 * Shows the delete and, for own cycle paths, rename options of a CyclePath.
	 */
	private void showEditCyclePathContextMenu(final CyclePath cyclePath) {
		// The list items are indexed in the order they are added. Delete is always item 0, and
		// rename is item 1 and exists only for paths that are not official, so which == 1 cannot
		// happen for an official path.
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this);
		builder.setTitle(cyclePath.getTitle());
		TextView tv = new TextView(getApplicationContext());
		tv.setText(R.string.delete);
		tv.setPadding(10, 0, 0, 10);
		builder.addListItem(tv, true);
		if (!cyclePath.isOfficialCyclePath()) {
			TextView tv2 = new TextView(getApplicationContext());
			tv2.setText(R.string.rename);
			tv2.setPadding(10, 0, 0, 10);
			builder.addListItem(tv2, true);
		}

		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					removeCyclePath(cyclePath);
				}
				else
					if (which == 1) {
						CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
								TabbedFavorites.this);
						builder.setTitle(R.string.rename);
						LinearLayout layout = new LinearLayout(TabbedFavorites.this);
						TabbedFavorites.this.getLayoutInflater().inflate(R.layout.rename_cyclepath, layout);
						builder.setContentView(layout);
						final EditText rename = (EditText)layout.findViewById(R.id.rename_cycle_path_edittext);
						rename.setText(cyclePath.getTitle());
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								cyclePath.setTitle(rename.getText().toString());
								renameCyclePath(cyclePath);
							}
						});

						builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builder.create().show();
					}
			}
		});
		builder.create().show();
	}

	/**
	 * Shows the delete and rename menu for one GPX track. The title and the rename use the first
	 * track, so the GPX needs at least one track. Delete removes the file, and the list entry is
	 * removed only when deleteImportedGPXFile returns true.
	 */
	private void showGPXViewContextMenu(final GPX gpx) {
		final ListView list = (ListView) findViewById(R.id.gpx_list);
		final String title = gpx.getLabelOfTrack(gpx.getTracks().get(0));
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this);
		builder.setTitle(title);
		TextView deleteEntry = new TextView(getApplicationContext());
		deleteEntry.setText(R.string.delete);
		deleteEntry.setPadding(10, 0, 0, 10);
		builder.addListItem(deleteEntry, true);

		TextView renameEntry = new TextView(getApplicationContext());
		renameEntry.setText(R.string.rename);
		renameEntry.setPadding(10, 0, 0, 10);
		builder.addListItem(renameEntry, true);

		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final GPXManager gpxManager = ((CycleCommonApp)TabbedFavorites.this.getApplication()).getGPXManager();
				if (which == 0) {
					if (gpxManager.deleteImportedGPXFile(gpx)) {
						((ArrayAdapter<GPX>)list.getAdapter()).remove(gpx);
						list.invalidateViews();
					}
				}
				else if (which == 1) {
					CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
							TabbedFavorites.this);
					builder.setTitle(R.string.rename);
					LinearLayout layout = new LinearLayout(TabbedFavorites.this);
					TabbedFavorites.this.getLayoutInflater().inflate(R.layout.rename_cyclepath, layout);
					builder.setContentView(layout);
					final EditText rename = (EditText)layout.findViewById(R.id.rename_cycle_path_edittext);
					rename.setText(title);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							gpx.getTracks().get(0).setName(rename.getText().toString());
							// The new name is set on the first track and saved to the file before
							// the list adapter reloads its entries.
							gpxManager.saveImportedGPX(gpx);
							((GPXImportedTrackListAdapter)list.getAdapter()).refreshList();
						}
					});

					builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							list.invalidateViews();
						}
					});

					builder.create().show();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Builds the save confirmation dialog, shows it, and fills in the estimated size afterwards.
	 * The estimate is posted to a Handler on the current thread, so it runs after dialog.show().
	 * The estimate always uses the "map" config; for "sat" each MB is converted to tiles and back.
	 * For example, progress 10 gives 1280 tiles, which is 20971520 bytes and shown as 20 MB.
	 */
	protected void showSeparateSaveConfirmationDialog(final CyclePath cp, final String mapType, final DialogInterface.OnClickListener positiveButtonListener) {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
				this);
		builder.setTitle(R.string.save);
		builder.setContentView(R.layout.tile_download_confirmation_dialog);
		builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (positiveButtonListener != null) {
							// The caller's action runs before the dialog is dismissed.
							positiveButtonListener.onClick(dialog, which);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		final Dialog dialog = builder.create();

		final TextView sizeTextView = (TextView) dialog
				.findViewById(R.id.estimated_size);

		Handler handler = new Handler();
		final String label = getString(R.string.cycle_path_estimated_size_label);

		handler.post(new Runnable() {
			@Override
			public void run() {
				CyclePathTileDownloader.estimateSizeInMB(
						new IGenericProgressListener() {
							@Override
							public void onStarted() {
								/*
								 * NO OP
								 */
							}

							@Override
							public void onProgress(long progress, long max) {
								if (sizeTextView != null) {
									long mbProgress = progress;
									if (mapType.equals("sat")) {
										long tiles = (1024*progress*1024)/8192;
										mbProgress = tiles*16384;
										mbProgress = mbProgress/(1024*1024);
									}

									String t = label + " "
											+ mbProgress + " MB";
									// Sizes that round down to 0 MB are shown as "<1 MB" instead
									// of "0 MB".
									if (mbProgress == 0) {
										t = label + " <1 MB";
									}
									sizeTextView.setText(t);
								}
							}

							@Override
							public void onFinished(boolean ok, String errorMessage) {
								/*
								 * NO OP
								 */
							}
						}, cp, CycleCommonApp.getMapConfig("map"));
			}
		});

		TextView description = (TextView) dialog
				.findViewById(R.id.download_confirmation_description);
		// Only "sat" changes the description; "map" keeps the layout's default text.
		if ("sat".equals(mapType)) {
			description.setText(R.string.sattile_download_confirmation_description);
		}
		dialog.show();

	}

	protected void switchToGPXTracks() {

		// The state is set before the layout is built, so updateActionbar takes the GPX branch. It
		// is called again at the end, once the list has an adapter and entries.
		currentState = STATE_GPX;
		updateActionbar();

		LinearLayout container = (LinearLayout) findViewById(R.id.routing_activity_content);
		container.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_favorites_gpx, container);

		final ListView list = (ListView) findViewById(R.id.gpx_list);
		// A list without an adapter gets a new GPXImportedTrackListAdapter, wired with the
		// download callback and the click handlers for tiles, taps and long taps.
		if (list.getAdapter() == null) {
			final GPXManager gpxManager = ((CycleCommonApp)getApplication()).getGPXManager();
			final GPXImportedTrackListAdapter adapter = new GPXImportedTrackListAdapter(this, gpxManager);
			adapter.setParent(list);

			adapter.setUserActionCallback(gpxUserActionCallback);
			adapter.setMapTilesDownloadOnClickListener(onGPXMapTilesDownloadButtonClicked);
			adapter.setSatelliteTilesDownloadOnClickListener(onGPXSatTilesDownloadButtonClicked);
			adapter.setViewOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Outside edit mode, a tap stores the track under "SelectedGPXTrack" and opens
					// the main screen's map tab. In edit mode, it updates the delete overlay and
					// the rename button for the adapter's current checks, and rebinds both
					// buttons.
					if (!adapter.isInEditMode()) {
						GPXImportedTrackView gpxView = (GPXImportedTrackView)v;
						GlobalDataManager.getInstance().saveGlobalValue("SelectedGPXTrack", gpxView.getGPX());
						Intent intent = new Intent(getApplicationContext(), MainScreen.getMainScreenInstanceClass());
						intent.setAction("com.ixvatro.cycleCommon.change_routing_tab_action/map");
						startActivity(intent);
					}
					else {
						final Button renameButton = (Button) findViewById(R.id.gpx_rename_button);
						final LinearLayout deleteOverlay = (LinearLayout) findViewById(R.id.gpx_delete_overlay);

						if (deleteOverlay != null) {
							if (adapter.isAtLeastOneChecked()) {
								deleteOverlay.setVisibility(View.VISIBLE);
							}
							else {
								deleteOverlay.setVisibility(View.GONE);
							}
							if (adapter.isExactlyOneChecked()) {
								if (renameButton != null) {
									renameButton.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (renameButton != null) {
									renameButton.setVisibility(View.GONE);
								}
							}
						}

						renameButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Rename is shown only when exactly one track is checked, so the
								// first checked item is that track.
								final GPX gpx = adapter.getCheckedItems().get(0);
								CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
										TabbedFavorites.this);
								builder.setTitle(R.string.rename);
								LinearLayout layout = new LinearLayout(TabbedFavorites.this);
								TabbedFavorites.this.getLayoutInflater().inflate(R.layout.rename_cyclepath, layout);
								builder.setContentView(layout);
								final EditText rename = (EditText)layout.findViewById(R.id.rename_cycle_path_edittext);
								rename.setText(gpx.getLabelOfTrack(gpx.getTracks().get(0)));
								builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										gpx.getTracks().get(0).setName(rename.getText().toString());
										gpxManager.saveImportedGPX(gpx);
										((GPXImportedTrackListAdapter)list.getAdapter()).refreshList();
										deleteOverlay.setVisibility(View.GONE);
									}
								});

								builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										list.invalidateViews();
									}
								});

								builder.create().show();
							}
						});

						Button batchDeleteButton = (Button) findViewById(R.id.gpx_delete_button);
						batchDeleteButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final List<GPX> objectsToRemove = new ArrayList<GPX>();
								// Files are deleted while walking the check flags, and the adapter
								// entries are removed only after the loop. This keeps the indices
								// valid during the walk. Entries whose file could not be deleted
								// stay in the list.
								for (int i = 0; i < adapter.getCount(); ++i) {
									if (adapter.getCheckBoxesCheckedList().get(i)) {
										if (gpxManager.deleteImportedGPXFile(adapter.getItem(i))) {
											objectsToRemove.add(adapter.getItem(i));
										}
									}
								}
								for (GPX gpx : objectsToRemove) {
									adapter.remove(gpx);
								}
								// After the delete, the adapter leaves edit mode and the overlay
								// is hidden.
								adapter.setInEditMode(false);
								deleteOverlay.setVisibility(View.GONE);
							}
						});
						adapter.notifyDataSetChanged();
					}
				}
			});

			adapter.setViewOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					GPXImportedTrackView view = (GPXImportedTrackView)v;
					TabbedFavorites.this.showGPXViewContextMenu(view.getGPX());
					return true;
				}
			});

			list.setAdapter(adapter);
		}

		addDownloadListener();

		if (list != null && list.getAdapter() != null) {
			((GPXImportedTrackListAdapter)list.getAdapter()).refreshList();
			updateActionbar();
		}
	}

	/**
	 * Rebuilds the list screen through the base class, then fills it according to listType and
	 * registers the download listener. Both list-filling methods refresh the action bar
	 * themselves; here it is refreshed once more when the list is empty.
	 */
	protected void switchToList(boolean editMode) {
		super.switchToList();

		if (cyclePathListsHelper == null) {
			cyclePathListsHelper = new CyclePathListsHelper();
		}

		if (listType == 2) {
			this.switchToOwnCycleRoutesList(editMode);
		} else if (listType == 1) {
			this.switchToSavedOfficialCyclepathsList(editMode);
		}

		addDownloadListener();

		ListView list = (ListView) findViewById(R.id.list);
		if (list != null && list.getAdapter() != null && list.getAdapter().getCount() == 0) {
			updateActionbar();
		}
	}

	/**
	 * Shows the offline map regions. A tap outside edit mode opens a download dialog, which is
	 * made the manager's listener. In edit mode, a tap shows the delete overlay when at least one
	 * region is checked, and asks for confirmation before deleting.
	 */
	protected void switchToMapDownload() {

		currentState = STATE_MAPDOWNLOAD;
		updateActionbar();

		LinearLayout container = (LinearLayout) findViewById(R.id.routing_activity_content);
		container.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_favorites_mapdownload, container);

		final ListView list = (ListView) findViewById(R.id.offline_map_region_list);
		if (list.getAdapter() == null) {
			final OfflineMapRegionListAdapter adapter = new OfflineMapRegionListAdapter(this, offlineMapRegionsManager);

			adapter.setViewOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!adapter.isInEditMode()) {
						OfflineMapRegionView regionView = (OfflineMapRegionView)v;
						final OfflineMapRegionDownloadDialog dialog = new OfflineMapRegionDownloadDialog(TabbedFavorites.this);
						dialog.setUi(TabbedFavorites.this);
						offlineMapRegionsManager.setDownloadListener(dialog);
						dialog.setDownloadButtonListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The dialog's region is read when the button is clicked, so it is
								// the region set through setRegion.
								offlineMapRegionsManager.startDownloadOfRegion(dialog.getRegion());
							}
						});
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Cancelling the dialog also cancels the running download, and the
								// list is refreshed so it shows the regions' current state.
								offlineMapRegionsManager.cancelCurrentDownload();
								adapter.refreshList();
							}
						});

						dialog.setOverviewImage(offlineMapRegionsManager.getOverviewIconOfRegion(regionView.getRegion()));
						dialog.setRegion(regionView.getRegion());

						dialog.show();
					}
					else {
						final LinearLayout deleteOverlay = (LinearLayout) findViewById(R.id.offlinemap_delete_overlay);

						if (deleteOverlay != null) {
							if (adapter.isAtLeastOneChecked()) {
								deleteOverlay.setVisibility(View.VISIBLE);
							}
							else {
								deleteOverlay.setVisibility(View.GONE);
							}
						}

						Button batchDeleteButton = (Button) findViewById(R.id.offlinemap_delete_button);
						batchDeleteButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final CustomDialogDesigner.Builder areYouSureBuilder = new CustomDialogDesigner.Builder(TabbedFavorites.this);
								areYouSureBuilder.setMessage(R.string.are_you_sure);
								LinearLayout.LayoutParams params =
										new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								int px = (int)getResources().getDimension(R.dimen.container_margin);
								// The description gets twice the container margin on the left and
								// one container margin on the right.
								params.setMargins(2 * px, 0, px, 0);
								TextView areYouSureDescription = new TextView(TabbedFavorites.this);
								areYouSureDescription.setLayoutParams(params);
								areYouSureBuilder.setAdditionalContentView(areYouSureDescription);
								areYouSureBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface areYouSureDialog, int which) {
										areYouSureDialog.dismiss();
										final List<OfflineMapRegions.Region> objectsToRemove = new ArrayList<OfflineMapRegions.Region>();
										// The checked regions are collected into a new list, which
										// deleteOfflineMapRegions then empties one region at a
										// time. Edit mode ends right away, while the deletion
										// dialogs are still running.
										for (int i = 0; i < adapter.getDataCount(); ++i) {
											if (adapter.getCheckBoxesCheckedList().get(i)) {
												objectsToRemove.add(adapter.getItem(i));
											}
										}
										deleteOfflineMapRegions(objectsToRemove);
										adapter.setInEditMode(false);
										deleteOverlay.setVisibility(View.GONE);
									}
								});

								areYouSureBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								areYouSureBuilder.create().show();
							}
						});

						adapter.notifyDataSetChanged();
					}
				}
			});

			list.setAdapter(adapter);
		}

		if (list != null && list.getAdapter() != null) {
			((OfflineMapRegionListAdapter)list.getAdapter()).refreshList();
			updateActionbar();
		}
	}

	private void switchToMenu() {

		currentState = STATE_MENU;
		// This must run before removeAllViews, because it finds the adapter through R.id.list.
		// After the views are removed that lookup fails, and the adapter would stay registered.
		removeDownloadListener();

		inEditMode = false;
		checkboxes.clear();

		updateActionbar();

		LinearLayout container = (LinearLayout) findViewById(R.id.routing_activity_content);

		container.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_favorites_menu, container);

		TextView myCyclePaths = (TextView) findViewById(R.id.owncyclepaths_menu_my_cyclepaths);
		myCyclePaths.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "My cycle paths" sets listType 1, which opens the saved official paths list. "My
				// routes" sets listType 2, which opens the own-routes list.
				listType = 1;
				switchToList(inEditMode);
			}

		});

		TextView myCycleRoutes = (TextView) findViewById(R.id.owncyclepaths_menu_my_routes);
		myCycleRoutes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listType = 2;
				switchToList(inEditMode);
			}
		});

		// The icons are looked up by name, and getIdentifier returns 0 when a resource does not
		// exist. An entry with no such drawable keeps its inflated look.
		int resId = getResources().getIdentifier(
				"favourites_menu_cyclepaths_entry", "drawable", getPackageName());

		if (resId > 0) {
			myCyclePaths.setCompoundDrawablesWithIntrinsicBounds(resId, 0,
					R.drawable.arrow_right, 0);
		}

		resId = getResources().getIdentifier("favourites_menu_routing_entry",
				"drawable", getPackageName());

		if (resId > 0) {
			myCycleRoutes.setCompoundDrawablesWithIntrinsicBounds(resId, 0,
					R.drawable.arrow_right, 0);
		}

		try {
			updateStatusMessages();
		} catch (Exception e) {
			MDVLogger.e("CycleCommonActivity", e.getMessage(), e);
		}

		/*
		 * TODO: perhaps hide when no offlinemap available
		 */
		resId = getResources().getIdentifier(
				"owncyclepaths_menu_downloadMaps", "id", getPackageName());

		// The download-maps entry, and with it the region manager, is set up only when the menu
		// layout has this id.
		if (resId > 0) {
			offlineMapRegionsManager = new OfflineMapRegionManager(this);
			TextView downloadMaps = (TextView) findViewById(resId);
			downloadMaps.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchToMapDownload();
				}
			});
		}

		resId = getResources().getIdentifier(
				"owncyclepaths_menu_gpxtracks", "id", getPackageName());

		// The GPX entry is wired only when the menu layout contains it.
		if (resId > 0) {
			TextView gpxTracks = (TextView) findViewById(resId);
			gpxTracks.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchToGPXTracks();
				}
			});
		}
	}

	/**
	 * Fills R.id.list with own routes. In edit mode a tap toggles the row's selection. Otherwise
	 * it stores the row under GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH and opens the main screen
	 * on the map tab or the routing tab, depending on Map_UseOneMap. A long tap opens the delete
	 * and rename menu.
	 */
	protected void switchToOwnCycleRoutesList(final boolean editMode) {
		addTitleView();
		cyclePathListsHelper.changeDisplayedData(getCycleCommonApp(),
				cyclePathDownloadUserActions,
				0,
				2, null, false,
				(ListView) findViewById(R.id.list),
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The inEditMode field is read at tap time. The official list instead uses
						// the editMode value it was built with.
						if (inEditMode) {
							editModeItemClickListener(parent, position);
						} else {
							Object cyclePath = parent.getAdapter().getItem(
									position);
						if (AppConfig.getInstance().Map_UseOneMap) {
							GlobalDataManager.getInstance().saveGlobalValue(
									GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH,
									cyclePath);
							Intent intent = new Intent(getApplicationContext(),
									MainScreen.mainScreenInstanceClass);
							intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/map");
							((MainScreen) getParent()).comingActivity = TabbedFavorites.this;
							startActivity(intent);
						} else {
							GlobalDataManager.getInstance().saveGlobalValue(
									GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH,
									cyclePath);
							Intent intent = new Intent(getApplicationContext(),
									MainScreen.mainScreenInstanceClass);
							intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/routing");
							startActivity(intent);

						}
						}
					}
				}, editMode, new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						CyclePath cyclePath = (CyclePath) parent.getAdapter()
								.getItem(position);
						showEditCyclePathContextMenu(cyclePath);
						return true;
					}
				}, contextMenuEditCyclePathListener, checkChangeListener,
				checkboxes);

		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.cycle_paths_no_data));
		// The empty-list text is replaced only when the app defines this string resource.
		int resId = this.getResources().getIdentifier(
				"saved_cycle_paths_list_empty_own", "string", getPackageName());

		if (resId > 0) {
			TextView tv = (TextView) findViewById(R.id.cycle_paths_no_data);
			tv.setText(resId);
		}

		updateActionbar();
	}

	/**
	 * Fills R.id.list with saved official paths, with the same tap handling as own routes except
	 * that the non-map branch opens the officialCyclePaths tab. A long tap offers only delete.
	 */
	protected void switchToSavedOfficialCyclepathsList(final boolean editMode) {
		addTitleView();

		cyclePathListsHelper.changeDisplayedData(getCycleCommonApp(),
				cyclePathDownloadUserActions,
				0,
				1, null,
				false, (ListView) findViewById(R.id.list),
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (editMode) {
							editModeItemClickListener(parent, position);
						} else if (AppConfig.getInstance().Map_UseOneMap) {
							Object cyclePath = parent.getAdapter().getItem(
									position);
							GlobalDataManager.getInstance().saveGlobalValue(
									GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH,
									cyclePath);
							Intent intent = new Intent(getApplicationContext(),
									MainScreen.mainScreenInstanceClass);
							intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/map");
							((MainScreen) getParent()).comingActivity = TabbedFavorites.this;
							startActivity(intent);
						} else {
							Object cyclePath = parent.getAdapter().getItem(
									position);
							GlobalDataManager.getInstance().saveGlobalValue(
									GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH,
									cyclePath);
							Intent intent = new Intent(getApplicationContext(),
									MainScreen.mainScreenInstanceClass);
							intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/officialCyclePaths");
							startActivity(intent);

						}
					}
				}, editMode, new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						final CyclePath cyclePath = (CyclePath) parent
								.getAdapter().getItem(position);
						CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
								TabbedFavorites.this);
						builder.setTitle(cyclePath.getTitle());
						TextView tv = new TextView(getApplicationContext());
						tv.setText(R.string.delete);
						builder.addListItem(tv, true);
						builder.setOnClickListener(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								removeCyclePath(cyclePath);
							}
						});
						builder.create().show();

						return true;
					}
				}, contextMenuEditCyclePathListener, checkChangeListener,
				checkboxes);
		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.cycle_paths_no_data));
		int resId = this.getResources().getIdentifier(
				"saved_cycle_paths_list_empty_official", "string",
				getPackageName());

		if (resId > 0) {
			TextView tv = (TextView) findViewById(R.id.cycle_paths_no_data);
			tv.setText(resId);
		}

		updateActionbar();
	}

	@Override
	protected void updateActionbar() {
		// The action bar is cleared first and rebuilt from scratch on every call. Each screen adds
		// an Edit button only when its list has an adapter with at least one row; the menu gets no
		// action.
		getActionBarController().clear();
		
		if (currentState == STATE_LIST) {
			final ListView list = (ListView) findViewById(R.id.list);
			if (list != null && list.getAdapter() != null) {
				if (list.getAdapter().getCount() > 0) {
					Button editButton = new Button(getApplicationContext());
					editButton.setText(R.string.edit);
					editButton.setSelected(inEditMode);
					editButton.setTextColor(getResources().getColor(
							R.color.actionbar_action_textcolor));
					editButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							CyclePathCursorAdapter cursorAdapter = ((CyclePathCursorAdapter) list
									.getAdapter());

							boolean pendingDownloads = false;

							// Every download state is checked against every row ID. Only states
							// for paths shown in this list can block edit mode. For example, if
							// the list shows ID 5 at 40% and ID 9 at 100%, edit mode is blocked;
							// if it shows only ID 9, edit mode is allowed.
							for (DownloadState ds : cursorAdapter
									.getCurrentDownloadStates()) {
								boolean downloadStateIsRelevant = false;
								for (int i = 0; i < cursorAdapter.getCount(); i++) {
									if (ds.getCyclePathId() == cursorAdapter
											.getItemId(i)) {
										downloadStateIsRelevant = true;
										break;
									}
								}
								if (ds.progressPercent() < 100
										&& downloadStateIsRelevant) {
									pendingDownloads = true;
									break;
								}

							}

							if (!pendingDownloads) {
								// Toggles edit mode, and clears the selection when leaving it.
								// switchToList then rebuilds the list with or without checkboxes.
								inEditMode = (inEditMode) ? false : true;
								if (!inEditMode) {
									checkboxes.clear();
								}
								switchToList(inEditMode);
							} else {
								Toast.makeText(
										TabbedFavorites.this,
										getResources().getString(
												R.string.finish_downloads_first),
										Toast.LENGTH_LONG).show();
							}
						}
					});

					getActionBarController().addAction(editButton,
							LinearLayout.LayoutParams.WRAP_CONTENT, false);
				}
			}
		}
		else if (currentState == STATE_GPX) {
			final ListView list = (ListView) findViewById(R.id.gpx_list);
			if (list != null && list.getAdapter() != null) {
				if (list.getAdapter().getCount() > 0) {
					Button editButton = new Button(getApplicationContext());
					editButton.setText(R.string.edit);
					editButton.setSelected(inEditMode);
					editButton.setTextColor(getResources().getColor(
							R.color.actionbar_action_textcolor));
					editButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((GPXImportedTrackListAdapter)list.getAdapter()).setInEditMode(!((GPXImportedTrackListAdapter)list.getAdapter()).isInEditMode());
							list.invalidateViews();

							LinearLayout deleteOverlay = (LinearLayout) findViewById(R.id.gpx_delete_overlay);
							if (deleteOverlay != null) {
								if (!((GPXImportedTrackListAdapter)list.getAdapter()).isInEditMode()) {
									deleteOverlay.setVisibility(View.GONE);
								}
								else if (((GPXImportedTrackListAdapter)list.getAdapter()).isExactlyOneChecked()) {
									deleteOverlay.findViewById(R.id.gpx_rename_button).setVisibility(View.VISIBLE);
								}
								else {
									deleteOverlay.findViewById(R.id.gpx_rename_button).setVisibility(View.GONE);
								}
							}
						}
					});

					getActionBarController().addAction(editButton,
							LinearLayout.LayoutParams.WRAP_CONTENT, false);
				}
			}
		}
		else if (currentState == STATE_MAPDOWNLOAD) {
			final ListView list = (ListView) findViewById(R.id.offline_map_region_list);
			if (list != null && list.getAdapter() != null) {
				if (list.getAdapter().getCount() > 0) {
					Button editButton = new Button(getApplicationContext());
					editButton.setText(R.string.edit);
					editButton.setSelected(inEditMode);
					editButton.setTextColor(getResources().getColor(
							R.color.actionbar_action_textcolor));
					editButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((OfflineMapRegionListAdapter)list.getAdapter()).setInEditMode(!((OfflineMapRegionListAdapter)list.getAdapter()).isInEditMode());
							list.invalidateViews();

							LinearLayout deleteOverlay = (LinearLayout) findViewById(R.id.offlinemap_delete_overlay);
							if (deleteOverlay != null) {
								if (!((OfflineMapRegionListAdapter)list.getAdapter()).isInEditMode()) {
									deleteOverlay.setVisibility(View.GONE);
								}
							}
						}
					});

					getActionBarController().addAction(editButton,
							LinearLayout.LayoutParams.WRAP_CONTENT, false);
				}
			}
		}
	}

	/**
	 * Fills the menu's two info lines. The pending-download notice is hidden for 0, uses the
	 * singular text for 1, and for more replaces $AMOUNT$ with the count. The stored-path count
	 * and size are then read on a background thread.
	 */
	private void updateStatusMessages() {

		int noOfDownloads = CyclePathDownloader.pendingDownloads();
		String noticeText = null;
		if (noOfDownloads == 1) {
			noticeText = getString(R.string.favorites_menu_notice_one_pending_download);
		}
		else if (noOfDownloads > 1) {
			noticeText = getString(R.string.favorites_menu_notice_pending_downloads);
			noticeText = noticeText.replace("$AMOUNT$", String.valueOf(noOfDownloads));
		}

		TextView noticeTextView = (TextView)findViewById(R.id.owncyclepaths_menu_notice_text);
		if (noticeTextView != null) {
			if (noticeText == null) {
				noticeTextView.setVisibility(View.GONE);
			}
			else {
				noticeTextView.setVisibility(View.VISIBLE);
				noticeTextView.setText(noticeText);
			}
		}

		@SuppressWarnings("unchecked")
		AsyncTask<Void, Void, TwoReturnValues<Integer, Long>> task = new AsyncTask<Void, Void, TwoReturnValues<Integer, Long>>()  {
			@Override
			protected TwoReturnValues<Integer, Long> doInBackground(Void... params) {
				// This database query runs in doInBackground, off the UI thread. onPostExecute
				// then updates the view on the UI thread.
				return getCycleCommonApp().getDBHelper().numberOfStoredCyclePahtsAndSize();
			}

			@Override
			protected void onPostExecute(TwoReturnValues<Integer, Long> result) {
				// The result is shown only if the menu is still the current screen when the query
				// returns.
				if (currentState == STATE_MENU) { //don't update if currently in sub-menu
					TextView storedCyclePathsInfoView = (TextView)findViewById(R.id.owncyclepaths_menu_stored_cycle_paths_information);
					if (storedCyclePathsInfoView != null) {
						int amount = result.firstValue;
						if (amount == 0) {
							storedCyclePathsInfoView.setText(R.string.saved_cycle_paths_list_empty);
						}
						else if (amount == 1) {
							// Bytes are converted to MB in steps of 1000 and the result is cut to
							// an integer. For example, 2500000 bytes shows as 2.
							int megaBytes = (int) ((result.secondValue / 1000f) / 1000f);
							String text = getString(R.string.stored_cycle_paths_information_one_cyclepath);
							text = text.replace("$SIZE$", String.valueOf(megaBytes));
							storedCyclePathsInfoView.setText(text);
						}
						else {
							int megaBytes = (int) ((result.secondValue / 1000f) / 1000f);
							String text = getString(R.string.stored_cycle_paths_information);
							text = text.replace("$AMOUNT$", String.valueOf(amount));
							text = text.replace("$SIZE$", String.valueOf(megaBytes));
							storedCyclePathsInfoView.setText(text);
						}
					}
				}
			}
		};

		task.execute();
	}
}
