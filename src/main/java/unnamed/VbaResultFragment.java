/*
 * Result screen listing the connections AuskunftManager holds for the current query. onResume
 * either starts a background fetch, when none are held, or builds rows from those already present.
 * onDataAvailable then shows an error or fills the list. The options menu edits the shared query
 * and then either searches again in place (earlier/later) or returns to the parameter screen. The
 * favorite button stores the current query as a form template.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class VbaResultFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DataListener, OnResultListener {

    /**
     * Row maps in the same order as getConnections, so a list position equals the connection index
     * passed to setSelectedIndex.
     */
    private ArrayList resultItems = new ArrayList();

    private ListView resultList = null;

    private HtdDialog optionsDialog = null;

    private ImageButton favoriteButton = null;

    /**
     * Needs favoriteButton from onCreateView. It builds a new adapter over the current resultItems
     * and wires the list, the start/destination header, the options button and the favorite button
     * to this fragment.
     */
    private void setupResultList() {

        resultList = (ListView) findView(R.id.lv_vba_result);

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), resultItems,
                R.layout.vbaverbindung_listitem, new String[]{"title", "title2",
                "icon", "i0", "i1", "i2", "i3", "live"}, new int[]{R.id.text1,
                R.id.text1a, R.id.imageView1, R.id.imgFZ1, R.id.imgFZ2,
                R.id.imgFZ3, R.id.imgFZ4, R.id.imgLive});

        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this);
        findView(R.id.start_ziel).setOnClickListener(this);
        findView(R.id.btn_vba_options).setOnClickListener(this);

        favoriteButton.setOnClickListener(this);
    }

    /**
     * The working dialog is handed to the task, and this fragment is passed as the task's
     * listener. The query string is built from the option settings wrapped by buildVbaQuery.
     */
    private void startSearch() {
        Dialog curDialog = HtdDialog.showWorkingDialog(getActivity(), R.string.msg_BitteWarten, R.string.msg_Working);
        FetchTask fetchTask = new FetchTask(this, curDialog, "generic.AuskunftProzess");

        String data = AuskunftManager.buildVbaQuery(AuskunftManager.buildOptionsQuery(getActivity()));
        fetchTask.execute(new String[]{data, "inf", null});
    }

    /**
     * Rebuilds all rows from the current connections. A title is split at '|': "A | B" gives title
     * "A" and title2 "B", and a title without '|' sets only title.
     */
    private void buildResultItems() {
        resultItems = new ArrayList();
        Vector dopResultItems = AuskunftManager.getConnections();

        Enumeration e = dopResultItems.elements();

        while (e.hasMoreElements()) {
            Connection eintrag = (Connection) e.nextElement();
            HashMap map = new HashMap();

            String title = eintrag.getTitle();
            String[] tokens = title.split("\\|");

            map.put("title", tokens[0].trim());

            if (tokens.length > 1)
                map.put("title2", tokens[1].trim());

            Vector verbindungen = eintrag.getSegments();
            // A set, so several segments with the same vehicle icon show it once; segments with
            // type code 0 add nothing.
            HashSet fzgtyps = new HashSet();
            Enumeration e2 = verbindungen.elements();
            while (e2.hasMoreElements()) {
                RouteSegment verbindung = (RouteSegment) e2.nextElement();
                VehicleInfo fzginfo = verbindung.getTransport();
                if (fzginfo.getTypeCode() != 0)
                    fzgtyps.add(fzginfo.getVehicleIcon());
            }

            // Standard-Icons laden..
            for (int i = 0; i < 4; i++)
                map.put("i" + i, R.drawable.sfz_typ_00);

            Iterator itr = fzgtyps.iterator();
            int i = 0;
            // Icons fill i0, i1 and so on in the set's iteration order, not segment order; keys
            // past i3 are not in the adapter's from-array and are not shown.
            while (itr.hasNext()) {
                map.put("i" + i++, itr.next());
            }

            map.put("icon", R.drawable.ic_verbindungen);

            // firstElement and lastElement need a non-empty segment list. The live marker is shown
            // when the first or last segment has planned times.
            if (((RouteSegment) verbindungen.firstElement()).hasPlannedTimes() || ((RouteSegment) verbindungen.lastElement()).hasPlannedTimes())
                map.put("live", R.drawable.live);
            else
                map.put("live", R.drawable.leer);

            resultItems.add(map);
        }
    }

    private void openConnection() {
        TariffStore dps = TariffStore.getInstance(TicketNavigator.getContext());
        // Always opens the first VBA config; the position stored by onItemClick is used only through
        // AuskunftManager.
        VbaConfig connection = dps.getVbaConfigs()[0]; // erstmal das erste element..

        super.showFragment(new ConnectionFragment(connection));
    }

    @Override
    public void onDataAvailable(String nach) {
        if (AuskunftManager.getConnections().size() == 0) {
            String message = getString(R.string.err_keine_Ergebnisse);
            String result = AuskunftManager.takePendingText();
            showError(result, message);
        } else {
            buildResultItems();
            setupResultList();
        }
    }

    @Override
    public void onResult(Dialog dialog, int attribute, int command, String input) {
        // True here means go back to the parameter screen, not search. The earlier and later
        // options search in place and clear it.
        boolean startSearch = true;

        if (command == R.string.polish_command_ausk_aendern)
            startSearch = true;
        else if (command == R.string.label_earlier) {
            // Earlier uses the earlier departure of the first connection, later uses the later
            // departure of the last one; both need connections, and the menu offers them only when
            // some exist.
            AuskunftManager.setDateTime(((Connection) AuskunftManager.getConnections().elementAt(0)).getEarlierDeparture());
            startSearch();
            startSearch = false;
        } else if (command == R.string.label_later) {
            AuskunftManager.setDateTime(((Connection) AuskunftManager.getConnections().elementAt(AuskunftManager.getConnections().size() - 1)).getLaterDeparture());
            startSearch();
            startSearch = false;
        } else if (command == R.string.polish_command_ausk_rueck) {
            // Reverse trip: start and destination swap through a temporary.
            Place tmp = AuskunftManager.getStart();
            AuskunftManager.setStart(AuskunftManager.getZiel());
            AuskunftManager.setZiel(tmp);
        } else if (command == R.string.polish_command_ausk_weiter) {
            // Continue trip: the old destination becomes the start, and the destination is reset
            // to a new empty Place.
            AuskunftManager.setStart(AuskunftManager.getZiel());
            AuskunftManager.setZiel(new Place());
        }

        dialog.dismiss();

        // back to the parameter screen
        if (startSearch)
            showFragment(AuskunftManager.getProvider(10));
    }

    @Override
    public void onClick(DialogInterface dialog, int attribute) {
        super.onClick(dialog, attribute);
    }

    @Override
    public void onClick(View clicked) {
        // buildFavorite may return null, and then nothing happens. storeFavorit returning false is
        // reported as already saved, and only a new save turns the star yellow.
        if (clicked.getId() == favoriteButton.getId()) {
            FormTemplate formTpl = AuskunftManager.buildFavorite();
            if (formTpl != null) {
                int resId = 0;
                if (TicketDatabase.getInstance(getActivity()).storeFavorit(formTpl)) {
                    resId = R.string.msg_VBAFavoritGespeichert;
                    favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
                } else
                    resId = R.string.msg_VBAFavoritBereitsGespeichert;

                Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_SHORT).show();
            }
        } else if (clicked.getId() == R.id.start_ziel)
            showFragment(AuskunftManager.getProvider(10));
        else if (clicked.getId() == R.id.btn_vba_options) {
            int[] labels = null;
            int[] icons = null;

            // With connections the menu has five entries, including earlier and later; otherwise
            // three. The icons array matches the label count and holds only zeros.
            if (AuskunftManager.getConnections().size() > 0) {
                labels = new int[]{R.string.polish_command_ausk_aendern, R.string.label_earlier,
                        R.string.label_later, R.string.polish_command_ausk_rueck, R.string.polish_command_ausk_weiter};

                icons = new int[5];
            } else {
                labels = new int[]{R.string.polish_command_ausk_aendern, R.string.polish_command_ausk_rueck,
                        R.string.polish_command_ausk_weiter};
                icons = new int[3];
            }

            optionsDialog = HtdDialog.showContextMenu(getActivity(), labels, icons, "", this);
            optionsDialog.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_cfg, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        View view = inflater.inflate(R.layout.screen_vba_overview, container, false);

        // Looked up here so setupResultList and onResume can use it.
        this.favoriteButton = (ImageButton) view.findViewById(R.id.btn_als_favorit);

        return view;
    }

    @Override
    protected String getLogTag() {
        return "VBA (Übersicht)";
    }

    @Override
    public void onItemClick(AdapterView parent, View clicked, int position, long id) {
        // Stored before opening, so the connection screen can get the chosen row from
        // AuskunftManager.
        AuskunftManager.setSelectedIndex(position);
        openConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = super.onOptionsItemSelected(item);

        if (!res) {
            if (item.getItemId() == R.id.menu_item_AppConfig) {
                res = true;
                getHtdActivity().showScreen(R.string.title_app_cfg);
            }
        }

        return res;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.menu_VBA));

        resultList = (ListView) findView(R.id.lv_vba_result);
        Place start = AuskunftManager.getStart();
        Place ziel = AuskunftManager.getZiel();

        ((TextView) findView(R.id.tv_Start)).setText(start.getDisplayName());
        ((TextView) findView(R.id.tv_Ziel)).setText(ziel.getDisplayName());

        // No held connections starts a fetch; otherwise rows are rebuilt from the existing ones.
        if (AuskunftManager.getConnections().size() == 0)
            startSearch();
        else
            onDataAvailable("generic.AuskunftProzess");

        FormTemplate ft;
        ft = AuskunftManager.buildFavorite();
        // The star is only ever turned yellow here when the favorite exists; it is never reset.
        if (ft != null) {
            if (TicketDatabase.getInstance(getActivity()).favoritExists(ft))
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
        }
    }
}
