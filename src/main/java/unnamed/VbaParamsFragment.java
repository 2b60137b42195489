/*
 * Parameter screen for a route query: start, destination, date and time, a departure/arrival
 * toggle, and a history of saved requests. All query state lives in the static AuskunftManager.
 * onResume reads it into the views, and clicks, history selection and the date dialog write it
 * back. Focus gains are routed into onClick, so a focused field acts like a tap. A long press on a
 * history row stores its index, then opens a context dialog whose choice comes back through
 * onResult.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class VbaParamsFragment extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, OnResultListener,
        OnDateTimeSetListener {

    /**
     * Position of the history row last long-pressed. onResult reads it after the context dialog
     * returns, so it has to be set before that dialog is shown.
     */
    private int selectedIndex;

    /**
     * Kept so onResult can tell the history context menu apart from other dialogs that report to
     * this listener.
     */
    private HtdDialog contextDialog;

    private TextView startView = null;

    private TextView destinationView = null;

    private TextView timeView = null;

    private ImageButton searchButton = null;

    private ImageButton swapButton = null;

    private ListView historyList = null;

    /**
     * Kept so onDateTimeSet stores only the date and time picked in this dialog.
     */
    private HtdDialog timeDialog = null;

    /**
     * Container of both mode buttons; a click on it toggles departure/arrival, because the buttons
     * themselves are made non-clickable in onCreateView.
     */
    private View timeButtons = null;

    private Button departureButton = null;
    private Button arrivalButton = null;

    /**
     * One map per listed request, and the adapter is built over this same list, so a row position
     * in historyList is an index into it.
     */
    private ArrayList historyItems = new ArrayList();

    /**
     * Reads the saved requests for the active kvp, builds one row map per request and installs a
     * fresh adapter. Requests whose parseStops returns null are skipped, so row positions need not
     * match the database order.
     */
    private void loadHistory() {
        Collection stops = TicketDatabase.getInstance(getActivity())
                .getAuskunftanfragen(AuskunftManager.getActiveKvp(), 2);
        // A new list replaces the old one instead of being cleared, so the adapter must be rebuilt
        // at the end to point at it.
        historyItems = new ArrayList();

        Iterator itr = stops.iterator();
        while (itr.hasNext()) {
            SavedRoute anfrage = (SavedRoute) itr.next();
            HashMap map = new HashMap();

            Place[] positions = anfrage.parseStops();

            if (positions != null) {
                map.put("iconStart", positions[0].getIconResId());
                map.put("start", positions[0].getDisplayName());
                map.put("iconZiel", positions[1].getIconResId());
                map.put("ziel", positions[1].getDisplayName());
                // The request object is not in the adapter's from-array, so it is not displayed;
                // selectHistoryItem and deleteHistoryItem read it back by row index.
                map.put("anfrage", anfrage);

                historyItems.add(map);
            }
        }

        // Keys and view ids pair by position: "start" to textStart, "iconStart" to imageStart,
        // "ziel" to textZiel, "iconZiel" to imageZiel; the Integer icon values are bound to the
        // image views as resource ids.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), historyItems,
                R.layout.vba_history_listitem, new String[]{"start",
                "iconStart", "ziel", "iconZiel"}, new int[]{
                R.id.textStart, R.id.imageStart, R.id.textZiel,
                R.id.imageZiel});
        historyList.setAdapter(adapter);
    }

    /**
     * Copies the two stored stops of a history row into AuskunftManager and into the views; index
     * must be a valid position in historyItems.
     */
    private void selectHistoryItem(int index) {
        SavedRoute anfrage = (SavedRoute) ((HashMap) historyItems.get(index))
                .get("anfrage");

        Place[] positions = anfrage.parseStops();

        // A stop that is a locality named with the "current location" string gets the device's
        // last known location when one is available; otherwise it keeps its stored location.
        for (int i = 0; i < 2; i++) {
            // ACTUAL LOCATION NAME
            if (positions[i].isLocalityType()
                    && (positions[i].getPointName()
                    .compareTo(getString(R.string.aktueller_Ort)) == 0)) {
                // POSITION
                if (((HTDActivity) getActivity()).isLocationAvailable() == true)
                    positions[i]
                            .setLocation(((HTDActivity) getActivity())
                                    .getLastLocation());
            }
        }

        AuskunftManager.setStart(positions[0]);
        AuskunftManager.setZiel(positions[1]);
        // The first VBA config's label is stored as pending text, which the result screen shows
        // when nothing is found.
        AuskunftManager.setPendingText(TariffStore.getInstance(
                getActivity()).getVbaConfigs()[0].getInputHint());

        // The views are set directly because onResume does not run again while this screen stays
        // visible.
        startView.setText(positions[0].getDisplayName());
        destinationView.setText(positions[1].getDisplayName());

        startView.setCompoundDrawablesWithIntrinsicBounds(
                positions[0].getIconResId(), 0, 0, 0);
        destinationView.setCompoundDrawablesWithIntrinsicBounds(
                positions[1].getIconResId(), 0, 0, 0);

        // Enabled without a check because both stops were just set.
        searchButton.setEnabled(true);
    }

    /**
     * Removes the request from the database only; the caller has to reload the history afterwards,
     * as onResult does, or the rows and indexes go stale.
     */
    private void deleteHistoryItem(int index) {
        SavedRoute anfrage = (SavedRoute) ((HashMap) historyItems.get(index))
                .get("anfrage");

        TicketDatabase.getInstance(getActivity()).deleteAuskunftAnfrage(
                anfrage);
    }

    /**
     * The active mode's button is shown disabled and bold, the other enabled and plain; for
     * example, in arrival mode arrivalButton is disabled and bold.
     */
    private void updateTimeButtons() {
        if (AuskunftManager.isArrival()) {
            arrivalButton.setEnabled(false);
            arrivalButton.setTypeface(Typeface.DEFAULT_BOLD);

            departureButton.setEnabled(true);
            departureButton.setTypeface(Typeface.DEFAULT);
        } else {
            arrivalButton.setEnabled(true);
            arrivalButton.setTypeface(Typeface.DEFAULT);

            departureButton.setEnabled(false);
            departureButton.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    @Override
    protected String getLogTag() {
        return "VBA (Parameterübersicht)";
    }

    /**
     * Select fills the fields from the stored row; delete removes it and reloads the list. Any
     * command from the context menu dismisses it, and results from other dialogs are ignored here.
     */
    @Override
    public void onResult(Dialog dialog, int attribute, int command,
                         String input) {
        if (dialog == contextDialog) {
            if (command == R.string.polish_command_select)
                selectHistoryItem(selectedIndex);
            else if (command == R.string.polish_command_delete) {
                deleteHistoryItem(selectedIndex);
                loadHistory();
            }

            contextDialog.dismiss();
        }
    }

    @Override
    public void onDateTimeSet(Dialog dialog, Calendar cal) {

        // Dialogs other than timeDialog are only dismissed and leave the stored time unchanged.
        if (dialog == timeDialog) {
            AuskunftManager.setDateTime(cal);
            timeView.setText(DateUtil.formatDateTime(cal));
        }
        dialog.dismiss();
    }

    @Override
    public void onClick(View clicked) {
        // Stays null for the in-place actions (toggle, swap, time dialog), so only start,
        // destination and a valid search navigate.
        BaseFragment nextView = null;

        if (clicked == startView)
            nextView = AuskunftManager.getProvider(11); // start input
        else if (clicked == destinationView)
            nextView = AuskunftManager.getProvider(12); // destination input
        else if (clicked == timeButtons) {
            // toggle times departure vs arrival
            AuskunftManager.setArrival(!AuskunftManager.isArrival());
            updateTimeButtons();
        } else if (clicked == swapButton) {
            AuskunftManager.swapStartZiel();

            startView.setText(AuskunftManager.getStart().getDisplayName());

            destinationView
                    .setText(AuskunftManager.getZiel()
                            .getDisplayName());
        } else if (clicked == timeView) {
            boolean showOption[] = new boolean[]{true, true, true};
            // The dialog title follows the current mode: departure by default, arrival when
            // arrival is set.
            int title = R.string.title_Abfahrt;
            if (AuskunftManager.isArrival())
                title = R.string.title_Ankunft;

            timeDialog = HtdDialog.showDateTimeDialog(getActivity(),
                    getString(title), null, showOption, showOption, null, null, true, this);
            timeDialog.show();
        } else if (clicked == searchButton) {
            // Without both stops set the click does nothing. Clearing first drops results from an
            // earlier query before the new request is sent.
            if (AuskunftManager.isStartSet() == true
                    && AuskunftManager.isZielSet() == true) {
                AuskunftManager.clearConnections();
                nextView = AuskunftManager.getProvider(14); // result screen

                AuskunftManager.sendRouteRequest();
            }
        }

        if (nextView != null)
            showFragment(nextView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_cfg, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_vba_params_with_toggle, container, false);
        startView = (TextView) view
                .findViewById(R.id.vba_start_edittext);
        destinationView = (TextView) view
                .findViewById(R.id.vba_destination_edittext);
        timeButtons = (View) view
                .findViewById(R.id.screen_vba_params_time_buttons);
        departureButton = (Button) view.findViewById(R.id.screen_vba_params_time_button_abfahrt);
        // Not clickable, so taps reach the timeButtons container and its toggle handler.
        departureButton.setClickable(false);
        arrivalButton = (Button) view.findViewById(R.id.screen_vba_params_time_button_ankunft);
        arrivalButton.setClickable(false);
        timeView = (TextView) view
                .findViewById(R.id.vba_time_edittext);
        searchButton = (ImageButton) view
                .findViewById(R.id.vba_suche_button);
        swapButton = (ImageButton) view
                .findViewById(R.id.vba_shuffle);
        historyList = (ListView) view
                .findViewById(R.id.lv_ausk_history);

        // Focus listeners go on start, destination, search and time, but onFocusChange acts only
        // for start, destination and time; search focus is just logged.
        startView.setOnClickListener(this);
        startView.setOnFocusChangeListener(this);

        destinationView.setOnClickListener(this);
        destinationView.setOnFocusChangeListener(this);
        searchButton.setOnClickListener(this);
        searchButton.setOnFocusChangeListener(this);

        timeButtons.setOnClickListener(this);
        swapButton.setOnClickListener(this);

        timeView.setOnClickListener(this);
        timeView.setOnFocusChangeListener(this);

        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("VBA (Parameterübersicht)", "onFocusChange: " + v.getId() + " / " + hasFocus);
        if (v == startView && hasFocus == true)
            onClick(startView);
        else if (v == destinationView && hasFocus == true)
            onClick(destinationView);
        else if (v == timeView && hasFocus == true)
            onClick(timeView);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int index, long id) {
        // A tap selects the row and goes straight to the result screen. Clearing the connections
        // makes that screen's onResume start a new search, since it searches when none are held.
        selectHistoryItem(index);
        AuskunftManager.clearConnections();
        showFragment(AuskunftManager.getProvider(14));
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int index,
                                   long id) {
        // Stored before the menu opens, because onResult needs it to know which row was chosen.
        this.selectedIndex = index;

        Vector labels = new Vector();
        Vector icons = new Vector();

        // Two entries, select and delete, each with icon 0, matching the commands onResult checks.
        labels.add(Integer.valueOf(R.string.polish_command_select));
        icons.add(Integer.valueOf(0));

        labels.add(Integer.valueOf(R.string.polish_command_delete));
        icons.add(Integer.valueOf(0));

        contextDialog = HtdDialog.showVectorContextMenu(getActivity(),
                labels, icons, "", this);
        contextDialog.show();

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance; only an item it leaves unhandled is checked for
        // the app config entry.
        boolean res = super.onOptionsItemSelected(item);
        if (!res) {
            if (item.getItemId() == R.id.menu_item_AppConfig) {
                res = true;

                getHtdActivity().showScreen(
                        R.string.title_app_cfg);
            }
        }

        return res;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.menu_VBA));

        Place start = AuskunftManager.getStart();
        Place ziel = AuskunftManager.getZiel();

        startView.setText(start.getDisplayName());
        destinationView.setText(ziel.getDisplayName());

        startView.setCompoundDrawablesWithIntrinsicBounds(
                start.getIconResId(), 0, 0, 0);
        destinationView.setCompoundDrawablesWithIntrinsicBounds(
                ziel.getIconResId(), 0, 0, 0);

        // Search is enabled only when both stops are set.
        searchButton.setEnabled(AuskunftManager.isStartSet() && AuskunftManager.isZielSet());

        // Date and time are formatted separately and joined with one space.
        String dateString = DateUtil
                .formatDate(AuskunftManager.getDateTime())
                + " ";

        dateString += DateUtil.formatTime(AuskunftManager
                .getDateTime());
        timeView.setText(dateString);

        // Reloaded on every resume so that requests added or deleted elsewhere show up.
        loadHistory();
    }
}
