/*
 * Lets the user enter a start or destination place (mode 1 or 2), either in one text field or as a
 * locality plus a name field, searches it through AuskunftManager and a FetchTask, and moves on to
 * the result fragment that the subclass supplies. One of the init methods has to run before the
 * view is built, which setupViews allows; without one, onCreateView logs an error and returns no
 * view. onResume then binds the fields, fills the list from TicketDatabase when no results are
 * held, and registers this object as the key, text, click and list listener. A finished search
 * arrives in onDataAvailable: one hit goes straight on, several replace the list, and none shows
 * an error. Typing filters the active adapter, a tap commits an entry or starts a follow-up
 * search, and a long press only copies the entry into the fields.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class LocationInputFragment extends BaseFragment implements TextWatcher,
		View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DataListener {

	TableLayout tableLayout;
	TableRow secondRow;	
	
	/**
	 * In single-field mode this is the only input; in two-field mode it holds the locality. It
	 * stays null until onResume looks it up.
	 */
	private EditText ortInput = null;
	/**
	 * Name field used in two-field mode. It is hidden in single-field mode, but onResume still
	 * sets its icon.
	 */
	private EditText hstInput = null;

	/**
	 * Points that back the list adapters. After it is replaced, refreshList has to run so that a
	 * new adapter is built on the new list.
	 */
	private List results = new Vector();

	/**
	 * Point type used for manual searches and local lookups. Going by getLabelForType, 4 is
	 * address, 2 stop, 1 POI and 6 the combined label.
	 */
	private int searchType = 6;

	private ListView listView = null;

	// Einfeld- (true) oder Zweifeld-Eingabe (Ort + Haltestelle)
	protected boolean singleField = true;
	// aktueller Einlese-Modus (Start = 1 oder Ziel = 2]
	private int mode = 1;

	/**
	 * Start place prepared by initFromVbaConfig, which replaces a null or empty one.
	 * initForTicketPurchase changes its type, and initFromHsmConfig sets it to null.
	 */
	private Place startEntry = null;

	protected boolean useCache = false;

	// ist erst true, wenn alle Einstellungen korrekt geladen worden sind:
	private boolean initialized = false;

	// Ortungsfunktionen über GPS:
	private boolean localizeAllowed = true;
    
	// Typauswahl durch user?
	private boolean typeSelectable = false;
	/**
	 * When true, the combined type 6 is used for searches and for a new default entry.
	 */
	private boolean hasPoiType = false;
	
	// Hint/Pattern
	private String inputHint = "";
	/**
	 * Returned by getLabelForType for any type it does not map.
	 */
	private String hstHint = "";

	// Labels
	private String adresseLabel = "";
	private String poiLabel = "";
	private String haltestelleLabel = "";

	/**
	 * Set by the init methods and applied as the title on every onResume.
	 */
	private String initialTitle = "";

	/**
	 * Selects the "hsm" request string, and makes the localize button run a search instead of
	 * storing the location directly.
	 */
	private boolean hsmMode = false;

	// Besondere Behandlung für Ticketkauf
	private boolean ticketMode = false;

	// logisches 2-Felder-Paar mit aktueller Ort/Hst-Kombination
	private Place currentEntry = null;

	private Place pendingEntry = null;

	/**
	 * Set only in ticket mode, by flag 0x20. It switches the request string to "ort" and is passed
	 * on to buildQuery.
	 */
	private boolean ortMode = false;

	// Statt der Übernahme des gewählten Eintrags wird noch einmal gesucht
	// (gilt nur für ein einziges Mal)
	private boolean skipSelection = false;

	/**
	 * Created by refreshList when singleField is true. Click, long-press and text handlers fall
	 * back to it when dualAdapter is null.
	 */
	private SingleFieldLocationAdapter adapter = null;
	/**
	 * Two-field adapter, which also receives both input fields. The handlers check it before
	 * adapter.
	 */
	private DoubleFieldLocationAdapter dualAdapter = null;

	// ermöglicht es, ohne vorherige Auswahl eines POI/Haltestelle die Abfrage
	// zu starten
	private Button weiterButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		results = new Vector();
	}

	/**
	 * Subclasses supply the fragment shown once a place is chosen or a search returns exactly one
	 * hit.
	 */
	protected abstract Fragment createResultFragment();

	protected void showResultFragment() {
		super.showFragment(createResultFragment());
	}

	/**
	 * Removes at most one entry: the first one that isSamePlace matches against the current start
	 * in AuskunftManager. The break ends the loop right after the removal.
	 */
	protected void removeCurrent() {
		for (Iterator it = results.iterator(); it.hasNext();) {
			Place currentPlace = (Place) it.next();
			if (currentPlace.isSamePlace(AuskunftManager.getStart())) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * Loads the settings from the first entry of the tariff store vbaConfigs. Without a usable start
	 * place, a fresh one is created that searches all types (6) when the user may choose a type,
	 * otherwise the default search type.
	 */
	protected void initFromVbaConfig(String title, int mode, Place start) {
		Log.d(getLogTag(), "initFromVBAConfig");
		TariffStore ts = TariffStore.getInstance(getActivity());
		// Only the first configured entry is read, so the array must not be empty.
		VbaConfig cfg = ts.getVbaConfigs()[0];
		singleField = cfg.isSingleField();
		this.mode = mode;
		AuskunftManager.setPvNumber(cfg.getPvId());
		inputHint = cfg.getInputHint();
		hstHint = cfg.getHstHint();
		adresseLabel = cfg.getAddressLabel();
		poiLabel = cfg.getPoiLabel();
		haltestelleLabel = cfg.getStopLabel();
		useCache = cfg.isUseCache();
		localizeAllowed = cfg.isLocalizeAllowed();

		typeSelectable = cfg.isTypeSelectable();
		hasPoiType = cfg.hasPoiType();
		// With a POI type configured, searching starts on the combined type 6; otherwise it starts
		// on type 4.
		searchType = hasPoiType ? 6 : 4;
		
		startEntry = start;
		
		if ((startEntry == null) || (startEntry.isEmpty())) {
			startEntry = new Place();
			if (hasPoiType && typeSelectable) {
				startEntry.setPointType(6);
			}
			else {
				startEntry.setPointType(searchType);
			}
		}

		initialTitle = title;
		results = new Vector();
		hsmMode = false;
		ticketMode = false;
		initialized = true;
		// The request type is read back in onResume and onClick for the local TicketDatabase
		// lookups.
		AuskunftManager.setRequestType(2);
	}

	/**
	 * HSM setup from the first hsmConfigs entry. startEntry stays null here, so
	 * initForTicketPurchase must not be combined with this path.
	 */
	protected void initFromHsmConfig(String title) {
		Log.d(getLogTag(), "initFromHSMConfig");
		TariffStore ts = TariffStore.getInstance(getActivity());
		HsmConfig hsmCfg = ts.getHsmConfigs()[0];
		singleField = hsmCfg.isSingleField();
		// HSM input works on the start entry, mode 1.
		this.mode = 1;
		AuskunftManager.setPvNumber(hsmCfg.getPvId());
		inputHint = hsmCfg.getInputHint();
		hstHint = hsmCfg.getHstHint();
		adresseLabel = "";
		poiLabel = "";
		haltestelleLabel = "";
		useCache = hsmCfg.isUseCache();
		localizeAllowed = hsmCfg.isLocalizeAllowed();
        
		// Types cannot be switched here, so onResume hides the type button.
		typeSelectable = false;
		hasPoiType = hsmCfg.hasPoiType();
		searchType = hasPoiType ? 6 : 4;
		startEntry = null;

		initialTitle = title;
		results = new Vector();
		initialized = true;

		hsmMode = true;
		ticketMode = false;
		AuskunftManager.setRequestType(2);

	}

	/**
	 * Runs the VBA setup first, then adjusts it from the tariff category flags.
	 */
	protected void initForTicketPurchase(String title, int mode,
			Place start) {
		Log.d(getLogTag(), "initForTicketKauf");
		initFromVbaConfig(title, mode, start);
		ticketMode = true;
		ortMode = false;
		skipSelection = false;
		localizeAllowed = false;

		// The row is the index that GlobalUtil.lowestBitIndex returns for the first connection
		// bitmask. Column 0 of that row is used for single-field input and column 2 for two-field
		// input.
		int cat = GlobalUtil.lowestBitIndex(TicketNavigator.getConnectionState().bitMasks[0]);

		TariffStore ts = TariffStore.getInstance(getActivity());
		int[][] kombiBits = ts.getCategoryFlags();
		int testBits = kombiBits[cat][0];
		if (!singleField) {
			testBits = kombiBits[cat][2];
		}

		// Flag 0x10 makes the next list selection start another search instead of being accepted.
		// onItemClick clears the flag after that one use.
		if ((testBits & 0x10) == 16) {
			skipSelection = true;
		}
		// localizeAllowed was forced to false above, and only this branch can turn it back on.
		if ((testBits & 2) == 2) {
			// Ortung überhaupt erlaubt?
			int struct = ts.getStructureCount();
			// Localizing stays off unless structure bit 4 is set as well. In that case the HSM
			// config flag decides.
			if ((struct & 4) == 4) {
				localizeAllowed = ts.getHsmConfigs()[0].isLocalizeAllowed();
			}
		}

		// Flag 0x20 also sets request type 1, which changes the TicketDatabase lookups in onResume
		// and onClick.
		if ((testBits & 0x20) == 32) {
			ortMode = true;
			AuskunftManager.setRequestType(1);
		}
		
		// Type choice is turned off and the type fixed to 4, overriding the values from the VBA
		// setup.
		hasPoiType = false;
		typeSelectable = false;
		initialized = true;
		hsmMode = true;       
		// startEntry cannot be null here, because initFromVbaConfig has just replaced a null or
		// empty start.
		startEntry.setPointType(4);
		searchType = 4;
	}

	/**
	 * Picks the process name and request string from the modes, adjusts the point type, and runs a
	 * FetchTask behind a wait dialog. The task receives this object, which is the DataListener.
	 */
	private void startSearch(Place pzt, boolean auswahlMoeglich,
			Calendar calendar) {
		String requestString = "vba";
		String processName = "generic.AuskunftProzess";
		int pointType = pzt.getPointType();
		// Type 3 keeps its type; in ticket mode it goes to the stop-monitor process and cancels a
		// pending skipSelection. Otherwise the POI setting forces 6, or a selectable type uses
		// searchType. Example: hasPoiType false, typeSelectable true and searchType 1 send the
		// place with type 1.
		if (pointType == 3) {
			if (ticketMode) {
				processName = "generic.HaltestellenMonitorProzess";
				skipSelection = false;
			}
		} else if (hasPoiType) {
			pointType = 6;
		} else if (typeSelectable) {
			pointType = searchType;
		}

		Dialog dialog = HtdDialog.showWaitDialog(getActivity());
		FetchTask ft = new FetchTask(this, dialog, processName);
		pzt.setPointType(pointType);
		// ortMode is checked last, so it wins over hsmMode. Ticket mode sets hsmMode and may set
		// ortMode, and in that case the request string becomes "ort".
		if (hsmMode)
			requestString = "hsm";
		if (ortMode)
			requestString = "ort";
		if (ticketMode) {
			AuskunftManager.setWithDestination(false);
		}
		String c = AuskunftManager.buildQuery(requestString, pzt, null, auswahlMoeglich,
				calendar, mode, singleField, ortMode);

		ft.execute(new String[] { c, "inf", null });

	}

	/**
	 * Builds a place from the visible fields and searches it. Single-field input needs a non-empty
	 * name. Two-field input needs a non-empty locality, while the name may be empty. onKey repeats
	 * the same checks.
	 */
	private void submitInput() {
		if (singleField) {
			Place test = new Place();
			test.setLocality("");
			test.setPointName(ortInput.getText().toString());
			test.setPointType(searchType);

			if (test.getPointName().length() > 0) {
				startSearch(test, false, null);
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Reads inputOrt fresh from the view. If the view is missing, the text is empty, which
			// leads to the "enter a locality first" message.
			String text = findView(R.id.inputOrt) == null ? ""
					: ((EditText) findView(R.id.inputOrt)).getText().toString();
			Place p = new Place();
			p.setLocality(text);
			p.setPointName(hstInput.getText().toString());
			p.setPointType(searchType);

			if (p.getLocality().length() > 0) {
				startSearch(p, false, null);
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort),
						Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * With clear set, the given list object itself becomes results, so later appends change that
	 * caller's list. Without clear, the entries are appended.
	 */
	private void setResults(List entries, boolean clear) {
		if (clear) {
			results = entries;
		} else {
			results.addAll(entries);
		}
	}

	/**
	 * Maps a point type to the hint for the name field: 4 gives the address label, 2 the stop
	 * label, 1 the POI label and 6 the combined string. Any other type returns hstHint.
	 */
	private String getLabelForType(int pzt) {
		String test = hstHint;
		switch (pzt) {
		case 4:
			test = adresseLabel;
			break;
		case 2:
			test = haltestelleLabel;
			break;
		case 1:
			test = poiLabel;
			break;
		case 6:
			test = getString(R.string.adr_hst_poi);
		default:
			break;
		}

		return test;
	}

	private void refreshList() {

		// Liste mit Daten befüllen
		listView = (ListView) findView(R.id.point_listview);
		
		if (singleField) {
			adapter = new SingleFieldLocationAdapter(getActivity(), results);
			listView.setAdapter(adapter);
		} else {
			dualAdapter = new DoubleFieldLocationAdapter(getActivity(), results,
						ortInput, hstInput);
			listView.setAdapter(dualAdapter);
		}
		
		// weiterButton is dereferenced just below, so refreshList may only run after onResume has
		// looked it up. The button is visible only for an empty list, so a search can still be
		// started.
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// ist die Liste leer?
		if (listView.getAdapter().getCount() == 0) {
			weiterButton.setVisibility(View.VISIBLE);
		} else {
			weiterButton.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * unnamed.DataListener#onSearchResult(java.lang.String)
	 */
	@Override
	public void onDataAvailable(String query) {

		// An error text waiting in AuskunftManager takes priority. In single-field destination
		// mode without a start, the user is asked to pick the start first. Otherwise the size of
		// the start or destination item list decides what happens.
		int listSize = 0;
		String err = AuskunftManager.takePendingText();
		if (err.length() != 0) {
			Log.e("Ortsauflösung", err);

			if (singleField && (!AuskunftManager.isStartSet())
					&& (mode == 2)) {
				showError(getString(R.string.err_bitte_erst_start), err);
			} else {
				showError(err, getString(R.string.err_keine_Ergebnisse));
			}

		} else {
			// Example: mode 2 with three destination items fills the list with them; with one
			// item, showResultFragment runs without the list being shown.
			listSize = mode == 1 ? AuskunftManager
					.getStartItems().size() : AuskunftManager.getZielItems()
					.size();
			switch (listSize) {

			case 0:
				showError(AuskunftManager.takePendingText(),
						getString(R.string.err_keine_Ergebnisse));
				break;

			case 1:
				// bei nur 1 Treffer gleich weiter
				showResultFragment();
				break;

			default:
				switch (mode) {
				case 1:
					setResults(AuskunftManager.getStartItems(), true);
					break;
				case 2:
					setResults(AuskunftManager.getZielItems(), true);
					break;
				}
				refreshList();
				break;
			}
		}

	}

	/**
	 * The Weiter menu item submits the input only when the base class has not already handled the
	 * selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = super.onOptionsItemSelected(item);

		if ((!rc) && (item.getItemId() == R.id.menu_item_Weiter)) {
			rc = true;
			submitInput();
		}

		return rc;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_ortsaufl, menu);
	}

	public abstract void setupViews();

	/**
	 * setupViews runs first so that a subclass can call an init method there. If none is called,
	 * initialized stays false and null is returned as the view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The two-field layout is inflated in both modes; onResume hides the second field for
		// single-field input.
		int layoutId = R.layout.zweifeld_eingabe;

		setupViews();

		// Cache use in AuskunftManager follows the field mode, not useCache.
		AuskunftManager.setFromCache(singleField);

		View view = null;
		if (!initialized) {
			Log.e("Ortsauflösung", "Fatal: not initialized");
		} else {
			view = inflater.inflate(layoutId, container, false);	
			
		}

		return view;
	}

	/**
	 * Binds the views on every resume, so it depends on the view from onCreateView. The current
	 * entry is read from AuskunftManager, and a missing or empty one is replaced by a new place
	 * with a default type.
	 */
	@Override
	public void onResume() {
		super.onResume();

		tableLayout = (TableLayout) findView(R.id.locate_tablelayout);
		secondRow = (TableRow) findView(R.id.locate_tablelayout_second_row);
		
		ortInput = (EditText) findView(R.id.inputOrt);
		hstInput = (EditText) findView(R.id.inputHst);
		currentEntry = mode == 1 ? AuskunftManager.getStart()
				: AuskunftManager.getZiel();
		if (hasPoiType && typeSelectable) {
			if ((currentEntry == null) || (currentEntry.isEmpty())) {
				currentEntry = new Place();
				currentEntry.setPointType(6);
				hstInput.setCompoundDrawablesWithIntrinsicBounds(
						currentEntry.getIconResId(), 0, 0, 0);
			}
		} else {
			// Whenever types cannot be chosen, searchType goes back to 4 on each resume.
			searchType = 4;
			if ((currentEntry == null) || (currentEntry.isEmpty())) {
				currentEntry = new Place();
				currentEntry.setPointType(searchType);
				hstInput.setCompoundDrawablesWithIntrinsicBounds(
						currentEntry.getIconResId(), 0, 0, 0);
			}
		}

		if (!typeSelectable) {
			findView(R.id.btnTypSelection).setVisibility(View.GONE);
		} else {
			findView(R.id.btnTypSelection).setVisibility(View.VISIBLE);
		}
		if (!localizeAllowed) {
			findView(R.id.btnLocalize).setVisibility(View.GONE);
		} else {
			findView(R.id.btnLocalize).setVisibility(View.VISIBLE);
		}

		// one vs 2 field decision
		if (singleField) {
			hstInput.setVisibility(View.GONE);
			ortInput.setText(currentEntry.getDisplayName());
			ortInput.setHint(inputHint);
			ortInput.setCompoundDrawablesWithIntrinsicBounds(
					currentEntry.getIconResId(), 0, 0, 0);
			ortInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			// Suchen ohne vorherige Auswahl einer neuen Haltestelle
			ortInput.setOnKeyListener(this);
			// Filtern der DropDown-Liste
			ortInput.addTextChangedListener(this);

		} else {
			// In two-field mode the locality goes into ortInput with the fixed type-5 icon. The
			// name goes into hstInput with the hint and icon of its type.
			ortInput.setText(currentEntry.getLocality());
			ortInput.setHint(inputHint);
			ortInput.setCompoundDrawablesWithIntrinsicBounds(
					Place.iconResForType(5), 0, 0, 0);
			// Suchen ohne vorherige Auswahl eines neuen Orts
			ortInput.setOnKeyListener(this);
			// Filtern der Orts-DropDown-Liste
			ortInput.addTextChangedListener(this);

			hstInput.setHint(getLabelForType(currentEntry.getPointType()));
			hstInput.setText(currentEntry.getPointName());
			hstInput.setCompoundDrawablesWithIntrinsicBounds(
					currentEntry.getIconResId(), 0, 0, 0);
			// Haltestelle im 2-Feld-Modus
			hstInput.setOnKeyListener(this);
			// Filtern der stop/POI-DropDown-Liste:
			hstInput.addTextChangedListener(this);
			hstInput.setVisibility(View.VISIBLE);
		}

		ImageButton btn = (ImageButton) findView(R.id.btnLocalize);
		btn.setOnClickListener(this);
		btn = (ImageButton) findView(R.id.btnTypSelection);
		btn.setOnClickListener(this);
		btn.setImageResource(currentEntry.getIconResId());

		weiterButton = (Button) findView(R.id.btn_OA_Weiter);
		weiterButton.setOnClickListener(this);

		setResults(results, true);
		// Only an empty list is filled from TicketDatabase, with empty filters: type 6 when types
		// are selectable, searchType otherwise.
		if (results.size() == 0) {
			if (typeSelectable)
				setResults(
						TicketDatabase.getInstance(getActivity()).getPoints(
								AuskunftManager.getPvNumber(), "", "",
								6,
								AuskunftManager.getRequestType()),
						true);
			else
				setResults(TicketDatabase.getInstance(getActivity()).getPoints(
						AuskunftManager.getPvNumber(), "", "", searchType,
						AuskunftManager.getRequestType()), true);
		}

		refreshList();

		setTitle(initialTitle);
		
		// listView was just looked up by refreshList, which registerForContextMenu needs.
		registerForContextMenu(listView);
		((HTDActivity) getActivity()).onFragmentResumed();
	}

	/**
	 * Runs before onResume. AuskunftManager must already hold a start or destination place here,
	 * because currentEntry is dereferenced without a null check.
	 */
	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences sPref = getActivity().getSharedPreferences(GlobalUtil.prefsName,
				Context.MODE_PRIVATE);
		int activeKvp = sPref.getInt("ACTIVE_KVP", 0);

		currentEntry = mode == 1 ? AuskunftManager.getStart()
				: AuskunftManager.getZiel();

		// Default-Ort aus den Prefs übernehmen:
		if (currentEntry.getLocality().length() == 0) {
			// Fills an empty locality with the default stored in preferences. The key is padNumber
			// of the active KVP, 5, followed by "_DEFAULT_LOC"; an absent key gives an empty
			// string.
			currentEntry
					.setLocality(sPref.getString(GlobalUtil.padNumber(activeKvp, 5)
							+ "_DEFAULT_LOC", ""));
		}
	}

	/**
	 * The position is looked up among the filtered items. The entry is tagged with the current
	 * pvNumber and stored as start or destination. If AuskunftManager reports it as set and no
	 * re-search is pending, the fields are updated and the result fragment is shown. Otherwise the
	 * entry, completed from the fields by applyEntry, is searched again and skipSelection is
	 * cleared.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long resId) {

		Place setEntry = null;
		if (dualAdapter != null) {
			setEntry = dualAdapter
					.getFilteredItem(position);
		} else if (adapter != null) {
			setEntry = adapter
					.getFilteredItem(position);
		}
		setEntry.setPvId(AuskunftManager.getPvNumber());        
		if (mode == 1) {
			AuskunftManager.setStart(setEntry);
			if ((AuskunftManager.isStartSet()) && (!skipSelection)) {
				applyEntry(setEntry);
				showResultFragment();
			} else {
				Place nextPlace = applyEntry(setEntry);
				skipSelection = false;
				startSearch(nextPlace, false, null);
			}
		} else {
			AuskunftManager.setZiel(setEntry);

			if ((AuskunftManager.isZielSet()) && (!skipSelection)) {
				applyEntry(setEntry);
				showResultFragment();
			}
			else {
			
				Place nextPlace = applyEntry(setEntry);
				skipSelection = false;
				startSearch(nextPlace, false, null);
			}
		}
	}

	/**
	 * Copies the item into the fields without storing or searching it. The two-field filter is
	 * reset to empty and the single-field filter to the new text. Returning true consumes the long
	 * press, so no item click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		
		Place setEntry = null;
		if (dualAdapter != null) {
			setEntry = dualAdapter
					.getFilteredItem(position);
			applyEntry(setEntry);
			dualAdapter.getFilter().filter("");
		} else if (adapter != null) {
			setEntry = adapter
					.getFilteredItem(position);
			applyEntry(setEntry);
			adapter.getFilter().filter(ortInput.getText().toString());
		}
		weiterButton.setVisibility(View.VISIBLE);

		return true;
	}

	/**
	 * Only key-down events for Enter and Search are consumed. Other keys and key-up events pass
	 * through.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		boolean returnValue = false;
		if (((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER)))) {
			returnValue = true;
		} else if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_SEARCH)) {
			returnValue = true;
		}
		// In the name field, Enter starts a two-field search from both fields.
		if (returnValue && (v.getId() == R.id.inputHst)) {
			String text = findView(R.id.inputOrt) == null ? ""
					: ((EditText) findView(R.id.inputOrt)).getText().toString();
			Place p = new Place();
			p.setLocality(text);
			p.setPointName(hstInput.getText().toString());
			p.setPointType(searchType);

			if (p.getLocality().length() > 0) {
				startSearch(p, false, null);
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort),
						Toast.LENGTH_SHORT).show();

			}
		}
		// In two-field mode, Enter in the locality field is consumed without a search.
		if (singleField && returnValue && (v.getId() == R.id.inputOrt)) {

			Place p = new Place();
			p.setLocality("");
			p.setPointName(ortInput.getText().toString());
			p.setPointType(searchType);

			if (p.getPointName().length() > 0) {
				startSearch(p, false, null);
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
			}
		}
		return returnValue;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Both fields share this watcher, so in two-field mode a change in either field filters the
	 * same adapter with lower-cased text.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		if (dualAdapter != null) {
			dualAdapter.getFilter().filter(
					s.toString().toLowerCase(locale));
		} else if (adapter != null) {
			adapter.getFilter().filter(s.toString().toLowerCase(locale));
		}

	}

	/**
	 * Writes a place into the input fields and returns the same object.
	 */
	private Place applyEntry(Place place) {
		if (singleField) {
			ortInput.setText(place.getDisplayName());
		} else {
			if (ortInput != null) {
				ortInput.removeTextChangedListener(this);
				ortInput.setText(place.getLocality().toString());
				ortInput.addTextChangedListener(this);
			}
			// An empty point name takes the else branch.
			if (place.getPointName().length() != 0) {
				// The watchers are detached around the programmatic setText so the filter does not
				// run on it. An empty point name is instead taken from the name field, so the
				// returned place carries what the user typed.
				hstInput.removeTextChangedListener(this);
				hstInput.setText(place.getPointName().toString());
				hstInput.addTextChangedListener(this);
			} else {
				place.setPointName(hstInput.getText().toString());
			}
		}
		return place;

	}

	/**
	 * The type button moves searchType through 4 → 1 → 2 → 4. With a POI type, 2 goes to 6
	 * instead, and 6 goes to 4.
	 */
	@Override
	public void onClick(View v) {
		
		Log.i("Ortsauflösung", "onClick");
		
		if (v.getId() == R.id.btnTypSelection) {

			int rc = 0;
			int id = 4;

			// Any unlisted type falls back to 4, with no label resource.
			switch (searchType) {
			case 4:
				// nächster Suchtyp: POI
				id = 1;
				rc = R.string.lbl_adresse;
				break;
			case 1:
				// nächster Typ: Haltestelle
				id = 2;
				rc = R.string.lbl_poi;
				break;
			case 2:
				if (hasPoiType) {
					// nächster Typ: Adresse, POI, Haltestelle
					id = 6;
					rc = R.string.adr_hst_poi;
					break;
				}
				// nächster Typ: Adresse
				rc = R.string.lbl_haltestelle;
				break;
			case 6:
				// nächster Typ: Adresse
				rc = R.string.lbl_haltestelle;
				break;
			default:
				// nächster Typ: Adresse
				rc = 0;
				break;
			} // end switch

			String labelS = new StringBuilder(
					getString(R.string.lbl_input)).append(" ").append(
					getString(rc)).toString();

			// LabelValue anpassen
			if (hstInput.getText().toString().length() != 0) {
				Toast.makeText(getActivity(), labelS,
						Toast.LENGTH_SHORT).show();
			}

			// Punkt setzen in Place und in entsprechendem Adapter
			currentEntry.setPointType(id);
			currentEntry.setPointName("");

			searchType = id;
			hstInput.setHint(getLabelForType(currentEntry.getPointType()));
			hstInput.setCompoundDrawablesWithIntrinsicBounds(
					currentEntry.getIconResId(), 0, 0, 0);

			// Icon setzen
			((ImageButton) v).setImageResource(currentEntry.getIconResId());

			if (mode == 1) {
				AuskunftManager.setStart(currentEntry);
			} else {
				AuskunftManager.setZiel(currentEntry);
			}
			setResults(TicketDatabase.getInstance(getActivity()).getPoints(
							AuskunftManager.getPvNumber(), "", "", searchType,
							AuskunftManager.getRequestType()), true);
			refreshList();

		} else if (v.getId() == R.id.btnLocalize) {

			// A location needs both availability and a last location from the activity.
			if (((HTDActivity) getActivity()).isLocationAvailable()) {

				Location location = ((HTDActivity) getActivity()).getLastLocation();
				if (location == null) {
					showError(getString(R.string.err_no_gps), "GPS nicht verfügbar");
				} else {
					Place poi = new Place(location,
							AuskunftManager.getPvNumber());

					// In HSM mode the location place is searched; otherwise it becomes the start
					// or destination directly and the result fragment is shown.
					if (hsmMode) {
						startSearch(poi, false, null);
					} else if (mode == 1) {
						AuskunftManager.setStart(poi);
						showResultFragment();
					} else {
						AuskunftManager.setZiel(poi);
						showResultFragment();
					}

				}
			} else {
				showError(getString(R.string.err_no_loc), "GPS nicht verfügbar");
			}
		} else if (v.getId() == R.id.btn_OA_Weiter) {
			submitInput();
		}
	}
}
