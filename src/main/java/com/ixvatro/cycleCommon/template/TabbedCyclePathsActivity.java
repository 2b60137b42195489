/*
 * Shows cycle paths in one shared content area that switches between three views: a sortable,
 * searchable list, a detail page for one path, and a map. The inherited currentState records which
 * view is active. Picking a list item loads the path from the database, makes it the app's
 * selected path, and opens either the detail page or the map, depending on an AppConfig flag.
 * Leaving the list saves its scroll and search state, and rebuilding the list restores them. While
 * the list is shown, updater callbacks drive a status bar; while the map is shown, its controller
 * receives Hermes messages and the action bar offers a More popup.
 */
package com.ixvatro.cycleCommon.template;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.ui.views.tutor.CustomPopupWindow;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.CyclePathListsHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathsUpdater;
import com.ixvatro.cycleCommon.controllers.CyclePathsUpdaterListener;
import com.ixvatro.cycleCommon.controllers.CyclepathPresenter;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.CustomFastScrollView;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.cycleCommon.ui.dialogs.HERMESSettingDialog;
import com.ixvatro.efa.basic.Odv;

public class TabbedCyclePathsActivity extends CyclepathsListBaseActivity implements HermesListener {

    /**
     * Request code used by startIntent; onActivityResult sends results with this code to the
     * presenter, but only once a presenter exists.
     */
    protected static final int ACTIVITY_REQUEST_CODE = 42;
    /**
     * Values stored in the inherited currentState, next to the inherited STATE_LIST;
     * onBackPressed, updateActionbar and onResume all branch on them.
     */
    protected static final int STATE_MAP = 4;
    protected static final int STATE_CYCLE_PATH = 5;
    /**
     * The map and its controller exist only while the map view is shown; cleanupViews sets both
     * back to null, so lifecycle methods check cycleMap for null before forwarding calls.
     */
    protected CycleMap cycleMap = null;
    protected CycleMapController cycleMapController = null;
    /**
     * Created on the first call to initCyclePathsUpdaterListener and then kept, so each return to
     * the list registers the same instance with the updater again.
     */
    CyclePathsUpdaterListener cyclePathsUpdaterListener = null;
    /**
     * Sort mode handed to CyclePathListsHelper; the buttons set 0 for A–Z, 2 for surrounding, 3
     * for length and 4 for elevation, and updateButtonbar also maps 1 to the regional button.
     */
    int sortingState = 0;
    /**
     * Created lazily by switchToOfficialCyclePath through the application, then reused for every
     * later path shown.
     */
    protected CyclepathPresenter cyclepathPresenter;
    /**
     * Copy of the first position delivered after the surrounding button is tapped; it is passed to
     * the list helper for distance sorting and stays null until such a fix arrives.
     */
    private Odv currentLocation;
    /**
     * Written by exitListState when the list is left and read back by
     * switchToOfficialCyclePathsList once the list has been rebuilt.
     */
    private Parcelable cyclePathsListInstanceState;
    private Parcelable searchBoxInstanceState;

    /**
     * Hands switchToMap a copy, so the map works on its own Odv instance; because the argument is
     * non-null, the map also notifies the presenter and zooms to that point.
     */
    public void centerMapOnOdv(Odv odv) {
        switchToMap(odv.copy());
    }

    /**
     * Rebuilds the list adapter for the current sortingState and currentLocation, after hiding the
     * no-data label; the sort buttons call this before updateButtonbar.
     */
    protected void changeDisplayedData() {
        TextView tv = (TextView) findViewById(R.id.cycle_paths_no_data);
        if (tv != null)
            tv.setVisibility(View.GONE);

        CyclePathListsHelper helper = new CyclePathListsHelper();
        // Same behaviour as the click listener in switchToOfficialCyclePathsList: the clicked
        // row's adapter id is the database id, so it loads the path, stores it as selected, and
        // opens details or map.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long cyclePathID = parent.getAdapter().getItemId(position);
                selectedCyclePath = getCycleCommonApp().getDBHelper().getCyclePath(cyclePathID);
                getCycleCommonApp().setSelectedPath(selectedCyclePath);
                if (AppConfig.getInstance().CyclePathsActivity_HasDetailsPage)
                    switchToCyclePath(true);
                else
                    switchToMap(null);
            }
        };
        // Apart from the listener object, the only argument that differs from the call in
        // switchToOfficialCyclePathsList is the sixth, true here and false there.
        helper.changeDisplayedData(getCycleCommonApp(), null, sortingState, 0, currentLocation, true, (ListView) findViewById(R.id.list), listener, false, null, null, null, null);

        // The fast scroll view gets the search box and recalculates its sections, because the new
        // sort order changes which section each row falls in.
        CustomFastScrollView cfsv = (CustomFastScrollView)findViewById(R.id.cycle_paths_fast_scroll_view);
        cfsv.setSearchBox(searchBox);
        cfsv.updateSections();

        // Setting the search box to its own text fires its text watchers, so the filter the user
        // typed is applied again to the freshly built adapter.
        searchBox.setText(searchBox.getText().toString());
    }

    /**
     * Runs before every view switch, so at most one map is alive: it unregisters the controller
     * from Hermes messages and pauses the map before dropping both references. Does nothing when
     * no map exists.
     */
    protected void cleanupViews() {
        if (cycleMap != null) {
            getCycleCommonApp().removeHermesListener(cycleMapController);
            cycleMap.onPause();
            cycleMap = null;
            cycleMapController = null;
        }
    }

    /**
     * Called whenever the list is left; it saves the list's scroll position and the search box
     * state so switchToOfficialCyclePathsList can restore them later.
     */
    protected void exitListState() {
        ListView listView = (ListView) findViewById(R.id.list);
        if (listView != null)
            cyclePathsListInstanceState = listView.onSaveInstanceState();

        if (searchBox != null) {
            searchBoxInstanceState = searchBox.onSaveInstanceState();

            // Hide the soft keyboard
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is only hidden when there is a focused view that is attached to a
            // window; without these checks getWindowToken could be called on null.
            if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Wires the sort buttons: each sets sortingState, rebuilds the list and refreshes the
     * highlight. The length and elevation buttons are looked up by name at runtime, because not
     * every layout defines them.
     */
    private void initButtonbar() {
        Button azButton = (Button) findViewById(R.id.cycle_paths_sorting_button_az);
        azButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sortingState = 0;
                changeDisplayedData();
                updateButtonbar();
            }
        });

        Button distanceButton = (Button) findViewById(R.id.cycle_paths_sorting_button_surrounding);
        distanceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Surrounding sort needs location services; without them only a toast is shown,
                // and sortingState and the list stay as they were.
                if (!GlobalDataManager.getInstance().locationServicesEnabled())
                    Toast.makeText(getApplicationContext(), R.string.no_location_services, Toast.LENGTH_LONG).show();
                else {
                    CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(TabbedCyclePathsActivity.this);
                    builder.setMessage(R.string.determine_current_position);
                    builder.setShowProgress(true);
                    // A progress dialog is shown while waiting for a position; the location
                    // request is tied to its lifetime through the dismiss listener set below.
                    final Dialog dlg = builder.create();

                    // The first position ends the request: the listener removes itself, closes the
                    // dialog, keeps a copy of the position, then switches to sort mode 2. The list
                    // changes go through runOnUiThread because the callback is not assumed to
                    // arrive on the UI thread.
                    final GlobalDataManager.CurrentOdvListener listener = new GlobalDataManager.CurrentOdvListener() {
                        @Override
                        public void onNewCurrentOdv(Odv current) {
                            // Removed first, so positions that arrive later cannot trigger a
                            // second re-sort.
                            GlobalDataManager.getInstance().removeLocationListener(this, false);
                            dlg.dismiss();
                            currentLocation = current.copy();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortingState = 2;
                                    changeDisplayedData();
                                    updateButtonbar();
                                }

                            });
                        }

                        @Override
                        public void onUpdatesStopped() {
                            dlg.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.determine_current_position_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    };

                    // Listening starts before the dismiss listener is attached. Both callbacks
                    // dismiss the dialog, which runs the dismiss listener, so
                    // removeLocationListener may be called twice for the same listener.
                    GlobalDataManager.getInstance().startLocationListeners(listener, 30000L);

                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            GlobalDataManager.getInstance().removeLocationListener(listener, false);
                        }
                    });

                    dlg.show();
                }
            }
        });

        // getIdentifier returns 0 when the package has no id with this name, so the length button
        // is wired only if the layout provides it.
        int resId = getResources().getIdentifier("cycle_paths_sorting_button_length", "id", getPackageName());
        if (resId > 0) {
            Button lengthButton = (Button) findViewById(resId);
            lengthButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sortingState = 3;
                    changeDisplayedData();
                    updateButtonbar();
                }
            });
        }

        // Same lookup for the elevation button: the click handler is set only when the id exists.
        resId = getResources().getIdentifier("cycle_paths_sorting_button_elevation", "id", getPackageName());
        if (resId > 0) {
            Button elevationButton = (Button) findViewById(R.id.cycle_paths_sorting_button_elevation);
            elevationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sortingState = 4;
                    changeDisplayedData();
                    updateButtonbar();
                }
            });
        }
        // Marks the button for the current sortingState, for example A–Z on first start, since the
        // field begins at 0.
        updateButtonbar();
    }

    private void initCategoryButtonBar() {

    }

    /**
     * Registers the updater listener, creating it only on the first call. Its callbacks act only
     * while the list is shown and post their view work to the UI thread, because they touch list
     * views.
     */
    private void initCyclePathsUpdaterListener() {
        if (cyclePathsUpdaterListener != null) {
            getCycleCommonApp().getCyclePathsUpdater().setListener(cyclePathsUpdaterListener);
        } else {
            cyclePathsUpdaterListener = new CyclePathsUpdaterListener() {

                @Override
                public void onProgress(final long progress, final long total) {
                    // Progress is ignored outside the list state because the status button and the
                    // list views belong to the list layout.
                    if (currentState == STATE_LIST) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Button updateView = (Button) findViewById(R.id.cycle_paths_update_status_view_button);
                                // When progress is 0 and the updater is in state 2 (the state
                                // whose hint is update_hint_manual), the button keeps its label;
                                // otherwise it shows a percentage.
                                if (updateView != null && (progress != 0 || getCycleCommonApp().getCyclePathsUpdater().getCurrentState() != 2)) {
                                    long percent = 0;
                                    // The total > 0 check prevents division by zero. For example,
                                    // progress 30 of total 120 gives 30 * 100 / 120 = 25 percent,
                                    // computed with long integer division.
                                    if (total > 0)
                                        percent = progress * 100 / total;
                                    String text = getString(R.string.updating) + "(" + percent + "%)";
                                    updateView.setText(text);

                                    // At every positive multiple of 5 percent, the list cursor is
                                    // re-queried so paths downloaded so far appear. 25 percent
                                    // triggers this and 26 does not; several callbacks that round
                                    // to the same percent each trigger it.
                                    if (percent % 5 == 0 && percent > 0) {
                                        ListView list = (ListView) findViewById(R.id.list);
                                        ((CyclePathCursorAdapter) list.getAdapter()).getCursor().requery();
                                        list.invalidate();
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onStateChanged(int newState) {
                    // Any updater state change rebuilds the status bar for the new state, on the
                    // UI thread.
                    if (currentState == STATE_LIST) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initUpdateStatusViews();
                            }
                        });
                    }
                }
            };
            getCycleCommonApp().getCyclePathsUpdater().setListener(cyclePathsUpdaterListener);
        }
    }

    /**
     * Maps the updater's state to the status bar's visibility, hint text, button label and click
     * action. Each call installs a fresh click listener, and some states replace it again. Any
     * exception is logged and swallowed, so a failure here does not end the activity.
     */
    private void initUpdateStatusViews() {
        try {
            final RelativeLayout updateStatusViewContainer = (RelativeLayout) findViewById(R.id.cycle_paths_update_status_view);
            final Button updateStatusViewButton = (Button) findViewById(R.id.cycle_paths_update_status_view_button);
            // Default action: the button disables itself before starting the update, so a second
            // tap cannot start another one; states 1, 4 and 5 below replace this listener.
            updateStatusViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    getCycleCommonApp().getCyclePathsUpdater().update();
                }
            });

            TextView tv = (TextView) findViewById(R.id.cycle_paths_update_status_hint);

            final CyclePathsUpdater updater = getCycleCommonApp().getCyclePathsUpdater();
            int updateState = updater.getCurrentState();
            // State 0 hides the bar and re-enables the button.
            if (updateState == 0) {
                updateStatusViewContainer.setVisibility(View.GONE);
                updateStatusViewButton.setEnabled(true);
            } else if (updateState == 2) {
                updateStatusViewContainer.setVisibility(View.VISIBLE);
                tv.setText(R.string.update_hint_manual);
                updateStatusViewButton.setEnabled(true);
                updateStatusViewButton.setText(R.string.update_cyclepaths);
            } else if (updateState == 3) {
                updateStatusViewContainer.setVisibility(View.VISIBLE);
                updateStatusViewButton.setEnabled(false);
                tv.setText(R.string.update_updating);
                updateStatusViewButton.setText(R.string.updating);
            } else if (updateState == 4) {
                updateStatusViewContainer.setVisibility(View.VISIBLE);
                tv.setText(R.string.update_changelog_http_error);
                updateStatusViewButton.setEnabled(true);
                updateStatusViewButton.setText(R.string.update_cyclepaths);
                updateStatusViewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCycleCommonApp().getCyclePathsUpdater().update();
                    }
                });
            } else if (updateState == 1) {
                tv.setText(R.string.update_hint_incompatible_app);
                updateStatusViewButton.setEnabled(true);

                updateStatusViewButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        updateStatusViewContainer.setVisibility(View.GONE);
                    }
                });
            } else if (updateState == 5) {
                updateStatusViewContainer.setVisibility(View.VISIBLE);
                tv.setText(R.string.update_changelog_http_error);
                updateStatusViewButton.setEnabled(true);
                updateStatusViewButton.setText(R.string.update_cyclepaths);
                updateStatusViewButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        updateStatusViewButton.setEnabled(false);
                        updater.checkForUpdates(AppConfig.getInstance().CyclePaths_ChangelogUrl);
                    }
                });
            } else if (updateState == 6) {
                updateStatusViewContainer.setVisibility(View.VISIBLE);
                tv.setText("Bereits heruntergeladene Radwege wurden aktualisiert und muessen erneut heruntergeladen werden.");
                updateStatusViewButton.setEnabled(false);
                getCycleCommonApp().getCyclePathsUpdater().update();
                updateStatusViewButton.setText(R.string.update_cyclepaths);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MDVLogger.e("CycleCommonActivity", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Sends results for ACTIVITY_REQUEST_CODE to the presenter when one exists; any other result,
     * or one that arrives before a presenter is created, goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CODE && cyclepathPresenter != null)
            cyclepathPresenter.onActivityResult();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * From the map, back goes to the detail page, or straight to the list when there is no detail
     * page; while Hermes runs it only shows a warning and stays on the map. From the detail page
     * it goes to the list, and from any other state the default back action runs.
     */
    @Override
    public void onBackPressed() {
        if (currentState == STATE_MAP) {
            if (getCycleCommonApp().isHermesRunning())
                Toast.makeText(this, R.string.hermes_is_running_warning, Toast.LENGTH_SHORT).show();
            else {
                if (AppConfig.getInstance().CyclePathsActivity_HasDetailsPage)
                    switchToCyclePath(false);
                else
                    switchToList();
            }
        } else if (currentState == STATE_CYCLE_PATH)
            switchToList();
        else
            super.onBackPressed();
    }

    /**
     * The activity always opens in list state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        switchToList();
    }

    /**
     * Pauses the map, detaches the updater listener in list state, and unregisters both this
     * activity and the map controller from Hermes messages; onResume re-adds the controller in map
     * state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (cycleMap != null)
            cycleMap.onPause();

        if (currentState == STATE_LIST)
            getCycleCommonApp().getCyclePathsUpdater().setListener(null);

        getCycleCommonApp().removeHermesListener(this);
        getCycleCommonApp().removeHermesListener(cycleMapController);

    }

    /**
     * A pending SelectedCyclePathId global value takes priority and opens that path. Otherwise, in
     * detail or map state, the selected path is reloaded from the database so changes made while
     * paused are picked up.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (GlobalDataManager.getInstance().hasGlobalValue("SelectedCyclePathId"))
            tryToShowSelectedCyclePathId();
        // Reload the currently selected CyclePath from the database
        else if (currentState == STATE_CYCLE_PATH || currentState == STATE_MAP)
            selectedCyclePath = getCycleCommonApp().getDBHelper().getCyclePath(selectedCyclePath.getId());

        updateActionbar();
        // A path handed over from the favorites screen is removed from the global store, so it is
        // handled once, and then opened as if it had been picked from the list.
        CyclePath fromFavorites = (CyclePath) GlobalDataManager.getInstance().getGlobalValue(TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH);
        if (fromFavorites != null) {
            GlobalDataManager.getInstance().removeGlobalValue(TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH);
            selectedCyclePath = fromFavorites;
            if (AppConfig.getInstance().CyclePathsActivity_HasDetailsPage)
                switchToCyclePath(true);
            else
                switchToMap(null);
        } else {
            // Without a handover, the resume work continues: the map restarts with the current
            // path, and any elevation profile dialog is closed.
            if (cycleMap != null)
                cycleMap.onResume(selectedCyclePath);

            if (elevationProfileDialog != null)
                elevationProfileDialog.dismiss();

            // Re-registers the updater listener that onPause cleared in list state.
            if (currentState == STATE_LIST)
                initCyclePathsUpdaterListener();

            // Re-registers the map controller that onPause removed from Hermes messages.
            if (currentState == STATE_MAP)
                addHermesListener(cycleMapController);
        }
    }

    /**
     * Only DESTINATION_REACHED is handled: Hermes is turned off, the action bar is rebuilt on the
     * UI thread so it loses the turn-off button, and this activity stops listening.
     */
    @Override
    public void onSomethingHappened(HermesListener.MessageHeaders msg, Object... data) {
        if (msg.equals(HermesListener.MessageHeaders.DESTINATION_REACHED)) {
            getCycleCommonApp().turnHermesOff();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateActionbar();
                }
            });

            getCycleCommonApp().removeHermesListener(this);
        }
    }

    /**
     * Uses ACTIVITY_REQUEST_CODE so the result is later routed to the presenter by
     * onActivityResult.
     */
    public void startIntent(Intent intent) {
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
    }

    /**
     * Saves the list state and detaches the filter watcher before clearing the search text, so
     * clearing does not refilter the list. It then sets the state, rebuilds the action bar,
     * releases any map, and shows the page that matches the path type.
     */
    protected void switchToCyclePath(boolean showDescriptions) {
        exitListState();
        searchBox.removeTextChangedListener(filterTextWatcher);
        searchBox.setText("");

        currentState = STATE_CYCLE_PATH;
        updateActionbar();
        cleanupViews();

        // Type 0 paths get the official detail page; any other type goes to switchToOwnRoute.
        if (selectedCyclePath.getType() == 0)
            switchToOfficialCyclePath(showDescriptions);
        else
            switchToOwnRoute();

        if (elevationProfileDialog != null)
            elevationProfileDialog.dismiss();
    }

    /**
     * After the base list switch, any map is released; the official list is built only when the
     * inherited listType is 0.
     */
    @Override
    protected void switchToList() {
        super.switchToList();

        cleanupViews();
        if (listType == 0)
            switchToOfficialCyclePathsList();
    }

    /**
     * currentState is set first so updateActionbar builds the map actions. The old map is
     * released, then the map layout is inflated into the content area and a new map and controller
     * are created for it.
     */
    protected void switchToMap(Odv odv) {
        currentState = STATE_MAP;
        exitListState();

        updateActionbar();
        cleanupViews();

        LinearLayout layout1 = (LinearLayout) findViewById(R.id.routing_activity_content);
        layout1.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tabbed_map_routing, layout1);

        // The display width and height are passed to the map's onCreate, which also receives the
        // layout it is placed in.
        final int w = getWindowManager().getDefaultDisplay().getWidth();
        final int h = getWindowManager().getDefaultDisplay().getHeight();

        cycleMap = new CycleMap(true, this);
        cycleMap.onCreate(getCycleCommonApp().getDBHelper(), getApplicationContext(), layout1, w, h);

        cycleMapController = new CycleMapController(cycleMap, this, getApplicationContext(), getCycleCommonApp());
        cycleMapController.init(layout1);
        // Partial trips are loaded into the selected path before cycleMap.onResume receives that
        // path.
        getCycleCommonApp().getDBHelper().loadPartialTrips(selectedCyclePath);

        cycleMap.onResume(selectedCyclePath);
        initMapContextMenu(cycleMap);

        // A non-null odv, as passed by centerMapOnOdv, makes the presenter handle a result and
        // moves the viewport to that point.
        if (odv != null) {
            cyclepathPresenter.onActivityResult();
            cycleMap.updateViewportAndZoomToOdv(odv);
        }

        if (elevationProfileDialog != null)
            elevationProfileDialog.dismiss();

        // The controller receives Hermes messages until cleanupViews or onPause removes it.
        getCycleCommonApp().addHermesListener(cycleMapController);

        // Publishes the displayed path under the SelectedTrip key in the global data store.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", selectedCyclePath);
    }

    /**
     * Inflates the detail layout and wires the three subsection buttons, where 0 is description, 1
     * is sights and 2 is inns. Each button both highlights itself and switches the presenter to
     * its subsection.
     */
    private void switchToOfficialCyclePath(boolean showDescriptions) {
        exitListState();

        LinearLayout layout1 = (LinearLayout) findViewById(R.id.routing_activity_content);
        layout1.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tabbed_cycle_path_details, layout1);

        try {
            final Button descButton = (Button) layout1.findViewById(R.id.cycle_path_details_description_button);
            final Button sightsButton = (Button) layout1.findViewById(R.id.cycle_path_details_sights_button);
            final Button innsButton = (Button) layout1.findViewById(R.id.cycle_path_details_inns_button);

            descButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateSubsectionButtonbar(0);
                    cyclepathPresenter.switchState(0);
                }
            });
            sightsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateSubsectionButtonbar(1);
                    cyclepathPresenter.switchState(1);
                }
            });
            innsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateSubsectionButtonbar(2);
                    cyclepathPresenter.switchState(2);
                }
            });
        } catch (NoSuchFieldError e) {
            // Scenario does not provide this buttons.
        }

        // The presenter is created once and then only given a new path and root view, so it keeps
        // its state across paths.
        if (cyclepathPresenter == null) {
            CycleCommonApp app = (CycleCommonApp) getApplication();
            this.cyclepathPresenter = app.createCyclePathPresenter(this, this, app.getDBHelper(), app.getImageLoader());
        }

        cyclepathPresenter.setCyclePath(selectedCyclePath);
        cyclepathPresenter.setRootView(layout1);

        // showDescriptions true opens the description subsection; false lets the presenter restore
        // its current subsection, and the index it returns sets the highlight.
        if (showDescriptions) {
            cyclepathPresenter.switchState(0);
            updateSubsectionButtonbar(0);
        } else {
            int state = cyclepathPresenter.switchToCurrentState();
            updateSubsectionButtonbar(state);
        }
    }

    /**
     * Builds the official list: sort buttons, adapter, updater listener and status bar. The saved
     * scroll and search state are restored last, so they apply to the filled list.
     */
    private void switchToOfficialCyclePathsList() {
        initButtonbar();
        CyclePathListsHelper helper = new CyclePathListsHelper();
        helper.changeDisplayedData(getCycleCommonApp(), null, sortingState, 0, currentLocation, false, (ListView) findViewById(R.id.list), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long cyclePathID = parent.getAdapter().getItemId(position);
                selectedCyclePath = getCycleCommonApp().getDBHelper().getCyclePath(cyclePathID);
                getCycleCommonApp().setSelectedPath(selectedCyclePath);
                if (AppConfig.getInstance().CyclePathsActivity_HasDetailsPage)
                    switchToCyclePath(true);
                else
                    switchToMap(null);
            }
        }, false, null, null, null, null);

        initCyclePathsUpdaterListener();
        initUpdateStatusViews();

        // Restored only after the adapter is set, because the saved position refers to rows of the
        // filled list.
        if (cyclePathsListInstanceState != null) {
            ListView listView = (ListView) findViewById(R.id.list);
            if (listView != null)
                listView.onRestoreInstanceState(cyclePathsListInstanceState);
        }

        if (searchBoxInstanceState != null && searchBox != null)
            searchBox.onRestoreInstanceState(searchBoxInstanceState);
    }

    private void switchToOwnRoute() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Not implemented yet", Toast.LENGTH_SHORT).show();
            }
        });
        // Nothing here yet
    }

    /**
     * Opens a path requested through the SelectedCyclePathId global value. The value's toString is
     * parsed as a long official id, so a non-numeric value throws NumberFormatException. The path
     * is looked up, made the selected path, and the value removed so it is handled only once.
     */
    public void tryToShowSelectedCyclePathId() {
        if (GlobalDataManager.getInstance().hasGlobalValue("SelectedCyclePathId")) {
            selectedCyclePath = getCycleCommonApp().getDBHelper()
                    .getCyclePathWithOfficialID(Long.parseLong(GlobalDataManager.getInstance().getGlobalValue("SelectedCyclePathId").toString()));
            getCycleCommonApp().setSelectedPath(selectedCyclePath);
            GlobalDataManager.getInstance().removeGlobalValue("SelectedCyclePathId");
            if (AppConfig.getInstance().CyclePathsActivity_HasDetailsPage)
                switchToCyclePath(true);
            else
                switchToMap(null);
        }
    }

    /**
     * Clears and rebuilds the action bar on each call. While Hermes runs, it shows only a turn-off
     * button in any state; otherwise the detail page gets list, map and download buttons, the map
     * gets a More button, and list state adds nothing here.
     */
    @Override
    protected void updateActionbar() {
        getActionBarController().clear();

        if (getCycleCommonApp().isHermesRunning()) {
            Button hermesButton = new Button(getApplicationContext());
            hermesButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
            hermesButton.setText(R.string.hermes_turn_off);
            hermesButton.setSingleLine(true);
            hermesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again on click, because Hermes may have stopped between building the
                    // bar and the tap.
                    if (getCycleCommonApp().isHermesRunning()) {
                        getCycleCommonApp().turnHermesOff();
                        updateActionbar();
                    }
                }
            });
            getActionBarController().addAction(hermesButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);
            // Horizontal padding is set after the button is added to the action bar.
            hermesButton.setPadding(5, 0, 5, 0);
        } else if (currentState == STATE_CYCLE_PATH) {
            Button listButton = new Button(getApplicationContext());
            listButton.setText(R.string.list);
            listButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
            listButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Delegates to onBackPressed, which from the detail state switches to the
                    // list.
                    onBackPressed();
                }
            });
            getActionBarController().addAction(listButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);

            Button mapButton = generateMapActionbarButton(new View.OnClickListener() {
                public void onClick(View v) {
                    switchToMap(null);
                }
            });
            getActionBarController().addAction(mapButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);

            Button saveButton = generateDownloadActionbarButton(selectedCyclePath, null);
            getActionBarController().addAction(saveButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        } else if (currentState == STATE_MAP) {
            // The More button opens a dropdown listing download, an optional elevation profile
            // entry, a Hermes toggle and details, separated by 1 px lines.
            final Button moreButton = new Button(getApplicationContext());
            moreButton.setText(R.string.more_button);
            moreButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
            if (AppConfig.getInstance().ActionBar_MoreActionHasIndicator)
                moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.routing_panel_options_arrow_down, 0);
            moreButton.setCompoundDrawablePadding(5);
            moreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each popup row is 33 dp high, converted to pixels for the current screen
                    // density.
                    int itemHeigth = (int) UIHelper.convertDpToPixel(33.0F, getApplicationContext());
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, itemHeigth);
                    final CustomPopupWindow tp = new CustomPopupWindow(moreButton);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout ll = new LinearLayout(getApplicationContext());
                    ll.setLayoutParams(params);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setBackgroundResource(R.drawable.background_list);
                    ll.setPadding(5, 5, 5, 5);
                    tp.setContentView(ll);

                    Button saveButton = generateDownloadActionbarButton(selectedCyclePath, tp);
                    saveButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    saveButton.setBackgroundResource(R.drawable.list_item_background);
                    saveButton.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));
                    saveButton.setLayoutParams(itemParams);
                    saveButton.setPadding(10, 0, 10, 0);

                    // generateElevationProfileButton may return null; in that case neither the
                    // button nor its separator is added to the popup.
                    Button elevationButton = generateElevationProfileButton(selectedCyclePath, tp);
                    if (elevationButton != null) {
                        elevationButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        elevationButton.setBackgroundResource(R.drawable.list_item_background);
                        elevationButton.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));
                        elevationButton.setLayoutParams(itemParams);
                        elevationButton.setPadding(10, 0, 10, 0);
                    }

                    Button hermesButton = new Button(getApplicationContext());
                    hermesButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    hermesButton.setBackgroundResource(R.drawable.list_item_background);
                    hermesButton.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));
                    hermesButton.setLayoutParams(itemParams);
                    hermesButton.setPadding(10, 0, 10, 0);

                    if (getCycleCommonApp().isHermesRunning())
                        hermesButton.setText(R.string.hermes_turn_off);
                    else
                        hermesButton.setText(R.string.hermes_turn_on);

                    hermesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tp.dismiss();

                            // When Hermes runs, the toggle turns it off. Otherwise the settings
                            // dialog opens, and on dismiss this activity registers for Hermes
                            // messages so onSomethingHappened can react to DESTINATION_REACHED.
                            if (getCycleCommonApp().isHermesRunning())
                                getCycleCommonApp().turnHermesOff();
                            else {
                                try {
                                    HERMESSettingDialog hsd = new HERMESSettingDialog(TabbedCyclePathsActivity.this);
                                    hsd.show(getCycleCommonApp(), new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface arg0) {
                                            getCycleCommonApp().addHermesListener(TabbedCyclePathsActivity.this);
                                            updateActionbar();
                                        }
                                    }, selectedCyclePath);
                                } catch (Exception e) {
                                    MDVLogger.e("CycleCommonActivity", e.getMessage(), e);
                                }
                            }
                        }
                    });

                    Button details = new Button(getApplicationContext());
                    details.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));
                    details.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    details.setBackgroundResource(R.drawable.list_item_background);
                    details.setLayoutParams(itemParams);
                    details.setText(R.string.details_button);
                    details.setPadding(10, 0, 10, 0);
                    details.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            tp.dismiss();
                            // Details acts like back, going to the detail page or the list, or
                            // only warning while Hermes runs.
                            onBackPressed();
                        }
                    });

                    // Full-width separators 1 px tall; each separator ImageView is a separate
                    // instance because a view can have only one parent.
                    LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
                    ImageView separator = new ImageView(getApplicationContext());
                    separator.setBackgroundColor(0xFFC1C1C1);
                    separator.setLayoutParams(sepParams);

                    ImageView separator2 = new ImageView(getApplicationContext());
                    separator2.setBackgroundColor(0xFFC1C1C1);
                    separator2.setLayoutParams(sepParams);

                    ImageView separator3 = new ImageView(getApplicationContext());
                    separator3.setBackgroundColor(0xFFC1C1C1);
                    separator3.setLayoutParams(sepParams);

                    ll.addView(saveButton);
                    ll.addView(separator);

                    if (elevationButton != null) {
                        ll.addView(elevationButton);
                        ll.addView(separator2);
                    }

                    ll.addView(hermesButton);
                    ll.addView(separator3);
                    ll.addView(details);

                    // The popup gets a 13 dp right margin in pixels, and 5 is passed as the other
                    // margin value.
                    int marginRight = (int) UIHelper.convertDpToPixel(13.0F, getApplicationContext());
                    tp.setMargins(5, marginRight);
                    tp.showDropDown();
                }
            });
            getActionBarController().addAction(moreButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        }
    }

    /**
     * Highlights the button for sortingState by setting selected on each child of the bar to
     * whether it equals that button. If no button matches, for example because findViewById
     * returned null, every child ends up deselected.
     */
    private void updateButtonbar() {
        Button selectedButton = null;
        if (sortingState == 0)
            selectedButton = (Button) findViewById(R.id.cycle_paths_sorting_button_az);
        else if (sortingState == 1)
            selectedButton = (Button) findViewById(R.id.cycle_paths_sorting_button_regional);
        else if (sortingState == 2)
            selectedButton = (Button) findViewById(R.id.cycle_paths_sorting_button_surrounding);
        else if (sortingState == 3)
            selectedButton = (Button) findViewById(R.id.cycle_paths_sorting_button_length);
        else if (sortingState == 4)
            selectedButton = (Button) findViewById(R.id.cycle_paths_sorting_button_elevation);

        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.cycle_paths_list_buttonbar);
        for (int i = 0; i < buttonBar.getChildCount(); i++) {
            View child = buttonBar.getChildAt(i);
            child.setSelected(child.equals(selectedButton));
        }
    }

    /**
     * Selects exactly one of the three subsection buttons for subState 0, 1 or 2; any other value
     * leaves the selection unchanged.
     */
    protected void updateSubsectionButtonbar(int subState) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.routing_activity_content);
        try {
            Button descButton = (Button) layout.findViewById(R.id.cycle_path_details_description_button);
            Button sightsButton = (Button) layout.findViewById(R.id.cycle_path_details_sights_button);
            Button innsButton = (Button) layout.findViewById(R.id.cycle_path_details_inns_button);
            if (subState == 0) {
                descButton.setSelected(true);
                sightsButton.setSelected(false);
                innsButton.setSelected(false);
            } else if (subState == 1) {
                descButton.setSelected(false);
                sightsButton.setSelected(true);
                innsButton.setSelected(false);
            } else if (subState == 2) {
                descButton.setSelected(false);
                sightsButton.setSelected(false);
                innsButton.setSelected(true);
            }
        } catch (NoSuchFieldError e) {
            // Scenario does not provide this button.
        }
    }
}
