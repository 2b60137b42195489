/*
 * Runs the routing screen by swapping one content container among four screens tracked in
 * currentState: the input panel, the map, the result list and the trip details page. Each switchTo
 * method first clears the container, then inflates that screen's layout and wires new views to the
 * shared routingController, routingHistory and shownTrip. onResume reads values that other screens
 * leave in GlobalDataManager (a place picked on the map, a favourite path, an origin and
 * destination pair, a sharing URL) and can set calculationPending, which makes the next
 * switchToPanel start a calculation. Trip results come back through onNewTripsCalculated, which
 * opens either the map or the result list, depending on configuration.
 */
package com.ixvatro.cycleCommon.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.ui.views.TimePickerDialog;
import com.ixvatro.common.ui.views.TimePickerDialog.TimePickerDialogListener;
import com.ixvatro.common.ui.views.TimePickerDialogWithWheel;
import com.ixvatro.common.ui.views.tutor.CustomPopupWindow;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.routing.ITripRequestListener;
import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.cycleCommon.controllers.routing.RoutingHistory;
import com.ixvatro.cycleCommon.controllers.routing.ViaStop;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.sharing.CycleShortURLSharingEmailProvider;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner.Builder;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.cycleCommon.ui.DownloadButton;
import com.ixvatro.cycleCommon.ui.RoutingOptions;
import com.ixvatro.cycleCommon.ui.RoutingPanel;
import com.ixvatro.cycleCommon.ui.RoutingResultDetailsPage;
import com.ixvatro.cycleCommon.ui.RoutingResultPage;
import com.ixvatro.cycleCommon.ui.dialogs.HERMESSettingDialog;
import com.ixvatro.cycleCommon.ui.dialogs.HermesNotEnabledInformationDialog;
import com.ixvatro.cycleCommon.ui.dialogs.HermesTurningOffWarningDialog;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.IRecentOdvsProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Implements the panel, result page, details page, trip request and Hermes listener interfaces, so
 * each of those components calls back into this activity rather than switching screens itself.
 */
public class TabbedRoutingActivity extends CycleCommonActivity implements ITripRequestListener, HermesListener,
		RoutingPanel.RoutingPanelListener, RoutingResultPage.RoutingResultPageListener,
		RoutingResultDetailsPage.RoutingResultDetailsPageListener {

	/**
	 * Screen identifiers stored in currentState. onBackPressed, onResume and updateActionbar
	 * choose their behaviour from this value.
	 */
	public static final int STATE_PANEL = 0;
	public static final int STATE_MAP = 1;
	public static final int STATE_ROUTING_RESULT = 2;
	public static final int STATE_DETAILS_PAGE = 3;

	/**
	 * Remove-via buttons are matched by tag prefix, so any String tag that begins with this text
	 * counts, whatever suffix follows it.
	 */
	private static final String TAG_REMOVE_VIA_BUTTON = "remove_via";
	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog select the dialog to
	 * build or refresh by comparing against these.
	 */
	private static final int DIALOG_ID_HERMES_TURNOFF_WARNING = 1;
	private static final int DIALOG_ID_DATETIME_PICKER = 2;
	/**
	 * Holds the stop finder request that is currently resolving a shared-URL parameter, so onPause
	 * and the progress dialog's cancel button can abort it. It is set back to null when the chain
	 * finishes or aborts.
	 */
	private StopFinderRequest currentSharingStopFinderRequest;
	protected RoutingPanel routingPanel;
	/**
	 * Trip request started after every shared-URL parameter is resolved. It is kept so that pause
	 * and cancel can abort it.
	 */
	private TripRequest sharingURLTripRequest;
	/**
	 * Set in onResume when a handed-over route or sharing URL waits to be calculated.
	 * switchToPanel then builds a fresh history and starts the calculation. Completion, abort,
	 * cancel and onPause all reset it to false.
	 */
	private boolean calculationPending = false;
	/**
	 * True while the shown path came from the favourites tab. It changes where the back key leads,
	 * and it is reset at the end of every onBackPressed call that does not return early.
	 */
	protected boolean comingFromFavoriteTab = false;
	int currentState = STATE_PANEL;
	protected CycleMap cycleMap = null;
	protected CycleMapController cycleMapController = null;
	/**
	 * Request URL cached from the controller when results go straight to the map. switchToPanel
	 * hands it to the new controller. Any change to origin, destination, via or options clears it,
	 * so a later share cannot use a URL from an older query.
	 */
	private String currentTripRequestURL = null;

	/**
	 * Writes the current localized date and time into the date field and reposts itself every
	 * 10000 ms (10 s). The loop ends when the field is missing or dateTimeUpdateHandler is null,
	 * and switchToMap forces this by removing callbacks and nulling the handler.
	 */
	Runnable dateTimeRunnable = new Runnable() {

		@Override
		public void run() {
			TextView dateTime = (TextView) findViewById(R.id.routing_activity_datetime_input);
			if (dateTime != null) {
				dateTime.setText(DateTimeHelper.getLocalizedDateTime(Calendar.getInstance().getTime(),
						getCycleCommonApp().getContextLocale(), true));
				if (dateTimeUpdateHandler != null) {
					dateTimeUpdateHandler.postDelayed(this, 10000);
				}
			}
		}
	};

	/**
	 * When this is null, the date-time runnable does not reschedule itself. switchToMap sets it to
	 * null when leaving the panel.
	 */
	Handler dateTimeUpdateHandler = null;
	/**
	 * Shared slot for the dialog currently shown: the progress dialog from
	 * onTripCalculationStarted, or the information dialog from onNewTripsCalculated. onError,
	 * onPause and onNewTripsCalculated dismiss whatever it holds.
	 */
	protected Dialog dialog = null;
	DownloadButton downloadButton = null;
	boolean optionsAreExpanded = false;
	protected RoutingController routingController = null;
	protected RoutingHistory routingHistory = null;
	/**
	 * Read once from AppConfig in onCreate. When true, new results open the result list; when
	 * false, the first trip goes straight to the map.
	 */
	boolean routingResultPageEnabled = false;
	/**
	 * Trip currently on screen. It is set to null whenever an input changes, so the map and action
	 * bar stop offering an outdated result.
	 */
	protected CyclePath shownTrip = null;
	/**
	 * Cleared each time the panel is rebuilt, so ids from a previous panel layout are not kept.
	 */
	List<Integer> viaContainerIDs = new ArrayList<Integer>();
	private final int viaTextLastId = Integer.MAX_VALUE;
	RoutingResultDetailsPage routingResultDetailsPage;
	RoutingResultPage routingResultPage;

	public TabbedRoutingActivity() {
		super();

	}

	/**
	 * For every partial trip, an origin or destination whose first tag is "TAG_VIA" gets "$" put
	 * in front of its additional name. The startsWith check keeps repeated calls from stacking
	 * prefixes, e.g. "Park" becomes "$Park" once and then stays that way. A null name becomes
	 * "$null" through string concatenation. shownTrip must be non-null.
	 */
	public void addDefiningCharacterToVia() {
		List<PartialTrip> partialTrips = shownTrip.getPartialTrips();
		for (PartialTrip pt : partialTrips) {
			List<String> tags = pt.getOrigin().getTags();
			if (tags != null && tags.size() > 0 && tags.get(0).equals("TAG_VIA")) {
				String add = pt.getOrigin().getAdditionalName();
				if (add == null || !add.startsWith("$"))
					pt.getOrigin().setAdditionalName("$" + add);
			}
			tags = pt.getDestination().getTags();
			if (tags != null && tags.size() > 0 && tags.get(0).equals("TAG_VIA")) {
				String add = pt.getDestination().getAdditionalName();
				if (add == null || !add.startsWith("$"))
					pt.getDestination().setAdditionalName("$" + add);
			}
		}
	}

	/**
	 * Hook for subclasses to resize action bar buttons. The details page passes its map and save
	 * buttons through it, and the default does nothing.
	 */
	public void adjustTextSize(Button mapButton) {
		// Nothing to do here, overwrite in customization
	}

	/**
	 * Releases the map, its Hermes listener registration, the download button's path and the
	 * routing panel before another screen is inflated. Fields are set to null so later null checks
	 * skip the released objects. routingController is left in place, so the result and details
	 * pages can still use it.
	 */
	private void cleanupViews() {
		if (cycleMap != null) {
			getCycleCommonApp().removeHermesListener(cycleMapController);
			cycleMap.onPause();
			cycleMap = null;
			cycleMapController = null;
		}

		if (downloadButton != null) {
			downloadButton.setCyclePath(getCycleCommonApp(), null);
			downloadButton = null;
		}

		if (routingPanel != null) {
			routingPanel.onPause();
			routingPanel = null;
		}

	}

	/**
	 * Resolves shared-URL place names one at a time. The first key in parametersToResolve selects
	 * its text in completeParameters, and a stop finder request looks that text up. On response,
	 * the first match is applied on the UI thread, the key is removed from the list, and the
	 * method calls itself for the next key or starts the trip request once the list is empty. An
	 * empty list at entry starts nothing. The caller's list is consumed in the process.
	 */
	private void fireSharedURLStopFinderRequest(final List<String> parametersToResolve,
			final Map<String, String> completeParameters) {

		if (!parametersToResolve.isEmpty()) {
			final String currentParameterToResolve = parametersToResolve.get(0);
			currentSharingStopFinderRequest = new StopFinderRequest(completeParameters.get(currentParameterToResolve),
					new IHttpListener() {

						@Override
						public void onAborted(HttpRequest request) {
							// Resolution failed, so the whole shared-URL flow stops: an error
							// toast is shown and the stored URL and pending flag are cleared so
							// onResume does not try again.
							onError(getResources().getString(R.string.sharingurl_error));
							GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
							calculationPending = false;
							currentSharingStopFinderRequest = null;
						}

						@Override
						public void onContentUpdate(HttpRequest request) {

						}

						@Override
						public void onResponseReceived(final HttpRequest request) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
							final StopFinderRequest req = (StopFinderRequest) request;
							// With no matches, this parameter is skipped silently and the chain
							// still moves on to the next key.
							if (!req.getPossibleMatches().isEmpty()) {

								if (currentParameterToResolve.equals("name_origin")) {
									runOnUiThread(new Runnable() {
										public void run() {
											Odv origin = req.getPossibleMatches().get(0);
											// 107 is the mode used when mot_origin is absent or
											// not numeric; a parse failure is only printed.
											int mot = 107;
											if (completeParameters.containsKey("mot_origin")) {
												try {
													mot = Integer.parseInt(completeParameters.get("mot_origin"));
												} catch (NumberFormatException e) {
													e.printStackTrace();
												}
											}
											// The origin is written to the controller, the panel
											// and the history so all three agree before the trip
											// request runs.
											routingController.setOrigin(origin);
											routingPanel.setOriginMot(mot);
											routingHistory.setOriginMot(mot);
											routingPanel.setOrigin(origin);
											routingHistory.setOrigin(origin);
										}
									});
								} else if (currentParameterToResolve.equals("name_destination")) {

									runOnUiThread(new Runnable() {
										public void run() {
											Odv destination = req.getPossibleMatches().get(0);
											routingController.setDestination(destination);
											routingPanel.setDestination(destination);
											routingHistory.setDestination(destination);
										}
									});
								} else if (currentParameterToResolve.startsWith("name_via")) {

									runOnUiThread(new Runnable() {
										public void run() {
											// A key such as "name_via2" splits into ["name",
											// "via2"], so the mode and dwell time are read from
											// "mot_via2" and "dwellTime_via2".
											String[] splitted = currentParameterToResolve.split("_");

											Odv via = req.getPossibleMatches().get(0);

											int mot = 107;
											if (completeParameters.containsKey("mot_" + splitted[1])) {
												try {
													mot = Integer.parseInt(completeParameters.get("mot_" + splitted[1]));
												} catch (NumberFormatException e) {
													e.printStackTrace();
												}
											}

											// Dwell time arrives in minutes and is stored in
											// milliseconds, e.g. "5" gives 300000. When it is
											// absent, -60000 is stored in the history and the
											// panel receives -1 after the division below.
											long duration = -60000;
											if (completeParameters.containsKey("dwellTime_" + splitted[1])) {
												try {
													duration = Long.parseLong(completeParameters
															.get("dwellTime_" + splitted[1]))
															* 60000;
												} catch (NumberFormatException e) {
													e.printStackTrace();
												}
											}
											routingHistory.addStop(via, mot, duration);
											routingPanel.addViaStop(via, mot, duration / 60000);
											MDVLogger.d(
													"Sharing",
													"Activity#routinghistory vias="
															+ routingHistory.getVias().size()
															+ " Routingcontroller#routinghistory vias="
															+ routingController.getRoutingHistory().getVias().size());
										}
									});
								}
							}
							// The key removal and the next request run on the response thread,
							// outside the runnable posted above, so the next step does not wait
							// for that runnable to apply this match.
							parametersToResolve.remove(0);
							if (parametersToResolve.isEmpty()) {
								fireSharedURLTripRequest();
							} else {
								fireSharedURLStopFinderRequest(parametersToResolve, completeParameters);
							}

						}
					});

			currentSharingStopFinderRequest.start();
		}
	}

	/**
	 * Builds the final trip request for a shared URL. It is started only while "SharingURLToCall"
	 * is still stored. After a cancel or pause has removed that key, the request is built but
	 * never started. On success, the trips go to routingController.onNewTripsCalculated.
	 */
	private void fireSharedURLTripRequest() {
		sharingURLTripRequest = new TripRequest(new IHttpListener() {
			public void onAborted(HttpRequest request) {
				// The message combines header and description only when both are present;
				// otherwise onError receives null.
				String errorMsg = null;
				int errorCode = request.getReturnCode();
				MDVHttpRequestError error = request.getError(errorCode);
				if ((error.getHeader() != null) && (error.getDescription() != null))
					errorMsg = error.getHeader() + "\n" + error.getDescription();
				onError(errorMsg);
				GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
				calculationPending = false;
				currentSharingStopFinderRequest = null;
				sharingURLTripRequest = null;

			}

			public void onContentUpdate(HttpRequest request) {
			}

			public void onResponseReceived(HttpRequest request) {

				if (request instanceof TripRequest) {
					TripRequest triprequest = (TripRequest) request;
					routingController.onNewTripsCalculated(triprequest.getTrips());
				}

				// Success clears the same state as abort: stored URL, pending flag and both
				// request fields. This prevents a later resume from replaying the shared link.
				GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
				calculationPending = false;
				currentSharingStopFinderRequest = null;
				sharingURLTripRequest = null;
			}
		});

		if (GlobalDataManager.getInstance().hasGlobalValue("SharingURLToCall")) {
			sharingURLTripRequest.start((String) GlobalDataManager.getInstance().getGlobalValue(
					"SharingURLToCall"));
		}
	}

	public int getCurrentState() {
		return currentState;
	}

	public CycleMap getCycleMap() {
		return cycleMap;
	}

	public CycleMapController getCycleMapController() {
		return cycleMapController;
	}

	public RoutingController getRoutingController() {
		return routingController;
	}

	public CyclePath getShownTrip() {
		return shownTrip;
	}

	/**
	 * Parses the stored sharing URL into parameters and queues names to resolve in this order:
	 * origin, destination, then name_via1, name_via2 and so on until the first gap. With name_via1
	 * and name_via3, only name_via1 is queued. It then resets vias and the panel, sets the
	 * timestamp, copies four options into the EFA preferences, shows the progress dialog and
	 * starts the resolution chain. A null or empty parameter map shows an error and drops the URL.
	 */
	private void handleSimpleSharedTripURL() {

		TripHelper th = new TripHelper(this, null);

		Map<String, String> requestParameters = th.getParametersFromURLString((String) GlobalDataManager.getInstance()
				.getGlobalValue("SharingURLToCall"));

		if ((requestParameters != null) && (!requestParameters.isEmpty())) {

			List<String> parametersToResolve = new ArrayList<String>();

			parametersToResolve.add("name_origin");
			parametersToResolve.add("name_destination");

			int i = 1;
			while (requestParameters.containsKey("name_via" + i)) {
				String viaName = "name_via" + i;
				parametersToResolve.add(viaName);
				i++;
			}

			routingHistory.clearVias();
			routingPanel.clearPanel();

			// time and date stay 0 when their parameters are missing or not numeric, and are
			// passed to getStamp unchanged.
			int time = 0;
			int date = 0;
			try {
			if (requestParameters.containsKey("itdTime")) {
				time = Integer.parseInt(requestParameters.get("itdTime"));
			} else if (requestParameters.containsKey("itdTimeHour")
					&& requestParameters.containsKey("itdTimeMinute")) {
				// Hour and minute strings are joined before parsing: "8" and "05" give 805. A
				// non-numeric value throws NumberFormatException, which is caught below.
				time = Integer.parseInt(requestParameters.get("itdTimeHour")
						+ requestParameters.get("itdTimeMinute"));
			}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			try {
			if (requestParameters.containsKey("itdDate")) {
				date = Integer.parseInt(requestParameters.get("itdDate"));
			} else if (requestParameters.containsKey("itdDateDay")
					&& requestParameters.containsKey("itdDateMonth")
					&& requestParameters.containsKey("itdDateYear")) {
				// Year, month and day strings are joined in that order with no padding added, so a
				// one-digit month or day gives a shorter number than a two-digit one.
				date = Integer.parseInt(requestParameters.get("itdDateYear")
						+ requestParameters.get("itdDateMonth")
						+ requestParameters.get("itdDateDay"));
			}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			routingHistory.setTimestamp(DateTimeHelper.getStamp(date, time));

			// Each option is stored as given when present and removed when absent, so options from
			// an earlier shared link do not carry over.
			if (requestParameters.containsKey("usePseudoRouting")) {
				ProfileManager.getInstance().getCurrentEfaPrefs().edit()
						.putString("usePseudoRouting", requestParameters.get("usePseudoRouting")).commit();
			} else
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("usePseudoRouting").commit();

			if (requestParameters.containsKey("useElevationData")) {
				ProfileManager.getInstance().getCurrentEfaPrefs().edit()
						.putString("useElevationData", requestParameters.get("useElevationData")).commit();
			} else
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("useElevationData").commit();

			if (requestParameters.containsKey("cycleSpeed")) {
				ProfileManager.getInstance().getCurrentEfaPrefs().edit()
						.putString("cycleSpeed", requestParameters.get("cycleSpeed")).commit();
			} else
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("cycleSpeed").commit();

			if (requestParameters.containsKey("preferBfRMacro")) {
				ProfileManager.getInstance().getCurrentEfaPrefs().edit()
						.putString("preferBfRMacro", requestParameters.get("preferBfRMacro")).commit();
			} else
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("preferBfRMacro").commit();

			// The progress dialog is created before the panel is initialised and the first lookup
			// starts, so the requests have a dialog to update and cancel.
			onTripCalculationStarted();

			routingPanel.initUI();

			fireSharedURLStopFinderRequest(parametersToResolve, requestParameters);

		} else {
			String errorMsg = this.getResources().getString(R.string.sharingurl_error);
			onError(errorMsg);
			GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
			calculationPending = false;
		}
	}

	/**
	 * Handles the pick from RoutingHistoryActivity, started with request code 23 in
	 * onRoutingHistoryClicked. The selected index defaults to -1, and indexes outside the stored
	 * trip list are ignored. Vias are copied only when Routing_Show_Vias_In_History is on and the
	 * connection has any.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 23 && data != null) {
			int index = data.getExtras().getInt("com.ixvatro.RoutingHistoryActivity.SelectedItem", -1);
			if (index > -1) {
				ArrayList<Connection> connections = ProfileManager.getInstance().getLastTrips();
				if (index < connections.size()) {
					Connection con = connections.get(index);
					Odv origin = con.getOrigin();
					Odv destination = con.getDestination();
					routingPanel.setOrigin(origin);
					routingPanel.setDestination(destination);
					if (AppConfig.getInstance().Routing_Show_Vias_In_History) {
						List<Odv> vias = con.getVias();
						if (vias != null) {
							routingPanel.setVias(vias);
						}
					}
				}
			}
		}
	}

	/**
	 * Walks back one screen. The result list goes to the panel. Details go to the panel when
	 * opened from favourites, otherwise to the result list. The map is blocked with a toast while
	 * Hermes runs; this early return also keeps comingFromFavoriteTab. The panel state falls
	 * through to default back handling. switchToPanel(false) keeps stored results from immediately
	 * reopening the map.
	 */
	@Override
	public void onBackPressed() {

		if (currentState == STATE_ROUTING_RESULT) {
			switchToPanel(false);
		} else if (currentState == STATE_DETAILS_PAGE) {
			if (comingFromFavoriteTab) {
				switchToPanel(false);
			} else {
				switchToRoutingResults();
			}
		} else if (currentState == STATE_MAP) {
			if (getCycleCommonApp().isHermesRunning()) {
				Toast.makeText(this, R.string.hermes_is_running_warning, Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (comingFromFavoriteTab) {
					// From favourites: Map_Recalculate_onMap or a cycle trip leads to the panel; a
					// non-cycle trip leads to details when the result page is enabled. If neither
					// branch applies, the screen stays and only the flag below is cleared.
					if (AppConfig.getInstance().Map_Recalculate_onMap) {
						switchToPanel(false);
					} else if (shownTrip.isCycleTrip()) {
						switchToPanel(false);
					} else if (routingResultPageEnabled) {
						switchToRoutingResultDetails();
					}
				} else {
					if (shownTrip != null && shownTrip.isCycleTrip()) {
						// A cycle trip returns to the result list only when the list is enabled
						// and the controller has a request date. Otherwise there is no list to
						// return to, so it goes to the panel.
						if (routingResultPageEnabled && routingController.getRequestDate() != null) {
							switchToRoutingResults();
						} else {

							switchToPanel(false);
						}
					} else if (shownTrip != null && !shownTrip.isCycleTrip()) {
						if (routingResultPageEnabled) {
							switchToRoutingResultDetails();
						} else {
							switchToPanel(false);
						}
					} else {
						// last fallback in case there is no shown trip ...
						switchToPanel(false);
					}
				}
			}
		} else {
			super.onBackPressed();
		}

		comingFromFavoriteTab = false;

	}

	/**
	 * The panel handles the click first, then the calculation starts and the history is updated.
	 */
	@Override
	public void onCalculateButtonClicked(View view) {
		routingPanel.onCalculateButtonClicked(view);
		routingController.calculateTrips(true);
		routingController.updateHistory();
	}

	/**
	 * The history exists before the layout is set, because onResume and switchToPanel read it
	 * right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		routingHistory = new RoutingHistory(getApplicationContext());
		checkTTSReturnCode(1);
		setContentView(R.layout.tabbed_routing_activity);
		routingResultPageEnabled = AppConfig.getInstance().RoutingActivity_RoutingResultPageEnabled;

	}

	/**
	 * Builds the managed dialogs. The Hermes warning turns Hermes off and then repeats the back
	 * press. For the date picker, the "WHEEL" setting selects the wheel variant and anything else
	 * selects the plain one; both start at the current time. The listener writes the choice to
	 * both the panel and the history.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		if (id == DIALOG_ID_HERMES_TURNOFF_WARNING) {
			result = new HermesTurningOffWarningDialog().create(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					getCycleCommonApp().turnHermesOff();
					onBackPressed();
				}
			});
		} else if (id == DIALOG_ID_DATETIME_PICKER) {
			String type = AppConfig.getInstance().Routing_DateTimePickerDialogType;
			if (type != null && type.equals("WHEEL")) {
				TimePickerDialogWithWheel timePicker = new TimePickerDialogWithWheel(this, Long.valueOf(System
						.currentTimeMillis()), false);
				result = timePicker;
			} else {
				TimePickerDialog timePicker = new TimePickerDialog(this, Long.valueOf(System.currentTimeMillis()),
						false);
				result = timePicker;
			}
			((TimePickerDialog) result).setListener(new TimePickerDialogListener() {
				@Override
				public void onTimePickerDialogNowSelected() {
					routingPanel.updateTimeDate(Calendar.getInstance().getTimeInMillis(), false);
					routingPanel.userSelectedNow();
					// A timestamp of -1 means "now"; onPrepareDialog treats it as no stored time
					// and uses the current clock.
					routingHistory.setTimestamp(-1);
					routingHistory.setArrival(false);
				}

				@Override
				public void onTimePickerDialogTimeSelected(Long milliseconds, boolean isArrival) {
					routingPanel.updateTimeDate(milliseconds, isArrival);
					routingPanel.userSelectedDate();
					routingHistory.setTimestamp(milliseconds);
					routingHistory.setArrival(isArrival);
				}
			});
		} else {
			result = super.onCreateDialog(id);
		}

		return result;

	}

	/**
	 * The new time goes into the history, and the shown trip is dropped because it was calculated
	 * for a different time.
	 */
	@Override
	public void onDateTimeChanged(long newTime, boolean isArrival) {
		routingHistory.setTimestamp(newTime);
		routingHistory.setArrival(isArrival);
		shownTrip = null;
	}

	@Override
	public void onDateTimeViewClicked(View view) {
		showDialog(DIALOG_ID_DATETIME_PICKER);
	}

	/**
	 * A changed endpoint makes the shown trip and its request URL stale, so both are cleared.
	 */
	@Override
	public void onDestinationChanged(Odv destination) {
		shownTrip = null;
		currentTripRequestURL = null;
	}

	/**
	 * Can be called from HTTP callback threads, so the work is posted to the UI thread. Any open
	 * dialog is dismissed before the toast so the error is not hidden behind it.
	 */
	@Override
	public void onError(final String error) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(TabbedRoutingActivity.this, error, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onMotTypeChanged(int mot) {
		routingController.setMot(0, mot);
		shownTrip = null;
	}

	/**
	 * Runs on the UI thread. It dismisses the progress dialog, then handles the result. An empty
	 * list shows one of two toasts, chosen by whether the origin mode is 107. Otherwise the first
	 * trip is cast to CyclePath and shown either on the map or in the result list. In the map
	 * case, if the origin or any via uses mode 102 but no partial trip has a mode below 99, an
	 * information dialog follows.
	 */
	@Override
	public void onNewTripsCalculated(List<Trip> calculatedTrips) {
		runOnUiThread(new Runnable() {
			public void run() {
				shownTrip = null;
				if ((dialog != null) && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException exc) {
					}
				}

				if (calculatedTrips.isEmpty()) {
					if (routingHistory.getOriginMot() == 107) {
						Toast.makeText(getApplicationContext(), R.string.no_trip_found, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(getApplicationContext(), R.string.no_public_transport_trip_found,
								Toast.LENGTH_LONG).show();
				} else {
					shownTrip = (CyclePath) calculatedTrips.get(0);

					if (!routingResultPageEnabled) {
						// The URL is captured before switchToMap so the next panel's controller
						// can be given it again for sharing.
						currentTripRequestURL = routingController.getCurrentTripRequestURL();
						switchToMap();

						boolean viaParTripWasPT = false;

						List<ViaStop> vias = routingHistory.getVias();
						for (ViaStop via : vias) {
							if (via.mot == 102) {
								viaParTripWasPT = true;
								break;
							}

						}

						if (routingHistory.getOriginMot() == 102
								|| viaParTripWasPT) {
							boolean noPublicTransport = true;

							List<PartialTrip> pts = shownTrip.getPartialTrips();
							for (PartialTrip pt : pts) {
								// A partial trip with a mode below 99 counts as public transport,
								// and a single such leg is enough to suppress the dialog.
								if (pt.getMot() < 99) {
									noPublicTransport = false;
									break;
								}

							}
							if (noPublicTransport) {
								Builder builder = new CustomDialogDesigner.Builder(TabbedRoutingActivity.this);
								builder.setMessage(R.string.no_public_transport_bike_faster);
								builder.setCloseButtonText(R.string.ok);
								// The information dialog takes over the shared dialog field, so
								// later dismiss calls act on it.
								dialog = builder.create();
								dialog.show();
							}
						}

					} else {
						switchToRoutingResults();
					}
				}
			}
		});
	}

	@Override
	public void onOriginChanged(Odv origin) {
		shownTrip = null;
		currentTripRequestURL = null;
	}

	/**
	 * Stops all running work before leaving. It pauses the map, controller and panel, aborts the
	 * calculation and unregisters both Hermes listeners. It also aborts any shared-URL request and
	 * removes the stored URL so resume does not restart it, dismisses the dialog and clears the
	 * pending flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (currentState == STATE_MAP) { // clean up downloadbutton only in map
			// mode!
			if (downloadButton != null) {
				downloadButton.setCyclePath(getCycleCommonApp(), null);
			}
		}

		if (cycleMapController != null) {
			cycleMapController.onPause();
		}

		if (cycleMap != null) {
			cycleMap.onPause();
		}

		if (routingPanel != null) {
			routingPanel.onPause();
		}

		if (routingController != null) {
			routingController.abortTripCalculation();

		}
		getCycleCommonApp().removeHermesListener(this);
		getCycleCommonApp().removeHermesListener(cycleMapController);

		if (currentSharingStopFinderRequest != null) {
			currentSharingStopFinderRequest.abort();
			currentSharingStopFinderRequest = null;
			GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
		}

		if (sharingURLTripRequest != null) {
			sharingURLTripRequest.abort();
			sharingURLTripRequest = null;
			GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
		}

		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException exc) {
			}
		}

		calculationPending = false;

	}

	/**
	 * Runs each time the picker is shown. Only the wheel variant is refreshed with the stored
	 * timestamp (the current time when it is -1) and the arrival flag; the plain variant keeps its
	 * state from creation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		if (id == DIALOG_ID_DATETIME_PICKER) {
			String type = AppConfig.getInstance().Routing_DateTimePickerDialogType;
			if (type != null && type.equals("WHEEL")) {
				TimePickerDialogWithWheel tpdww = (TimePickerDialogWithWheel) dialog;
				Calendar cal = Calendar.getInstance();

				long ms = routingHistory.getTimestamp();
				if (ms != -1) {
					cal.setTimeInMillis(ms);
				}
				tpdww.init(Long.valueOf(cal.getTimeInMillis()), routingHistory.isArrival());
			}
		}
	}

	/**
	 * Replaces $TIME$, $FROM$ and $TO$ in the template, using the localized "current position"
	 * label for position-type endpoints. The text goes into the message view of the dialog field,
	 * so the progress dialog from onTripCalculationStarted must already exist.
	 */
	@Override
	public void onRequestStarted(final long departureTime, final Odv origin, final Odv destination) {
		runOnUiThread(new Runnable() {
			public void run() {
				String template = getString(R.string.requesting_trips_template);
				String time = DateTimeHelper.getTimeString(departureTime, getString(R.string.timeformat));
				String originName = origin.getFullName();
				String destinationName = destination.getFullName();
				if (Odv.TYPE_ODV_CURRENT_POSITION.equals(origin.getType())) {
					originName = getString(R.string.current_position);
				}
				if (Odv.TYPE_ODV_CURRENT_POSITION.equals(destination.getType())) {
					destinationName = getString(R.string.current_position);
				}
				template = template.replace("$TIME$", time)
						.replace("$FROM$", originName)
						.replace("$TO$", destinationName);
				View view = dialog.findViewById(R.id.message);
				((TextView) view).setText(template);

			}
		});
	}

	/**
	 * Resumes the panel and refreshes the action bar. It syncs the shown trip's locally stored
	 * flag with the database (0 when the path is not stored), processes any handed-over values,
	 * and then rebuilds the screen for the current state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MDVLogger.d("TabbedRouting", "onResume");
		if (routingPanel != null) {
			routingPanel.onResume();
		}

		updateActionbar();

		if (shownTrip != null) {
			CyclePath fromStorage = getCycleCommonApp().getDBHelper().getCyclePath(shownTrip.getId());
			if (fromStorage != null) {
				shownTrip.setLocallyStored(fromStorage.getLocallyStored());
			} else
				shownTrip.setLocallyStored(0);
		}

		try {
			// A place picked on the map forces the panel state (0) and goes into the origin, via
			// or destination slot named by its first tag. A via is added with mode 107 and zero
			// duration. The key is removed so the pick is applied once, and a copy is recorded as
			// the last used place.
			Odv odvFromMap = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdvFromMap");
			if (odvFromMap != null) {
				currentState = 0;
				routingHistory.deletePreviousTripResult();
				String tag = (String) odvFromMap.getTags().get(0);
				if ("TAG_ORIGIN".equals(tag)) {
					routingHistory.setOrigin(odvFromMap);
				} else if ("TAG_VIA".equals(tag)) {
					routingHistory.addStop(odvFromMap, 107, 0);
				} else if ("TAG_DESTINATION".equals(tag)) {
					routingHistory.setDestination(odvFromMap);
				}

				odvFromMap = odvFromMap.copy();
				GlobalDataManager.getInstance().removeGlobalValue("SelectedOdvFromMap");
				ProfileManager.getInstance().updateLastOdv(odvFromMap);
				shownTrip = null;
				currentTripRequestURL = null;
			}

			// A favourite path becomes the shown trip. controlList is rebuilt as the origin, then
			// every place whose name starts with '$', then the destination. The history is cleared
			// and refilled from the path's endpoints and its origin-side via places.
			CyclePath favoriteCyclePath = (CyclePath) GlobalDataManager.getInstance().getGlobalValue(
					TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH);
			if (favoriteCyclePath != null) {
				comingFromFavoriteTab = true;
				GlobalDataManager.getInstance().removeGlobalValue(
						TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH);
				shownTrip = favoriteCyclePath;

				if (controlList == null) {
					controlList = new ArrayList<Odv>();

				} else
					controlList.clear();
				controlList.add(shownTrip.getOrigin());
				routingHistory.clear();
				List<PartialTrip> partialTrips = shownTrip.getPartialTrips();
				for (PartialTrip pt : partialTrips) {
					String placeName = pt.getOrigin().getPlaceName();
					// An empty place name is skipped because charAt(0) would throw on "".
					if (placeName.equals("")) {
						// undefined behavior, do nothing
					} else {
						if (placeName.charAt(0) == '$') {
							pt.getOrigin().addTag("TAG_VIA");
							controlList.add(pt.getOrigin());

							// The via index is the partial trip's position in the path. Only
							// origin-side '$' places become history stops and indices;
							// destination-side ones are only tagged and added to controlList.
							shownTrip.getViaIndices().add(shownTrip.getPartialTrips().indexOf(pt));
							Odv via = pt.getOrigin().copy();
							// replace removes every '$', so a stored "$null" becomes "null", which
							// the next check maps back to a null place name.
							via.setPlaceName(via.getPlaceName().replace("$", ""));
							if (via.getPlaceName().equals("null")) {
								via.setPlaceName(null);
							}
							routingHistory.addStop(via, pt.getMot(), 0);
						}
					}
					placeName = pt.getDestination().getPlaceName();
					if (placeName.equals("")) {
						// undefined behavior, do nothing
					} else {
						if (placeName.charAt(0) == '$') {
							pt.getDestination().addTag("TAG_VIA");
							controlList.add(pt.getDestination());
						}
					}
				}
				controlList.add(shownTrip.getDestination());

				routingHistory.setOrigin(shownTrip.getOrigin());
				routingHistory.setDestination(shownTrip.getDestination());
				// With the result page enabled, cycle paths open the map and others open details.
				// Otherwise the panel is built first when no controller exists yet, because
				// switchToMap reads routingController.
				if (routingResultPageEnabled) {

					if (shownTrip.isCycleTrip()) {
						switchToMap();
					} else {
						switchToRoutingResultDetails();
					}
				} else {

					if (routingController == null) {
						switchToPanel();
					}
					switchToMap();
				}
			}

			// A complete origin and destination handover rebuilds the history from the stored
			// values. Via durations of 0 are raised to 10000 ms. calculationPending lets the
			// switchToPanel call below start the calculation, and that call also removes these
			// keys.
			if ((GlobalDataManager.getInstance().hasGlobalValue("Origin")) && (GlobalDataManager.getInstance().hasGlobalValue("Destination"))) {
				routingHistory.clear();
				routingHistory.setOrigin((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin"));
				routingHistory.setOriginMotFromString((String) GlobalDataManager.getInstance().getGlobalValue("OriginMot"));
				routingHistory.setDestination((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination"));
				if (GlobalDataManager.getInstance().hasGlobalValue("Vias")) {
					List<ViaStop> vias = (List<ViaStop>) GlobalDataManager.getInstance().getGlobalValue("Vias");
					for (ViaStop via : vias) {
						long interchangeDuration = 10000;
							if (via.interchangeDuration != 0L)
								interchangeDuration = via.interchangeDuration;
					
						routingHistory.addStop(via.stop, via.mot, interchangeDuration);
					}
				}
				calculationPending = true;
			}
			// A sharing URL only marks the calculation as pending; switchToPanel resolves it.
			if (GlobalDataManager.getInstance().hasGlobalValue("SharingURLToCall")) {
				calculationPending = true;
			}

		} catch (Exception e) {
			MDVLogger.e("CycleCommonActivity", e.getMessage(), e);
			GlobalDataManager.getInstance().removeGlobalValue("SelectedOdvFromMap");
		}

		// The panel state always rebuilds the panel. The map state rebuilds the panel when a
		// calculation waits, rebuilds the map for a favourite, or resumes the existing map. Result
		// and details states keep their views.
		if (currentState == STATE_PANEL) {
			switchToPanel();
		} else if (currentState == STATE_MAP) {
			addHermesListener(cycleMapController);

			if (calculationPending) {
				switchToPanel();
			} else if (comingFromFavoriteTab) {
				switchToMap();
			} else if (cycleMapController != null) {
				cycleMap.onResume(shownTrip);
				cycleMapController.onResume();
			}

		}

		if (getCycleCommonApp().isHermesRunning()) {
			getCycleCommonApp().addHermesListener(this);
		}
	}

	/**
	 * Request code 23 is the one onActivityResult checks for.
	 */
	@Override
	public void onRoutingHistoryClicked() {
		Intent i = new Intent(this, RoutingHistoryActivity.class);
		startActivityForResult(i, 23);

	}

	@Override
	public void onRoutingOptionsChanged(RoutingOptions routingOptions) {
		shownTrip = null;
		currentTripRequestURL = null;
	}

	/**
	 * Opens the map, then zooms to a copy of the tapped stop at interchange zoom level.
	 */
	@Override
	public void onRoutingResultDetailsPartialTripClicked(PartialTrip pt, Odv odv) {
		switchToMap();
		cycleMap.updateViewportAtInterchangeZoomLevel(odv.copy());
	}

	/**
	 * When Hermes reports the destination is reached, it is turned off and the action bar is
	 * rebuilt on the UI thread because the callback may arrive on another thread. The activity
	 * then stops listening.
	 */
	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		if (msg.equals(MessageHeaders.DESTINATION_REACHED)) {
			getCycleCommonApp().turnHermesOff();
			runOnUiThread(new Runnable() {
				public void run() {
					updateActionbar();
				}
			});
			getCycleCommonApp().removeHermesListener(this);

		}
	}

	/**
	 * Deletes the stored previous result and builds a progress dialog with a cancel button. Cancel
	 * aborts the controller and both shared-URL requests, drops the stored URL and the pending
	 * flag, and, with Map_Recalculate_onMap on, reports the interruption to the one-map activity
	 * if it is calculating or else to this activity. That path casts getParent() to MainScreen.
	 * The dialog is created and shown on the UI thread, and it is skipped if the activity is
	 * finishing.
	 */
	@Override
	public void onTripCalculationStarted() {
		routingHistory.deletePreviousTripResult();

		Builder builder = new CustomDialogDesigner.Builder(this);
		builder.setTitle(getString(R.string.requesting_trips));
		builder.setMessage(R.string.please_wait);
		builder.setCloseButtonText(R.string.cancel);
		builder.setShowProgress(true);

		builder.setOnCloseButtonListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				routingController.abortTripCalculation();
				if (sharingURLTripRequest != null) {
					sharingURLTripRequest.abort();
					sharingURLTripRequest = null;
				}
				if (currentSharingStopFinderRequest != null) {
					currentSharingStopFinderRequest.abort();
					currentSharingStopFinderRequest = null;
				}
				GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
				calculationPending = false;

				if (AppConfig.getInstance().Map_Recalculate_onMap) {
					TabbedMyPlaceActivity myPlaceActivity = ((MainScreen) getParent()).oneMapActivity;
					if (AppConfig.getInstance().Map_UseOneMap && myPlaceActivity != null && myPlaceActivity.isCalculatingOnMap) {
						myPlaceActivity.recalculationInterrupted();
					} else {
						recalculationInterrupted();
					}
				}
				dialog.dismiss();
			}
		});
		runOnUiThread(new Runnable() {
			public void run() {
				dialog = builder.create();
				if (!isFinishing()) {
					dialog.show();
				}

			}
		});
	}

	/**
	 * The chosen trip is wrapped in a CyclePath. Cycle trips open the map. Others open details
	 * only when the result page is enabled; otherwise shownTrip changes but the screen stays the
	 * same.
	 */
	@Override
	public void onTripSelected(Trip trip) {

		CyclePath cp = new CyclePath(trip, getApplicationContext());
		shownTrip = cp;
		if (cp.isCycleTrip()) {
			switchToMap();
		} else if (routingResultPageEnabled) {
			switchToRoutingResultDetails();
		}
	}

	/**
	 * Any via edit drops the shown trip and URL and writes the panel state into the history.
	 */
	@Override
	public void onViaOdvChanged(int index, Odv odv, int odvMot, long interchangeDuration) {
		shownTrip = null;
		currentTripRequestURL = null;
		routingController.updateHistory();
	}

	public void setCurrentState(int state) {
		currentState = state;
	}

	/**
	 * Only mode 102 changes the button background; other values leave it as it is.
	 */
	public void setOriginMot(int originMot) {
		ImageButton motButton = (ImageButton) findViewById(R.id.routing_activity_mot_selection);
		if (originMot == 102) {
			motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_carrybike);
		}

	}

	/**
	 * Looks only at direct LinearLayout children of the panel and their direct children, so
	 * buttons nested deeper are not reached.
	 */
	private void setVisibilityOfRemoveViaButtons(int visibleState) {

		RelativeLayout routingPanel = (RelativeLayout) findViewById(R.id.routing_activity_routing_panel);
		for (int i = 0; i < routingPanel.getChildCount(); i++) {
			View view = routingPanel.getChildAt(i);
			if (view instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) view;
				for (int j = 0; j < row.getChildCount(); j++) {
					View child = row.getChildAt(j);
					if (child.getTag() instanceof String) {
						if (((String) child.getTag()).startsWith(TAG_REMOVE_VIA_BUTTON)) {
							child.setVisibility(visibleState);
						}
					}
				}
			}
		}
	}

	/**
	 * currentState is set first so updateActionbar builds the map buttons. The keyboard is hidden,
	 * the date updater is stopped and the map layout is inflated. Any old map is unregistered and
	 * paused before a new map and controller are created with the display size and registered with
	 * Hermes. routingController must be non-null, which is why onResume builds the panel first in
	 * the favourites case.
	 */
	protected void switchToMap() {
		currentState = STATE_MAP;
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if ((inputManager != null) && (getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null))
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		updateActionbar();
		// set appropriate layout for mapping, including used handler
		if (dateTimeUpdateHandler != null) {
			dateTimeUpdateHandler.removeCallbacks(dateTimeRunnable, null);
			dateTimeUpdateHandler = null;
		}

		LinearLayout layout1 = (LinearLayout) findViewById(R.id.routing_activity_content);
		layout1.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_map_routing, layout1);

		// get the size of the display
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();

		if (cycleMap != null) {
			getCycleCommonApp().removeHermesListener(cycleMapController);
			cycleMap.onPause();
		}
		cycleMap = null;
		cycleMapController = null;

		cycleMap = new CycleMap(true, this);
		cycleMap.onCreate(getCycleCommonApp().getDBHelper(), getApplicationContext(), layout1, w, h);
		cycleMapController = new CycleMapController(cycleMap, this, getApplicationContext(),
				getCycleCommonApp());

		cycleMapController.init(layout1);
		cycleMapController.setTripStripeViewEnabled(AppConfig.getInstance().Map_ShowTripStripeView);
		if (controlList != null) {
			cycleMapController.setControlList(controlList);
		}

		getCycleCommonApp().addHermesListener(cycleMapController);

		if (elevationProfileDialog != null) {
			elevationProfileDialog.dismiss();
		}

		if (shownTrip != null) {

			// This local list shadows the controlList used above. It is built from the shown
			// trip's endpoints and the controller's vias, and it replaces the control list set a
			// few lines earlier.
			List<Odv> controlList = new ArrayList<Odv>();
			controlList.add(shownTrip.getOrigin());
			if (routingController.getViaStops() != null) {
				for (Odv odv : routingController.getViaStops()) {
					controlList.add(odv);
				}
			}
			controlList.add(shownTrip.getDestination());

			cycleMapController.setControlList(controlList);

			if (!(shownTrip instanceof CyclePath)) {
				shownTrip = new CyclePath(shownTrip, this.getApplicationContext());
			}

			cycleMap.onResume(shownTrip);
			// The shown trip is stored as "SelectedTrip", and switchToPanel removes that key after
			// a pending calculation starts.
			GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", shownTrip);
		} else {
			// Without a trip, the map shows whichever of origin, destination and vias the
			// controller already has, then zooms to fit those points.
			cycleMap.onResume(shownTrip);
			if (routingController.getOrigin() != null)
				cycleMap.setOrigin(routingController.getOrigin());
			if (routingController.getDestination() != null)
				cycleMap.setDestination(routingController.getDestination());
			if (routingController.getViaStops() != null)
				cycleMapController.addVias(routingController.getViaStops());
			cycleMap.zoomToPointsInInterchangeLayer(5);
		}

		initMapContextMenu(cycleMap);

	}

	/**
	 * The default panel switch may forward straight to the map when stored results exist.
	 */
	protected void switchToPanel() {
		switchToPanel(true);
	}

	/**
	 * Rebuilds the panel with a new controller whose recent-place provider reads and writes the
	 * database. With a calculation pending, it uses a new history and either resolves the sharing
	 * URL or clicks calculate and clears the handover keys. Otherwise it reuses the history, fills
	 * the endpoints from the controller or the history, and shows the first stored result on the
	 * map when forwarding is allowed. If forwarding is not allowed or no results are stored, it
	 * deletes the stored result.
	 */
	protected void switchToPanel(boolean allowForwardingToResults) {
		currentState = STATE_PANEL;
		updateActionbar();
		cleanupViews();

		LinearLayout layout1 = (LinearLayout) findViewById(R.id.routing_activity_content);
		layout1.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_routing_panel, layout1);

		viaContainerIDs.clear();

		routingController = new RoutingController(getApplicationContext(), new IRecentOdvsProvider() {

			@Override
			public ArrayList<FavoriteOdv> getFavouriteOdvs() {
				return getCycleCommonApp().getDBHelper().getFavoriteOdvs();
			}

			@Override
			public ArrayList<Odv> getLastOdvs() {
				// Each stored last place is wrapped as a FavoriteOdv before being returned to the
				// controller.
				ArrayList<Odv> historyList = new ArrayList<Odv>();
				for (Odv odv : getCycleCommonApp().getDBHelper().getLastOdvs()) {
					historyList.add(new FavoriteOdv(odv));
				}
				return historyList;

			}

			@Override
			public void updateFavouriteOdv(Odv odv, boolean isFavourite) {
				// isFavourite is the current state, so true removes the favourite and false stores
				// it; the pinned flag is set to the new state.
				if (!isFavourite) {
					getCycleCommonApp().getDBHelper().updateFavouriteOdv(odv);
				} else {
					getCycleCommonApp().getDBHelper().removeFavoriteOdv(odv);
				}
				if (odv instanceof FavoriteOdv) {
					((FavoriteOdv) odv).setPinned(!isFavourite);
				}
			}

			@Override
			public void updateLastOdv(Odv selectedOdv) {
				getCycleCommonApp().getDBHelper().updateLastOdv(selectedOdv);
			}

			@Override
			public void removeLastOdvs() {
				// Last-used places that are also favourites are kept, and all other last-used
				// places are removed.
				for (Odv odv : getCycleCommonApp().getDBHelper().getLastOdvs()) {
					if (!getCycleCommonApp().getDBHelper().containsFavoriteOdv(odv)) {
						getCycleCommonApp().getDBHelper().removeLastOdv(odv);
					}
				}

			}

		});

		// initialize controller menu and styling
		if (calculationPending) {
			// The history object is replaced with a new one built from the application context
			// before the controller receives it.
			routingHistory = new RoutingHistory(getApplicationContext());

			routingController.setRoutingHistory(routingHistory);

			routingController.setOriginInput((AutoCompleteTextViewWithIcon) findViewById(R.id.routing_activity_origin_input));
			routingController.setDestinationInput((AutoCompleteTextViewWithIcon) findViewById(R.id.routing_activity_destination_input));
			routingController.setCalculationButton((Button) findViewById(R.id.routing_activity_calculate));
			routingController.setTripRequestListener(this);
			routingController.setCurrentTripRequestURL(currentTripRequestURL);

			routingPanel = (RoutingPanel) layout1.findViewById(R.id.routing_activity_routing_panel);

			routingPanel.setListener(this);
			routingPanel.setRoutingController(routingController);
			routingPanel.setUIThreadActivity(this);
			// If the named panel class can be loaded in this app, the controller is initialised
			// with the panel; otherwise the no-argument init is used.
			Class<?> panelClass = null;
			try {
				panelClass = Class.forName("com.ixvatro.bayernnetz.ui.BfRRoutingPanel");
			} catch (ClassNotFoundException e) {
			}
			if (panelClass != null)
				routingController.init(routingPanel);
			else
				routingController.init();

			if (elevationProfileDialog != null) {
				elevationProfileDialog.dismiss();
			}

			// A sharing URL takes precedence over a direct calculation.
			if (GlobalDataManager.getInstance().hasGlobalValue("SharingURLToCall")) {
				handleSimpleSharedTripURL();
			} else {

				routingPanel.initUI();

				// The calculation is started before the handover keys are removed, so the next
				// resume does not repeat it.
				routingController.clickCalculateButton();
				calculationPending = false;
				GlobalDataManager.getInstance().removeGlobalValue("Origin");
				GlobalDataManager.getInstance().removeGlobalValue("OriginMot");
				GlobalDataManager.getInstance().removeGlobalValue("Destination");
				GlobalDataManager.getInstance().removeGlobalValue("DateTime");
				GlobalDataManager.getInstance().removeGlobalValue("Trips");
				GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
				GlobalDataManager.getInstance().removeGlobalValue("Vias");
			}

		} else {
			routingController.setRoutingHistory(routingHistory);
			routingController.setOriginInput((AutoCompleteTextViewWithIcon) findViewById(R.id.routing_activity_origin_input));
			routingController.setDestinationInput((AutoCompleteTextViewWithIcon) findViewById(R.id.routing_activity_destination_input));
			routingController.setCalculationButton((Button) findViewById(R.id.routing_activity_calculate));
			routingController.setTripRequestListener(this);
			routingController.setCurrentTripRequestURL(currentTripRequestURL);

			routingPanel = (RoutingPanel) layout1.findViewById(R.id.routing_activity_routing_panel);

			routingPanel.setListener(this);
			routingPanel.setRoutingController(routingController);
			routingPanel.clearPanel();
			routingPanel.setUIThreadActivity(this);
			routingPanel.setOriginMot(routingHistory.getOriginMot());
			Class<?> panelClass = null;
			try {
				panelClass = Class.forName("com.ixvatro.bayernnetz.ui.BfRRoutingPanel");
			} catch (ClassNotFoundException e) {
			}
			if (panelClass != null)
				routingController.init(routingPanel);
			else
				routingController.init();

			if (routingController.getOrigin() != null) {
				routingPanel.setOrigin(routingController.getOrigin());
			} else {
				routingPanel.setOrigin(routingHistory.getOrigin());
			}
			if (routingController.getDestination() != null) {
				routingPanel.setDestination(routingController.getDestination());
			} else {
				routingPanel.setDestination(routingHistory.getDestination());
			}
			routingPanel.initUI();
			List<Trip> trips = routingHistory.loadLastTripResults();
			// Stored results open the map with the first trip only when forwarding is allowed;
			// otherwise the stored result is deleted so it is not offered again.
			if (allowForwardingToResults && (trips.size() > 0)) {
				shownTrip = new CyclePath(trips.get(0), this.getApplicationContext());
				switchToMap();
			} else {
				routingHistory.deletePreviousTripResult();
			}
		}

	}

	/**
	 * Shows the details of shownTrip. cleanupViews leaves routingController set, so the page uses
	 * the controller from the last panel.
	 */
	protected void switchToRoutingResultDetails() {
		currentState = STATE_DETAILS_PAGE;

		updateActionbar();
		cleanupViews();

		LinearLayout layout1 = (LinearLayout) findViewById(R.id.routing_activity_content);
		layout1.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_routing_detailspage, layout1);
		routingResultDetailsPage = (RoutingResultDetailsPage) layout1.findViewById(R.id.tabbed_routing_details_page);
		routingResultDetailsPage.setRoutingController(routingController);
		routingResultDetailsPage.setSelectedTrip(shownTrip);
		routingResultDetailsPage.setListener(this);

	}

	/**
	 * Shows the result list through the existing controller, which holds the trips from the last
	 * calculation.
	 */
	protected void switchToRoutingResults() {
		currentState = STATE_ROUTING_RESULT;
		updateActionbar();
		cleanupViews();

		LinearLayout layout1 = (LinearLayout) findViewById(R.id.routing_activity_content);

		layout1.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_routing_resultpage, layout1);
		routingResultPage = (RoutingResultPage) layout1.findViewById(R.id.tabbed_routing_resultpage);
		routingResultPage.setListener(this);
		routingResultPage.setRoutingController(routingController);
		routingResultPage.initUI();
	}

	/**
	 * Rebuilds the action bar from scratch. While Hermes runs, only a turn-off button is shown.
	 * Otherwise, the map state with a shown trip gets a "more" button that opens a popup, the
	 * panel state gets a map button when Actionbar_SupportMapButtonOnRoutingPanel is on, and the
	 * details page gets map and save buttons.
	 */
	protected void updateActionbar() {
		getActionBarController().clear();

		if (getCycleCommonApp().isHermesRunning()) {
			// only the button to end Hermes
			Button hermesButton = new Button(getApplicationContext());
			hermesButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
			hermesButton.setText(R.string.hermes_turn_off);
			hermesButton.setSingleLine(true);
			hermesButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (getCycleCommonApp().isHermesRunning()) {
						getCycleCommonApp().turnHermesOff();
						updateActionbar();
					}
				}
			});
			getActionBarController().addAction(hermesButton, -2, false);
			hermesButton.setPadding(5, 0, 5, 0);
		} else {
			if (currentState == STATE_MAP) {
				if (shownTrip != null) {
					final Button moreButton = new Button(getApplicationContext());
					moreButton.setText(R.string.more_button);
					moreButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
					if (AppConfig.getInstance().ActionBar_MoreActionHasIndicator)
						moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.routing_panel_options_arrow_down, 0);
					moreButton.setCompoundDrawablePadding(5);
					moreButton.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							// Each popup item is 33 dp tall, converted to pixels for the current
							// screen.
							int itemHeigth = (int) UIHelper.convertDpToPixel(33f, getApplicationContext());
							final LinearLayout.LayoutParams itemParams = new LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT, itemHeigth);

							final CustomPopupWindow tp = new CustomPopupWindow(moreButton);

							LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
									LayoutParams.WRAP_CONTENT);
							LinearLayout ll = new LinearLayout(getApplicationContext());
							ll.setLayoutParams(params);
							ll.setOrientation(LinearLayout.VERTICAL);
							ll.setBackgroundResource(R.drawable.background_list);

							ll.setPadding(5, 5, 5, 5);

							tp.setContentView(ll);

							Button changeButton = new Button(getApplicationContext());
							changeButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							changeButton.setText(R.string.change);
							changeButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									tp.dismiss();
									// Going back to the panel is refused while Hermes runs,
									// matching onBackPressed on the map.
									if (getCycleCommonApp().isHermesRunning())
										Toast.makeText(TabbedRoutingActivity.this, R.string.hermes_is_running_warning,
												Toast.LENGTH_SHORT).show();
									else
										switchToPanel(false);
								}
							});
							changeButton.setBackgroundResource(R.drawable.list_item_background);
							changeButton.setLayoutParams(itemParams);
							changeButton.setPadding(10, 0, 10, 0);
							changeButton.setTextColor(getResources().getColor(
									R.color.actionbar_overflow_action_textcolor));

							final Button saveButton = generateDownloadActionbarButton(shownTrip, tp);
							saveButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							saveButton.setBackgroundResource(R.drawable.list_item_background);
							saveButton.setLayoutParams(itemParams);
							saveButton.setPadding(10, 0, 10, 0);
							saveButton.setTextColor(getResources().getColor(
									R.color.actionbar_overflow_action_textcolor));

							final Button elevationButton = generateElevationProfileButton(shownTrip, tp);
							if (elevationButton != null) {
								elevationButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
								elevationButton.setBackgroundResource(R.drawable.list_item_background);
								elevationButton.setTextColor(getResources().getColor(
										R.color.actionbar_overflow_action_textcolor));
								elevationButton.setPadding(10, 0, 10, 0);
								elevationButton.setLayoutParams(itemParams);
							}

							Button shareButton = null;
							// Sharing is offered only when a shortener base URL is configured, a
							// trip is shown and the controller has a non-empty request URL.
							if ((AppConfig.getInstance().Sharing_UrlShortener_BaseUrl != null)
									&& (shownTrip != null)
									&& (routingController.getCurrentTripRequestURL() != null)
									&& !(routingController.getCurrentTripRequestURL().equals(""))) {
								shareButton = new Button(getApplicationContext());
								shareButton.setText(R.string.share);
								shareButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
								shareButton.setBackgroundResource(R.drawable.list_item_background);
								shareButton.setTextColor(getResources().getColor(
										R.color.actionbar_overflow_action_textcolor));
								shareButton.setPadding(10, 0, 10, 0);
								shareButton.setLayoutParams(itemParams);
								shareButton.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										if (tp != null) {
											tp.dismiss();
										}

										// The short link is requested from the base URL followed
										// by the current trip request URL. The response text and
										// the shown trip go to the e-mail sharing provider, and an
										// IOException becomes a toast on the UI thread.
										HttpRequest.request(AppConfig.getInstance().Sharing_UrlShortener_BaseUrl
												+ routingController.getCurrentTripRequestURL(), new IHttpListener() {
											@Override
											public void onAborted(HttpRequest request) {
												runOnUiThread(new Runnable() {
													public void run() {
														Toast.makeText(TabbedRoutingActivity.this,
																R.string.error_sharing, Toast.LENGTH_LONG).show();
													}
												});
											}

											@Override
											public void onContentUpdate(HttpRequest request) {

											}

											@Override
											public void onResponseReceived(HttpRequest request) {
												try {
													CycleShortURLSharingEmailProvider provider = new CycleShortURLSharingEmailProvider(
															request.getResponseAsString());
													ArrayList<Trip> tripList = new ArrayList<Trip>();
													tripList.add(shownTrip);
													provider.setContext(TabbedRoutingActivity.this);
													provider.setTrips(tripList);
													provider.share();
												} catch (IOException e) {
													MDVLogger.e("Sharing", "Error during sharing", e);
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(TabbedRoutingActivity.this,
																	R.string.error_sharing, Toast.LENGTH_LONG).show();
														}
													});
												}
											}

										});

									}
								});
							}

							Button hermesButton = new Button(getApplicationContext());
							hermesButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							hermesButton.setBackgroundResource(R.drawable.list_item_background);
							hermesButton.setTextColor(getResources().getColor(
									R.color.actionbar_overflow_action_textcolor));
							hermesButton.setLayoutParams(itemParams);
							hermesButton.setPadding(10, 0, 10, 0);
							// For non-cycle trips, the button shows a warning icon and its touch
							// listener returns true on ACTION_UP to open the information dialog.
							// Because the touch is consumed, the click listener below does not run
							// for these trips.
							if (!shownTrip.isCycleTrip()) {
								hermesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error_notify, 0, 0, 0);
								hermesButton.setOnTouchListener(new OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										boolean result = false;
										if (event.getAction() == MotionEvent.ACTION_UP) {
											HermesNotEnabledInformationDialog dlg = new HermesNotEnabledInformationDialog(
													TabbedRoutingActivity.this);
											dlg.show();
											result = true;
										}
										return result;
									}
								});

							}

							if (getCycleCommonApp().isHermesRunning())
								hermesButton.setText(R.string.hermes_turn_off);
							else
								hermesButton.setText(R.string.hermes_turn_on);
							hermesButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									tp.dismiss();
									if (getCycleCommonApp().isHermesRunning()) {
										getCycleCommonApp().turnHermesOff();
									} else {
										try {
											HERMESSettingDialog hsd = new HERMESSettingDialog(TabbedRoutingActivity.this);
											// After the settings dialog closes, the activity
											// registers as a Hermes listener and refreshes the bar
											// so the turn-off button appears if Hermes started.
											hsd.show(getCycleCommonApp(), new OnDismissListener() {
												public void onDismiss(DialogInterface dismissedDialog) {
													getCycleCommonApp().addHermesListener(TabbedRoutingActivity.this);
													updateActionbar();
												}
											}, shownTrip);
										} catch (Exception e) {
											MDVLogger.e("CycleCommonActivity", e.getMessage(), e);
										}
									}
								}
							});

							// Each separator is a 1-pixel line placed after an item that has
							// another item below it; the Hermes item comes last and gets no
							// separator.
							LinearLayout.LayoutParams sepParams = new LayoutParams(LayoutParams.FILL_PARENT, 1);
							ImageView separator = new ImageView(getApplicationContext());
							separator.setBackgroundColor(0xFFC1C1C1);
							separator.setLayoutParams(sepParams);

							ImageView separator2 = new ImageView(getApplicationContext());
							separator2.setBackgroundColor(0xFFC1C1C1);
							separator2.setLayoutParams(sepParams);

							ImageView separator3 = new ImageView(getApplicationContext());
							separator3.setBackgroundColor(0xFFC1C1C1);
							separator3.setLayoutParams(sepParams);

							ImageView separator4 = new ImageView(getApplicationContext());
							separator4.setBackgroundColor(0xFFC1C1C1);
							separator4.setLayoutParams(sepParams);

							// Items are added in this order: change (only when
							// Actionbar_SupportBackToRoutingPanelButton is on), save, elevation
							// (when a button was generated), share (when offered) and the Hermes
							// toggle.
							if (AppConfig.getInstance().Actionbar_SupportBackToRoutingPanelButton) {
								ll.addView(changeButton);
								ll.addView(separator);
							}
							ll.addView(saveButton);
							ll.addView(separator2);
							if (elevationButton != null) {
								ll.addView(elevationButton);
								ll.addView(separator3);
							}
							if (shareButton != null) {
								ll.addView(shareButton);
								ll.addView(separator4);
							}
							if (hermesButton != null) {
								ll.addView(hermesButton);
							}

							// The drop-down uses a 5 px margin and a right margin of 13 dp
							// converted to pixels.
							int marginRight = (int) UIHelper.convertDpToPixel(13f, getApplicationContext());
							tp.setMargins(5, marginRight);
							tp.showDropDown();
						}
					});
					getActionBarController().addAction(moreButton, -2, false);
				}
			} else if (currentState == STATE_PANEL) {
				if (AppConfig.getInstance().Actionbar_SupportMapButtonOnRoutingPanel) {
					final Button mapButton = new Button(getApplicationContext());
					mapButton.setText(R.string.map);
					mapButton.setPadding(10, 0, 10, 0);
					mapButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							switchToMap();
						}
					});
					getActionBarController().addAction(mapButton, -2, false);
				}
			}
			// This is a separate check rather than an else-if, but currentState holds one value,
			// so it only runs in the details state.
			if (currentState == STATE_DETAILS_PAGE) {
				Button mapButton = generateMapActionbarButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchToMap();
					}
				});
				adjustTextSize(mapButton);
				getActionBarController().addAction(mapButton, -2, false);
				// This rewrites the additional names of the shown trip each time the details
				// action bar is built; a name already starting with '$' is left as it is.
				if (AppConfig.getInstance().Map_ShowLetterBased_Points) {
					addDefiningCharacterToVia();
				}
				Button saveButton = generateDownloadActionbarButton(shownTrip, null);
				adjustTextSize(saveButton);
				getActionBarController().addAction(saveButton, -2, false);
			}
		}
	}
}
