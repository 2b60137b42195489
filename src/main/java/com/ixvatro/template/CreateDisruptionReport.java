/*
 * Lets the user report a disruption for a stop and line near their current position. On each
 * resume it waits for one location fix and then requests departures around it. As live departures
 * arrive they fill the stops list and the stopToLines map; when the departure response comes in, a
 * stop and line are preselected, either from values held in GlobalDataManager or from the first
 * collected stop and its first line. The three buttons open pick lists built from those same
 * collections and from the configured disruption types. Submitting builds stop, line and optional
 * note references as escaped JSON strings, posts them with the chosen type to the community
 * service, and closes the activity with a toast on success or failure.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateDisruptionReport extends Activity implements IHttpListener, LiveUpdateListener {
	/**
	 * State name passed to StateManager on every resume.
	 */
	private static final String STATE_CREATE_REPORT = "Disruptions.CreateReport";

	/**
	 * Maps each localized disruption label back to the type code sent to the server. Submit reads
	 * the type button's text and looks it up here, so the keys must be the same I18n texts the
	 * type picker shows.
	 */
	private final HashMap<String, String> disruptionTypeToText = new HashMap<String, String>();

	private Button submitButton;

	private Button cancelButton;

	private Button disruptionTypeButton;

	/**
	 * Stays null until a line is preselected or picked; submit shows the missing-data dialog while
	 * this or selectedLocation is null.
	 */
	private Line selectedLine = null;

	private Button lineButton;

	private Odv selectedLocation = null;

	private Button locationButton;

	/**
	 * Stops seen in live departures, unique by name, in the order first seen; index 0 is the
	 * default choice.
	 */
	private final ArrayList<Odv> stops = new ArrayList<Odv>();

	/**
	 * Keyed by stop name, the same name used to deduplicate stops; each list holds distinct line
	 * name and direction pairs for that stop.
	 */
	private final HashMap<String, ArrayList<Line>> stopToLines = new HashMap<String, ArrayList<Line>>();

	private EditText noteTextField;

	/**
	 * Created at the start of each search and dismissed from several callbacks, some of which may
	 * run after it is already gone.
	 */
	private ProgressDialog progressDialog;

	/**
	 * False while a search runs; while false, cancelling the progress dialog closes the activity.
	 * It becomes true only when location updates stop with valid coordinates.
	 */
	private boolean readyForSubmitting;

	private ActionBarController actionBar;

	/**
	 * Starts a search by showing a cancelable progress dialog and registering a location listener
	 * with a limit of 30000. Besides onResume, the retry buttons of both error dialogs call it.
	 */
	protected void getPossibleEntriesInSurroundings() {
		readyForSubmitting = false;
		progressDialog = ProgressDialog.show(this, "", I18n.get("PleaseWait"), true, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						if (!readyForSubmitting) {
							finish();
						}
					}
				});

		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {

			@Override
			public void onNewCurrentOdv(final Odv current) {
				// Clearing here keeps results from an earlier fix out of the new lists.
				stopToLines.clear();
				stops.clear();

				final DepartureRequest dep = new DepartureRequest(current, CreateDisruptionReport.this);
				dep.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
				// Subtracts 180000 (3 × 60 × 1000), three minutes in milliseconds, so departures
				// that have just left are still included.
				dep.setDepartureTime(DateTimeHelper.now() - 3 * 60L * 1000);
				dep.getAdditionalParameters().put("limit", "60");
				// Each Departure is then delivered to onContentUpdate(Object, Object), which fills
				// stops and stopToLines before onResponseReceived runs the preselection.
				dep.setLiveListener(CreateDisruptionReport.this);
				dep.start();

				// received one new location update --> stop listener
				GlobalDataManager.getInstance().removeLocationListener(this);
			}

			@Override
			public void onUpdatesStopped() {
				// The dialog may already have been dismissed by the departure callbacks, so any
				// exception here is ignored.
				try {
					progressDialog.dismiss();
				} catch (final Exception ex) {
				}
				// Valid coordinates only mark the screen as ready; without them the GPS dialog
				// offers retry, settings or cancel.
				if (GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()) {
					readyForSubmitting = true;
				} else {
					handleMissingGPS();
				}
			}
		}, 30000);
	}

	/**
	 * Called from HTTP callbacks as well as the UI, so the dialog is posted to the UI thread. OK
	 * restarts the whole search and Cancel closes the screen; if the dialog cannot be shown, the
	 * activity finishes.
	 */
	protected void handleMissingData() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
					builder.setMessage(I18n.get("Error_CommunityDisruptions.DataNotAvailable"));
					builder.setCancelable(false);
					builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							getPossibleEntriesInSurroundings();
						}
					});

					builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							finish();
						}
					});

					builder.show();
				} catch (final Exception ignore) {
					finish();
				}
			}
		});

	}

	/**
	 * This message is shown, when the location could not be retrieved.
	 */
	private void handleMissingGPS() {
		// Settings does not finish the activity, so returning from the system settings triggers
		// onResume, which starts a fresh search.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
					builder.setMessage(I18n.get("Error_CommunityDisruptions.GPSNotAvailable"));
					builder.setCancelable(false);
					builder.setPositiveButton(I18n.get("Retry"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							getPossibleEntriesInSurroundings();
						}
					});

					builder.setNeutralButton(I18n.get("Settings"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});

					builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							finish();
						}
					});

					builder.show();
				} catch (final Exception ignore) {
					finish();
				}
			}
		});

	}

	/**
	 * A failed departure request ends the wait and offers a retry through the missing-data dialog.
	 */
	@Override
	public void onAborted(final HttpRequest request) {
		try {
			progressDialog.dismiss();
		} catch (final Exception ex) {
		}
		handleMissingData();
	}

	@Override
	public void onContentUpdate(final HttpRequest dep) {
		// nothing to do
	}

	/**
	 * Stops are matched by name only, so two points with the same name and different IDs collapse
	 * into the first one seen.
	 */
	@Override
	public void onContentUpdate(final Object source, final Object newContent) {
		if (newContent instanceof Departure) {
			final Departure dep = (Departure) newContent;
			boolean stopFound = false;
			for (final Odv stop : stops) {
				if (stop.getName().equals(dep.getDeparturePoint().getName())) {
					stopFound = true;
					break;
				}
			}
			if (!stopFound) {
				stops.add(dep.getDeparturePoint());
			}

			// The list for a stop is created the first time any departure from it arrives.
			ArrayList<Line> lines = stopToLines.get(dep.getDeparturePoint().getName());
			if (lines == null) {
				lines = new ArrayList<Line>();
				stopToLines.put(dep.getDeparturePoint().getName(), lines);
			}
			boolean lineExists = false;
			for (final Line line : lines) {
				if (line.getName().equals(dep.getLineName()) && line.getDirection().equals(dep.getTowardsText())) {
					lineExists = true;
					break;
				}
			}
			if (!lineExists) {
				// Departures without a line name or direction add no line, but their stop is still
				// listed above, so a stop can map to an empty list.
				if (dep.getLineName() != null && dep.getTowardsText() != null) {
					final Line line = new Line();
					line.setName(dep.getLineName());
					line.setMotType(dep.getMot());
					line.setDirection(dep.getTowardsText());
					lines.add(line);
				}
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_disruption_report);

		// Keys are the texts the user sees and values are the server codes; for example, the
		// localized "slightly delayed" label maps to SLIGHTLY_DELAYED.
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.EARLY"), "EARLY");
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"), "SLIGHTLY_DELAYED");
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.HEAVILY_DELAYED"), "HEAVILY_DELAYED");
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.CANCELED"), "CANCELED");

		locationButton = (Button) findViewById(R.id.create_disruption_location_button);
		lineButton = (Button) findViewById(R.id.create_disruption_line_button);
		disruptionTypeButton = (Button) findViewById(R.id.create_disruption_disruption_type_button);

		noteTextField = (EditText) findViewById(R.id.create_disruption_note_textfield);
		// The note field is hidden without the FREETEXT permit, and submit checks the same permit
		// again before reading it.
		if (SocialUtils.isAllowedTo(SocialUtils.Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits())) {
			noteTextField.setVisibility(View.VISIBLE);
		} else {
			noteTextField.setVisibility(View.GONE);
		}

		submitButton = (Button) findViewById(R.id.create_disruption_submit_button);
		submitButton.setText(I18n.get("Ok"));
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String typeText = disruptionTypeButton.getText().toString();
				final String disruptionType = disruptionTypeToText.get(typeText);

				// Nothing is sent without both a stop and a line.
				if (selectedLocation == null || selectedLine == null) {
					handleMissingData();
				} else {
					try {
						// Stop
						final JSONObject data = new JSONObject();
						data.put("Name", selectedLocation.getName());
						data.put("ID", selectedLocation.getID());
						// Coordinates are joined as x:y followed by two colons; for example, x =
						// 12.5 and y = 48.1 give "12.5:48.1::".
						data.put("Coords", selectedLocation.getCoordX() + ":" + selectedLocation.getCoordY() + "::");
						// Every double quote in the serialized object is prefixed with a
						// backslash, so {"Name":"A"} is stored as {\"Name\":\"A\"}; the line and
						// note references are escaped the same way.
						final Reference stop = new Reference("Stop", data.toString().replace("\"", "\\\""));

						// Line
						final JSONObject lineData = new JSONObject();
						lineData.put("Name", selectedLine.getName());
						lineData.put("MOT", selectedLine.getMotType());
						lineData.put("Towards", selectedLine.getDirection());
						final Reference line = new Reference("Line", lineData.toString().replace("\"", "\\\""));

						// Freetext
						String noteString = null;
						if (SocialUtils.isAllowedTo(SocialUtils.Permit.FREETEXT, ProfileManager.getInstance()
								.getMobileCommunityPermits())) {
							noteString = noteTextField.getText().toString();
						}
						Reference note = null;
						// An empty note adds no reference, leaving only the stop and line
						// references.
						if (noteString != null && noteString.length() > 0) {
							final JSONObject noteData = new JSONObject();
							noteData.put("Note", noteString);
							note = new Reference("Note", noteData.toString().replace("\"", "\\\""));
						}

						final String userId = ProfileManager.getInstance().getMobileCommunityID();
						final String url = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/";

						final List<Reference> refList = new ArrayList<Reference>();
						refList.add(stop);
						refList.add(line);
						if (note != null) {
							refList.add(note);
						}

						final JSONObject json = CreateReportMessage.createJson(disruptionType, refList, userId, true);

						// The response callbacks go through runOnUiThread before showing toasts or
						// finishing, so they do not depend on which thread calls them.
						HttpPostRequest.request(url, json.toString().getBytes(),
								new IHttpListener() {
									@Override
									public void onAborted(final HttpRequest request) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(CreateDisruptionReport.this,
														I18n.get("CommunityDisruptions.ReportCreatedFailed"),
														Toast.LENGTH_LONG).show();
												finish();
											}
										});
									}

									@Override
									public void onContentUpdate(final HttpRequest request) {
									}

									@Override
									public void onResponseReceived(final HttpRequest request) {
										try {
											final CreateReportResponse response = CreateReportMessage.parseResponse(request
													.getInputStream());
											// Code 14 clears the stored community ID; as it is
											// non-zero, the failure toast below also follows.
											if (response.getErrorCode() == 14) {
												// invalidate the current user
												ProfileManager.getInstance().removeMobileCommunityID();
											}
											// Only error code 0 counts as success.
											if (response.getErrorCode() == 0) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(CreateDisruptionReport.this,
																I18n.get("CommunityDisruptions.ReportCreated"),
																Toast.LENGTH_SHORT).show();
														finish();
													}
												});
											} else {
												onFailedCreateReport();
											}
										} catch (final IOException e) {
											e.printStackTrace();
											onFailedCreateReport();
										}
									}
								});
					} catch (final JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});

		cancelButton = (Button) findViewById(R.id.create_disruption_cancel_button);
		cancelButton.setText(I18n.get("Cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		// The action bar controller is built from the layout's root view and the given child IDs.
		final View parent = this.findViewById(R.id.line_disruption_list_root);
		setActionBar(new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text,
				R.id.action_bar_action_container));

		// Analytics starts only when a non-empty tracking ID is configured; onDestroy stops it.
		final String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
		if (analyticsUA != null && analyticsUA.length() > 0) {
			StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StateManager.getInstance().stopGoogleAnalytics();
	}

	/**
	 * Shared failure path for a rejected or unreadable report: a long toast, then the activity
	 * closes.
	 */
	protected void onFailedCreateReport() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CreateDisruptionReport.this, I18n.get("CommunityDisruptions.ReportCreatedFailed"),
						Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Preselected values are read in onResume and onResponseReceived; removing them on pause means
	 * a later resume falls back to nearby defaults unless they are set again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
		GlobalDataManager.getInstance().removeGlobalValue("SelectedOdv");
	}

	/**
	 * Only departure responses are handled here. Both global values must be present to override
	 * the defaults; otherwise the first stop and its first line are chosen, and with no stops at
	 * all the missing-data dialog appears.
	 */
	@Override
	public void onResponseReceived(final HttpRequest request) {
		if (request instanceof DepartureRequest) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
					final Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");

					if (line != null && location != null) {

						setSelectedLine(line);
						setSelectedLocation(location);

					} else {
						if (stops.size() > 0) {
							setSelectedLocation(stops.get(0));
							final ArrayList<Line> lines = stopToLines.get(stops.get(0).getName());
							if (lines.size() > 0) {
								setSelectedLine(lines.get(0));
							}
						} else {
							handleMissingData();
						}
					}
				}
			});

			// The dismissal runs on the calling thread right away, while the selection above is
			// queued for the UI thread; a non-zero return code also opens the missing-data dialog.
			progressDialog.dismiss();
			if (request.getReturnCode() != 0) {
				handleMissingData();
			}
		}
	}

	/**
	 * Each resume reapplies any preselected values, rebinds the button listeners, resets the type
	 * label and starts a new search.
	 */
	@Override
	public void onResume() {
		super.onResume();

		StateManager.getInstance().changeToState(STATE_CREATE_REPORT);

		final Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		final Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
		if (line != null) {
			setSelectedLine(line);
		}
		lineButton.setClickable(true);
		lineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The line picker opens only when a stop is selected and has collected lines; each
				// item reads as the name and the direction, matching the button label.
				if (selectedLocation != null) {
					final ArrayList<Line> lines = stopToLines.get(selectedLocation.getName());
					if (lines != null && lines.size() > 0) {
						final CharSequence[] items = new CharSequence[lines.size()];
						for (int i = 0; i < lines.size(); i++) {
							items[i] = lines.get(i).getName() + " " + lines.get(i).getDirection();
						}

						final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
						builder.setTitle(I18n.get("Disruptions.What?"));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								setSelectedLine(lines.get(which));
							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});

		if (location != null) {
			setSelectedLocation(location);
		}
		locationButton.setClickable(true);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Item positions match stops indices, so which selects stops.get(which) directly.
				if (stops != null && stops.size() > 0) {
					final CharSequence[] items = new CharSequence[stops.size()];
					for (int i = 0; i < stops.size(); i++) {
						items[i] = stops.get(i).getName();
					}

					final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
					builder.setTitle(I18n.get("Disruptions.Where?"));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							setSelectedLocation(stops.get(which));
							// The lookup uses the stop name shown in the dialog, the same key used
							// when the map was filled. Picking a stop also selects its first line, if any.
							final ArrayList<Line> lines = stopToLines.get(items[which]);
							if (lines.size() > 0) {
								setSelectedLine(lines.get(0));
							}
						}
					});

					final AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		// Every resume resets the type to slightly delayed, discarding an earlier choice.
		disruptionTypeButton.setText(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"));
		disruptionTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Allowed types come from a semicolon-separated config value; for example,
				// "EARLY;CANCELED" yields two items, each labelled through I18n and mapped back to
				// its code on submit.
				final String[] allowedValue = AppConfig.getInstance().MobileCommunity_Disruptions_AllowedValues
						.split(";");
				final CharSequence[] items = new CharSequence[allowedValue.length];
				for (int i = 0; i < items.length; i++) {
					items[i] = I18n.get("CommunityDisruptions." + allowedValue[i]);
				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
				builder.setTitle(I18n.get("Disruptions.WhatsWrong?"));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						disruptionTypeButton.setText(items[which]);
					}
				});

				final AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// The search starts last, after all button listeners are in place.
		getPossibleEntriesInSurroundings();
	}

	public void setActionBar(final ActionBarController actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * The button label uses the same name-space-direction form as the line picker items.
	 */
	protected void setSelectedLine(final Line line) {
		selectedLine = line;
		lineButton.setText(line.getName() + " " + line.getDirection());
	}

	/**
	 * Does not touch the selected line; callers that change the stop also pick a line when one
	 * exists.
	 */
	protected void setSelectedLocation(final Odv odv) {
		selectedLocation = odv;
		locationButton.setText(odv.getName());
	}

}
