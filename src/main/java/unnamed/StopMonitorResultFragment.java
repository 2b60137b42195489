package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

/**
 * Shows either the departures for one stop or, when the stop query was ambiguous, a list of
 * candidate stops to pick from; results are fetched through FetchTask and delivered to
 * onDataAvailable.
 */
public class StopMonitorResultFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, DataListener {

	private TextView stationView;
	/**
	 * Holds one HashMap per list row; it is rebuilt from scratch by buildDepartureRows or
	 * buildStopRows and passed straight to the SimpleAdapter.
	 */
	private ArrayList results;
	private boolean showingDepartures; // true when displaying departures
	private ListView resultList;
	private Timer refreshTimer = null; // Timer fuer autom. Aktualisierung
	private HsmRefreshTask refreshTask = null; // Aktualisierungs-Task
	/**
	 * Reset to true on every onCreateView, so the auto-refresh toast appears at most once per
	 * created view.
	 */
	private boolean showUpdateHint = true;
	private ImageButton favButton = null;
	private Button ersBtn;
	private Button spaBtn;

	public StopMonitorResultFragment() {
		super();
		// Set empty list by default
		results = new ArrayList();
		showingDepartures = false;
		resultList = null;
		refreshTimer = null;
		refreshTask = null;
		favButton = null;
		ersBtn = null;
		spaBtn = null;
	}

	/*
	 * Request the given query and show a progress dialog on the UI thread
	 */
	private void loadResults(Place filter, boolean arrival, Calendar time) {
		requestResults(filter, arrival, time, true);
	}

	/*
	 * Transform the result cache into an array usable by the result list
	 * adapter.
	 */
	private void updateList() {
		// Set station name
		stationView.setText(AuskunftManager.getStart().getDisplayName());

		// Connect cached data to the adapter
		SimpleAdapter adapter = null;
		// Looked up again here because onCreateView's reference belongs to the view that existed
		// when it ran.
		resultList = (ListView) findView(R.id.lv_hsm_result);
		if (showingDepartures) // Departures
		{
			adapter = new SimpleAdapter(getActivity(), results, R.layout.item_hsm, new String[] { "icon", "linie",
					"richtung", "uhrzeit", "relZeit", "live" }, new int[] { R.id.imageView1, R.id.linieText,
					R.id.richtungText, R.id.uhrzeitText, R.id.relZeitText, R.id.imageViewLive });
			ersBtn.setVisibility(View.VISIBLE);
			spaBtn.setVisibility(View.VISIBLE);
			favButton.setVisibility(View.VISIBLE);
		} else {
			TariffStore store = TariffStore.getInstance(getActivity());
			// Only the first hsmConfigs entry decides between the one-line and the two-line stop
			// layout; the same flag also goes into the query in requestResults.
			HsmConfig surcharge = store.getHsmConfigs()[0];
			if (surcharge.isFlag4()) {
				adapter = new SimpleAdapter(getActivity(), results, R.layout.htd_1zeile_mit_icon, new String[] { "icon",
						"pointtext" }, new int[] { R.id.imageView1, R.id.text1 });
			} else {
				adapter = new SimpleAdapter(getActivity(), results, R.layout.htd_2zeilen_mit_icon, new String[] {
						"icon", "ort", "point" }, new int[] { R.id.imageView1, R.id.text1, R.id.text2 });
			}

			// Earlier, later and favourite actions need a departure list, so they are hidden while
			// stops are listed.
			ersBtn.setVisibility(View.GONE);
			spaBtn.setVisibility(View.GONE);
			favButton.setVisibility(View.GONE);

		}
		// Let the adapter provide the list item views for the list view
		resultList.setAdapter(adapter);
	}

	/*
	 * Transform the result cache into a list of items displaying the suitable
	 * informations.
	 */
	private void buildDepartureRows() {
		// A fresh list replaces the old rows, so the adapter set in updateList never shows stale
		// and new rows mixed.
		results = new ArrayList();
		boolean startTimer = false;
		/*
		 * Create a hash map for every result item. Store the icon, line and
		 * direction, the date and time, whether the value is based on live
		 * data and the relative time remaining till the departure.
		 */
		for (int i = 0; i < AuskunftManager.getAbfahrten().size(); ++i) {
			HashMap data = new HashMap();
			DepartureEntry item = (DepartureEntry) AuskunftManager.getAbfahrten().elementAt(i);
			data.put("icon", item.getVehicle().getVehicleIcon());
			data.put("linie", item.getVehicle().getLine());
			data.put("typ", item.getVehicle().getTypeText());
			data.put("richtung", item.getVehicle().getDirection());
			Calendar loc = item.getTime();
			data.put("datum", DateUtil.formatDate(loc));
			data.put("uhrzeit", DateUtil.formatTime(loc));
			if (item.isRealtime()) {
				// mark realtime-based entries
				data.put("live", R.drawable.live);
			} else {
				// use empty dummy icon here
				data.put("live", R.drawable.leer_live);
			}

			// compute relative departure time until now
			String relTimeStr = "";
			Calendar cTime = Calendar.getInstance();
			// reset seconds and millis in both calendars
			cTime.set(Calendar.MILLISECOND, 0);
			cTime.set(Calendar.SECOND, 0);
			loc.set(Calendar.MILLISECOND, 0);
			loc.set(Calendar.SECOND, 0);

			// Positive means the departure lies in the past. Example: now 10:05, departure 10:12
			// gives -7, shown with the "in" prefix and suffix.
			long dauer = ((cTime.getTimeInMillis() - loc.getTimeInMillis()) / 60000L);

			// Only departures within 59 minutes before or after now get a relative text; others
			// keep an empty string but stay in the list.
			boolean isShort = Math.abs(dauer) < 60L; // abs. value less than 1h
			if (isShort) {
				// The refresh timer only runs while at least one row has a relative time that
				// would go stale.
				startTimer = true;
				// use relative text description
				if (dauer == 0) {
					relTimeStr = getString(R.string.msg_Sofort); // now
				} else {
					// build "<prefix> <minutes> <unit> <suffix>" for past or future times
					String timeText = "";
					timeText += (dauer > 0) ? getString(R.string.relZeit_Vor_vorangestellt) : getString(R.string.relZeit_In_vorangestellt);
					timeText += " ";
					timeText += Math.abs(dauer);
					timeText += " ";
					timeText += getString(R.string.relZeit_Minuten);
					timeText += " ";
					timeText += (dauer > 0) ? getString(R.string.relZeit_Vor_nachgestellt) : getString(R.string.relZeit_In_nachgestellt);
					// Trim removes the spaces left when a prefix or suffix resource is empty.
					timeText = timeText.trim();
					relTimeStr = timeText;
				}
			}
			// store text in hash map
			data.put("relZeit", relTimeStr);
			results.add(data);
		}

		if (startTimer) {
			// request update every 30 sec
			stopTimer();
			Log.i("Haltestellenmonitor (Ergebnis)", "startTimer");
			refreshTimer = new Timer("HSMUpdateTimer");
			Calendar t = Calendar.getInstance();
			// A single run 30 seconds from now, not a repeating schedule; each refresh that again
			// finds a near departure schedules the next one.
			t.setTimeInMillis(t.getTimeInMillis() + 30 * 1000L);
			refreshTask = new HsmRefreshTask();
			refreshTask.setOwner(this);
			refreshTimer.schedule(refreshTask, t.getTime());
			// show info once at the start of this activity
			if (showUpdateHint) {
				Toast.makeText(getActivity(), getString(R.string.hint_aktualisierung), Toast.LENGTH_SHORT).show();
				showUpdateHint = false;
			}
		}
	}

	/*
	 * Transform the result cache into a list of items displaying the result
	 * stations.
	 */
	private void buildStopRows() {
		results = new ArrayList();
		// Stop rows are shown as long as no departures arrived, so later item clicks must treat
		// rows as stops.
		showingDepartures = false;

		/*
		 * Create a hash map for every result item. Store the bitmap of the
		 * icon.
		 */
		for (int i = 0; i < AuskunftManager.getStartItems().size(); ++i) {
			final Place item = (Place) AuskunftManager.getStartItems().elementAt(i);
			item.save();
			HashMap data = new HashMap();
			// A null locality becomes an empty string so the two-line layout gets text for text1.
			data.put("ort", (item.getLocality() == null) ? "" : item.getLocality());
			if ((item.getPointName() == null) || (item.getPointName().length() == 0)) {
				// A missing or empty point name is shown as "..." so the second line is never
				// blank.
				data.put("point", "...");
			} else {
				data.put("point", item.getPointName());
			}
			data.put("pointtext", item.getDisplayName());
			data.put("typ", "" + item.getPointType());
			data.put("icon", item.getIconResId());
			// The Place is kept in the row so onItemClick can pick it up by position.
			data.put("pObj", item);
			results.add(data);
		}
	}

	/*
	 * Stop the auto refresh timer.
	 */
	private void stopTimer() {
		Log.i("Haltestellenmonitor (Ergebnis)", "stopTimer");
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		// Dropped together with the timer; a cancelled Timer cannot be reused, so a new one is
		// built each time.
		refreshTask = null;
	}

	@Override
	protected String getLogTag() {
		return "Haltestellenmonitor (Ergebnis)";
	}

	public void requestResults(Place filter, boolean arrival, Calendar time, boolean showProgress) {
		// Show progress dialog on demand
		Dialog progress = null;
		if (showProgress) {
			progress = HtdDialog.showWorkingDialog(getActivity(), R.string.msg_BitteWarten, R.string.msg_Working);
		}
		TariffStore store = TariffStore.getInstance(getActivity());
		HsmConfig surcharge = store.getHsmConfigs()[0];
		// The literal "hsm" and the 1 are passed to buildQuery as they stand.
		String query = AuskunftManager.buildQuery("hsm", filter, null, arrival, time, 1, surcharge.isFlag4(), false);
		// The third argument slot is null.
		new FetchTask(this, progress, "generic.HaltestellenMonitorProzess").execute(new String[] { query, "inf" , null});
	}

	/*
	 * Evaluate the parse results afterwards.
	 */
	@Override
	public void onDataAvailable(String msg) {
		// A result can arrive after the user has left this screen; it is then ignored and nothing
		// is rebuilt.
		if (!isVisible()) {
			// If this fragment isn't visible anymore the user could have
			// pressed
			// the back button while waiting so the onClick for the dialog
			// redirects the user to another fragment.
			return;
		}
		if (AuskunftManager.getAbfahrten().size() == 0) {
			showingDepartures = false;
			// With no departures, more than one start candidate means an ambiguous stop; exactly
			// one or none ends in an error message instead.
			if (AuskunftManager.getStartItems().size() > 1) {
				buildStopRows();
				updateList();
			} else {
				// Show the parse error on failure
				showError(AuskunftManager.takePendingText(), getString(R.string.err_keine_Ergebnisse));
			}
		} else {

			if (AuskunftManager.getStartItems().size() > 0) {
				// With departures present, the first candidate becomes the start so the header and
				// favourite refer to the stop actually queried.
				AuskunftManager.setStart((Place) AuskunftManager.getStartItems().firstElement());
			}
			showingDepartures = true;
			buildDepartureRows();
			updateList();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Go back to the input screen
		super.showFragment(new HsmInputFragment());
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_frueher) {
			// Request results starting at the earlier trip time
			Calendar startTime = null;
			// Assumes the list has entries; the button is only visible while departures are shown.
			DepartureEntry entry = (DepartureEntry) AuskunftManager.getAbfahrten().firstElement();
			startTime = entry.getEarlierTripTime();

			AuskunftManager.setDateTime(startTime);
			loadResults(AuskunftManager.getStart(), AuskunftManager.isArrival(), AuskunftManager.getDateTime());
		} else if (view.getId() == R.id.btn_spaeter) {
			// Request results starting at the later trip time
			Calendar startTime = null;
			DepartureEntry entry = (DepartureEntry) AuskunftManager.getAbfahrten().lastElement();
			startTime = entry.getLaterTripTime();

			AuskunftManager.setDateTime(startTime);
			loadResults(AuskunftManager.getStart(), AuskunftManager.isArrival(), AuskunftManager.getDateTime());
		} else if (view.getId() == R.id.tv_haltestelle) {
			// The provider number 20 is passed as it stands.
			showFragment(AuskunftManager.getProvider(20));
		} else if (view.getId() == R.id.hsm_fav_button) {
			FormTemplate form = AuskunftManager.buildFavoriteShort();
			if (form != null) {
				TicketDatabase db = TicketDatabase.getInstance(getActivity());
				boolean stored = true;
				// Returns false when the favourite already exists, which keeps the "already saved"
				// message.
				stored = db.storeFavorit(form);
				int msgId = R.string.msg_HSMFavoritBereitsGespeichert;
				if (stored) {
					msgId = R.string.msg_HSMFavoritGespeichert;
					favButton.setImageResource(R.drawable.ic_fav_yellow);
				}
				Toast.makeText(getActivity(), getString(msgId), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Apply layout
		showUpdateHint = true;
		View view = inflater.inflate(R.layout.screen_hsm_result, container, false);
		stationView = (TextView) view.findViewById(R.id.tv_haltestelle);
		stationView.setOnClickListener(this);
		ersBtn = (Button) view.findViewById(R.id.btn_frueher);
		ersBtn.setOnClickListener(this);
		spaBtn = (Button) view.findViewById(R.id.btn_spaeter);
		spaBtn.setOnClickListener(this);
		favButton = (ImageButton) view.findViewById(R.id.hsm_fav_button);
		favButton.setOnClickListener(this);
		// Attach item click listener
		resultList = (ListView) view.findViewById(R.id.lv_hsm_result);
		// updateList reuses this view's ListView, so the click listener set here stays in force.
		resultList.setOnItemClickListener(this);
		// Disable buttons for later / earlier results
		if (AuskunftManager.isLiveData()) {
			ersBtn.setEnabled(false);
			spaBtn.setEnabled(false);
		} else {
			ersBtn.setEnabled(true);
			spaBtn.setEnabled(true);
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int idx, long id) {
		// Departure rows carry no "pObj", so clicks only do something while stops are listed.
		if (!showingDepartures) {
			// Change entry when a station is selected
			Place pObj = (Place) ((HashMap) results.get(idx)).get("pObj");
			// assign the current PV number to the selected station
			pObj.setPvId(AuskunftManager.getPvNumber());
			AuskunftManager.setStart(pObj);
			loadResults(AuskunftManager.getStart(), AuskunftManager.isArrival(), AuskunftManager.getDateTime());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop auto update
		stopTimer();

	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(getString(AuskunftManager.isArrival() ? R.string.title_Ankunft : R.string.title_Abfahrt));
		// Keep the search parameters current
		Place start = AuskunftManager.getStart();
		// Show the station name
		stationView.setText(start.getDisplayName());
		// Load result on demand
		loadResults(start, AuskunftManager.isArrival(), AuskunftManager.getDateTime());
		FormTemplate form = AuskunftManager.buildFavoriteShort();
		if (form != null) {
			TicketDatabase db = TicketDatabase.getInstance(getActivity());
			if (db.favoritExists(form)) {
				favButton.setImageResource(R.drawable.ic_fav_yellow);
			}
		}
	}
}
