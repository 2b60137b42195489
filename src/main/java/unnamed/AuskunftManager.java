/*
 * Keeps one journey-enquiry session in static fields and moves it between request XML, response
 * XML and saved favorites. The build methods turn the chosen start and destination places, time,
 * arrival flag and stored preferences into XML fragments; buildQueryWithExtra records the search
 * direction and request type, and the parse methods later read them back to decide which result
 * list a response fills and how new places are seeded. Parsed places, connections, departures and
 * routes are held in Vectors that the getters return directly, and buildResultFragment hands the
 * chosen connection to the shared connection state. reset() returns everything to its starting
 * values. Many steps index [0] of the tariff store's VBA or HSM config arrays, so those arrays
 * must not be empty.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no instance state: every field is static, so all callers in the process share one session.
 */
public class AuskunftManager {

    /**
     * Log tag used by reset() and selectSingleConnection().
     */
    private static final String TAG = "AuskunftResponseHandler";

    /**
     * Candidate places for the start from the last place search. setStart() replaces it with a
     * one-element list holding the chosen place, and parseAbfahrtsmonitor() fills it with the
     * stops found in a departure response.
     */
    private static Vector startResults = new Vector();

    /**
     * Candidate places for the destination; filled by the parsers only when direction is 2, and
     * replaced by setZiel() with the chosen place.
     */
    private static Vector zielResults = new Vector();

    /**
     * Replaced by setStart(), filled in place by the restore methods and exchanged by
     * swapStartZiel(); the query builders dereference it without a null check.
     */
    private static Place startPoint = new Place();

    private static Place zielPoint = new Place();

    /**
     * True when the start has a non-empty point name, as setStart() decides; the restore methods
     * set it to true without checking.
     */
    private static boolean hasStart = false;

    private static boolean hasZiel = false;

    /**
     * When true, dateTime is an arrival time. It is sent as isArrival and picks the ankunft or
     * abfahrt tag in favorites.
     */
    private static boolean arrival = false;

    /**
     * The restore methods change this Calendar in place with setTimeInMillis, so a Calendar handed
     * in through setDateTime() is changed along with it.
     */
    private static Calendar dateTime = Calendar.getInstance();

    /**
     * DepartureEntry objects from the last parseAbfahrtsmonitor() call.
     */
    private static Vector abfahrten = new Vector();

    /**
     * Cleared by every parse method and handed out once by takePendingText().
     */
    private static String pendingText = "";

    /**
     * Sent as orgPv in every query; 0 makes setStart() and setZiel() fall back to getPvId().
     */
    private static int pvNumber = 0;

    /**
     * Sent as orgId. It is loaded from the ACTIVE_KVP preference (-1 when absent) and overwritten
     * by any kvpid element in a response.
     */
    private static int kvpId = 0;

    private static Vector connections = new Vector();

    private static Vector routes = new Vector();

    /**
     * Index of the chosen connection; -1 means none was chosen, and buildResultFragment() then
     * uses 0. Both restore methods set it to 0.
     */
    private static int selectedIndex = -1;

    /**
     * When true, parseResponse() hands the response to parseStartResponse(), and buildVbaQuery()
     * passes it as dbType, which selects the combined ortHstVon/ortHstNach element layout.
     */
    private static boolean fromCache = false;

    // liefert die Kodierung des letzten Request
    private static int requestType = 0;

    /**
     * The fragments below are kept across calls so that getProvider() returns the same instance
     * for each source code until reset() replaces them.
     */
    private static VbaStartFragment routeSource = new VbaStartFragment();

    private static VbaZielFragment zielSource = new VbaZielFragment();

    private static VbaParamsFragment departureSource = new VbaParamsFragment();

    /**
     * Created lazily by ensurePvSource(), because it needs the first entry of
     * TariffStore.getVbaConfigs(). reset() sets it back to null so that it is rebuilt from the current
     * store.
     */
    private static ConnectionFragment pvSource = null;

    private static VbaResultFragment connectionSource = new VbaResultFragment();

    private static HsmInputFragment hsmInputSource = new HsmInputFragment();

    private static HsmParamsFragment hsmParamsSource = new HsmParamsFragment();

    private static StopMonitorResultFragment stopMonitorResultSource = new StopMonitorResultFragment();

    /**
     * Set by each buildQueryWithExtra() call. Values 1 and 2 mean a single-place search, and the
     * response parsers put the start results into the start list for 1 and into the destination
     * list for 2. Value 3 means a full start-to-destination query.
     */
    private static int direction = 1;

    /**
     * Applies to one query only: buildQueryWithExtra() sets it back to true after every direction
     * 1 or 2 query.
     */
    private static boolean withDestination = true;

    /**
     * When true, buildResultFragment() keeps the existing connection state instead of installing a
     * new ParityBlock.
     */
    private static boolean reuseSession = false;
    
    /**
     * When true, every query built afterwards ends with a liveData element.
     */
    private static boolean liveData = false;

    /**
     * Builds the fragment only on first use. It needs a TariffStore with at least one entry in
     * getVbaConfigs(), otherwise indexing [0] throws.
     */
    private static void ensurePvSource() {
        if (pvSource == null) {
            TariffStore auth = TariffStore.getInstance(TicketNavigator.getContext());
            VbaConfig symbol = auth.getVbaConfigs()[0];
            pvSource = new ConnectionFragment(symbol);
        }
    }

    /**
     * Fallback PV id for setStart and setZiel, taken from the first entry of getVbaConfigs(). It is
     * used when neither the place nor pvNumber has one.
     */
    private static int getPvId() {
        TariffStore auth = TariffStore.getInstance(TicketNavigator.getContext());
        VbaConfig symbol = auth.getVbaConfigs()[0];
        int pvId = symbol.getPvId();
        return pvId;
    }

    /**
     * Reads route preferences and returns one optionen element. With every preference at its
     * default, the trace is: 5 transfers, no bike (flag 9 defaults to false),
     * schnelleVerbindungen, no transportmittel because the first nine vehicle flags are true,
     * nothing for speed 2, and no mobility flags. The result is therefore optionen holding only
     * maxAnzUmstiege 5 and praeferenzen.
     */
    public static String buildOptionsQuery(Context ctx) {
        SharedPreferences prefs = GlobalUtil.getPrefs(ctx);
        int selType = prefs.getInt("VBA_SELECTED_ROUTE_TYPE", 1);
        int maxUm = prefs.getInt("VBA_MAX_UMSTIEGE", 5);
        int geschw = prefs.getInt("VBA_GEH_GESCHWINDIGKEIT", 2);
        // Indices 0 to 9 are read, so the stored list needs at least ten entries. Index 9 controls
        // bike carriage, and indices 0 to 8 feed buildVehicleFilter().
        boolean[] selectedVehicles = GlobalUtil.getBooleanList(ctx, "VBA_SELECTED_VEHICLE_TYPE",
                "true,true,true,true,true,true,true,true,true,false");
        // Indices 0 to 4 are read below, so the list needs at least five entries.
        boolean[] mobilitEinsch = GlobalUtil.getBooleanList(ctx, "VBA_MOBILITAETSEINSCHR",
                "false,false,false,false,false");
        String b = "";
        b += GlobalUtil.buildXmlElement("maxAnzUmstiege", "" + maxUm, null, null);
        if (selectedVehicles[9]) {
            b += GlobalUtil.buildXmlElement("fahrradmitnahme", "", null, null);
        }
        // Wegart wählen
        String auswahl = "";
        // Any stored value other than 2 or 3 falls through to the default and asks for fast
        // connections.
        switch (selType) {
            case 1:
            default:
                auswahl = "schnelleVerbindungen";
                break;
            case 2:
                auswahl = "kurzeVerbindungen";
                break;
            case 3:
                auswahl = "wenigUmstiege";
                break;
        }
        // The preference is sent as an empty element nested in praeferenzen, for example
        // praeferenzen containing an empty wenigUmstiege for type 3.
        b += GlobalUtil.buildXmlElement("praeferenzen", GlobalUtil.buildXmlElement(auswahl, "", null,
                null), null, null);

        // Verkehrsmittel wählen
        b += buildVehicleFilter(selectedVehicles);

        // Mobilität / Einschränkungen
        String mobilSelected = "";
        if (mobilitEinsch[2]) {
            mobilSelected += GlobalUtil.buildXmlElement("keineTreppe", "", null, null);
        }
        if (mobilitEinsch[3]) {
            mobilSelected += GlobalUtil.buildXmlElement("keineRolltreppe", "", null, null);
        }
        if (mobilitEinsch[4]) {
            mobilSelected += GlobalUtil.buildXmlElement("niederflurfahrzeug", "", null, null);
        }

        // Speeds outside 0 to 3 add nothing, just like the default 2.
        switch (geschw) {
            case 0:
                mobilSelected += GlobalUtil.buildXmlElement("sehrLangsamGehen", "", null, null);
                break;
            case 1:
                mobilSelected += GlobalUtil.buildXmlElement("langsamGehen", "", null, null);
                break;
            case 2:
                // Default Geschwindigkeit -> nix angeben
                break;
            case 3:
                mobilSelected += GlobalUtil.buildXmlElement("schnellGehen", "", null, null);
                break;
        }

        // At most one boarding element is sent. When flags 1 and 0 are both set,
        // einstiegMitKleinerStufe wins and einstiegOhneStufe is dropped.
        if (mobilitEinsch[1]) {
            mobilSelected += GlobalUtil.buildXmlElement("einstiegMitKleinerStufe", "", null, null);
        } else if (mobilitEinsch[0]) {
            mobilSelected += GlobalUtil.buildXmlElement("einstiegOhneStufe", "", null, null);
        }
        // Wraps only when there is something to wrap, so no empty mobilitaetseinschraenkungen
        // element is sent.
        if (mobilSelected.length() != 0) {
            mobilSelected = GlobalUtil.buildXmlElement("mobilitaetseinschraenkungen", mobilSelected,
                    null, null);
        }

        // Element order inside optionen is transfers, bike, preference, vehicle filter, then
        // mobility.
        String options = GlobalUtil.buildXmlElement("optionen", b + mobilSelected, null, null);

        return options;
    }

    /**
     * Builds the parameters of a place search from req and sets requestType to 2. The place
     * elements come in one of two layouts, and both attach needFromTo with req.getLimit() to the
     * from and to elements. Then come orgPv from req.getCount() and orgId from req.getTotal(),
     * optional earlier/later date-time and first/last-trip flags, and preisstufe when the
     * connection state allows it.
     */
    public static String buildSearchParams(SelectionOption req) {
        StringBuffer params = new StringBuffer();
        requestType = 2;
        String[] elementarray;
        String[] attrarray;
        String[][] attrnamearray;
        String[][] attrvaluearray;
        String[] contentarray;
        // Combined layout: two elements. ortHstVon carries req.getName() and ortHstNach carries
        // req.getTargetName().
        if (req.usesCombinedStops()) {
            elementarray = new String[] { "ortHstVon", "ortHstNach" };
            attrarray = new String[] { "needFromTo" };
            attrnamearray = new String[][] { attrarray, attrarray };

            // attrarray is reassigned here, but attrnamearray still holds the earlier one-entry
            // array with needFromTo. The attribute names therefore stay intact, and the new array
            // holds only the limit value.
            attrarray = new String[] { "" + req.getLimit() }; // einziger
                                                              // Wert: limit
            attrvaluearray = new String[][] { attrarray, attrarray };
            contentarray = new String[] { req.getName(), req.getTargetName() };

        } else {
            elementarray = new String[] { "ortVon", "hstVon", "ortNach", "hstNach" };
            attrarray = new String[] { "needFromTo" };
            // In the four-element layout only ortVon and ortNach carry attributes; the null
            // entries give hstVon and hstNach none.
            attrnamearray = new String[][] { attrarray, null, attrarray, null };
            attrarray = new String[] { "" + req.getLimit() }; // einziger
                                                              // Wert: limit
            attrvaluearray = new String[][] { attrarray, null, attrarray, null };
            contentarray = new String[] { req.getName(), req.getTitle(), req.getTargetName(),
                    req.getFilter() };
        }
        // The element, content, name and value arrays are read by the same index, so they must
        // keep the same length and order.
        for (int i = 0; i < elementarray.length; i++) {
            params.append(GlobalUtil.buildXmlElement(elementarray[i], contentarray[i],
                    attrnamearray[i], attrvaluearray[i]));
        }

        params.append(GlobalUtil.buildXmlElement("orgPv", req.getCount() + "", null, null));
        params.append(GlobalUtil.buildXmlElement("orgId", req.getTotal() + "", null, null));
        // getEarlierDateTime() and getLaterDateTime() must not return null, because length() is
        // called on them; an empty string omits the element.
        if (req.getEarlierDateTime().length() > 0) {
            params.append(GlobalUtil.buildXmlElement("datumZeitFrueher", req.getEarlierDateTime(), null, null));
        }
        if (req.getLaterDateTime().length() > 0) {
            params.append(GlobalUtil.buildXmlElement("datumZeitSpaeter", req.getLaterDateTime(), null, null));
        }
        if (req.isFirstTrip()) {
            params.append(GlobalUtil.buildXmlElement("ersteFahrt", "", null, null));
        }
        if (req.isLastTrip()) {
            params.append(GlobalUtil.buildXmlElement("letzteFahrt", "", null, null));
        }
        // Needs a connection state to have been set, because enabled is read here without a null
        // check. Only enabled[1] decides whether req.getFlags() is sent as preisstufe.
        ParityBlock aktConnection = TicketNavigator.getConnectionState();
        if (aktConnection.enabled[1]) {
            params.append(GlobalUtil.buildXmlElement("preisstufe", "" + req.getFlags(), null,
                    null));
        }
        return params.toString();
    }

    /**
     * Builds the full start-to-destination query (direction 3) from the session's places, time and
     * arrival flag, with fromCache as dbType. nr is appended after nachTyp exactly as given, so it
     * must already be XML.
     */
    public static String buildVbaQuery(String nr) {
        String res = buildQueryWithExtra("vba", startPoint, zielPoint, arrival, dateTime,
                3, fromCache, false, nr);
        return res;
    }

    /**
     * Same as buildQueryWithExtra() with no extra text.
     */
    public static String buildQuery(String rqp, Place s, Place z, boolean ankunft,
                                    Calendar datum, int richtung, boolean dbType, boolean onlyPlace) {
        return buildQueryWithExtra(rqp, s, z, ankunft, datum, richtung, dbType, onlyPlace, "");
    }

    /**
     * Concatenates rqp, orgPv, orgId, the optional responsible-system id, the place elements for
     * richtung, then datum/zeit/isArrival unless onlyPlace, then liveData. It also sets direction
     * and requestType, and for richtung 1 or 2 it sets withDestination back to true. For a
     * richtung other than 1 to 3, no place elements and no extra are written.
     */
    public static String buildQueryWithExtra(String rqp, Place s, Place z, boolean ankunft,
                                             Calendar datum, int richtung, boolean dbType, boolean onlyPlace, String extra) {
        String q = GlobalUtil.buildXmlElement("rqp", rqp, null, null);

        // Uses the session's pvNumber and kvpId, not the PV ids of s or z.
        q = q + GlobalUtil.buildXmlElement("orgPv", pvNumber + "", null, null);
        q = q + GlobalUtil.buildXmlElement("orgId", kvpId + "", null, null);

        // optionaler Auskunftssystem-Verantwortlicher aus den Manifest-Metadaten
        try {
            Context ctx = TicketNavigator.getContext();
            String pkgName = ctx.getPackageName();
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkgName,
                    PackageManager.GET_META_DATA);
            Bundle aData = ai.metaData;

            if (aData.containsKey("AuskunftssystemVerantwortlicher")) {
                int auskunftsSystemVerantwortlicher = aData
                        .getInt("AuskunftssystemVerantwortlicher");
                q += GlobalUtil.buildXmlElement("auskunftsSystemVerantwortlicher",
                        "" + auskunftsSystemVerantwortlicher, null, null);
            }
        } catch (Exception e1) {
        }

        // Stored so that parseResponse() and parseStartResponse() know which result list a later
        // start element belongs to.
        direction = richtung;
        switch (direction) {
            case 1:
            case 2:
                // dbType selects the layout: a single ortHstVon holding the display name, or
                // separate ortVon/hstVon holding locality and point name.
                if (dbType) {
                    // erster Teil -> von
                    if (s.isLocalityType()) {
                        String o = s.getLocation().getLongitude() + "#" + s.getLocation().getLatitude()
                                + "#" + s.getLocation().getAltitude();
                        q = q + GlobalUtil.buildXmlElement("ortVon", o, null, null);
                        q = q + GlobalUtil.buildXmlElement("hstVon", "", null, null);
                    } else {
                        q = q + GlobalUtil.buildXmlElement("ortHstVon", s.getDisplayName(), null,
                                null);
                        // Wenn die externe ID bereits bekannt ist, soll sie mitgeschickt werden
                        if ((s.getExternalId() != null) && (s.getExternalId().length() > 0)) {
                            q = q + GlobalUtil.buildXmlElement("idVon", s.getExternalId(), null,
                                    null);
                        }
                    }
                } else {
                    // erster Teil -> von
                    if (s.isLocalityType()) {
                        // Only this branch tolerates a missing location and sends 0#0#0; the other
                        // locality branches require getLocation() to be non-null.
                        String o = s.getLocation() != null ? (s.getLocation()
                                .getLongitude() + "#" + s.getLocation().getLatitude()
                                + "#" + s.getLocation().getAltitude()) : "0#0#0";
                        q = q + GlobalUtil.buildXmlElement("ortVon", o, null, null);
                        q = q + GlobalUtil.buildXmlElement("hstVon", "", null, null);
                    } else {
                        q = q + GlobalUtil.buildXmlElement("ortVon", s.getLocality(), null, null);
                        q = q + GlobalUtil.buildXmlElement("hstVon", s.getPointName(), null, null);
                        if ((s.getExternalId() != null) && (s.getExternalId().length() > 0)) {
                            q = q + GlobalUtil.buildXmlElement("idVon", s.getExternalId(), null,
                                    null);
                        }
                    }
                }
                q = q + GlobalUtil.buildXmlElement("vonTyp", "" + s.getPointType(), null, null);

                // When withDestination is true, the destination elements hold the literal text
                // dummy. After setWithDestination(false) they are left out of this one query.
                if (withDestination) {
                    if (dbType) {
                        q = q + GlobalUtil.buildXmlElement("ortHstNach", "dummy", null, null);
                    } else {
                        q = q + GlobalUtil.buildXmlElement("ortNach", "dummy", null, null);
                        q = q + GlobalUtil.buildXmlElement("hstNach", "dummy", null, null);
                    }
                }
                withDestination = true;
                // A mask of -1 marks a criterion as unset, as selectPreferredConnection() writes
                // it. Any other mask is sent as GlobalUtil.log2 of the mask plus one.
                if (TicketNavigator.getConnectionState() != null) {
                    ParityBlock parity = TicketNavigator.getConnectionState();
                    if (parity.bitMasks[1] != -1L) {
                        long area = GlobalUtil.log2(parity.bitMasks[1]) + 1;
                        q = q + GlobalUtil.buildXmlElement("area", Long.toString(area), null, null);
                    }
                    if (parity.bitMasks[5] != -1L) {
                        long qual = GlobalUtil.log2(parity.bitMasks[5]) + 1;
                        q = q + GlobalUtil.buildXmlElement("qual", Long.toString(qual), null, null);
                    }
                    if (parity.bitMasks[4] != -1L) {
                        long comf = GlobalUtil.log2(parity.bitMasks[4]) + 1;
                        q = q + GlobalUtil.buildXmlElement("comf", Long.toString(comf), null, null);
                    }
                }
                break;
            // Full query: both places are written, each with its type element, and extra is
            // appended after nachTyp.
            case 3:
                // erster Teil -> von
                if (dbType) {
                    if (s.isLocalityType()) {
                        String o = s.getLocation().getLongitude() + "#" + s.getLocation().getLatitude()
                                + "#" + s.getLocation().getAltitude();
                        q = q + GlobalUtil.buildXmlElement("ortVon", o, null, null);
                        q = q + GlobalUtil.buildXmlElement("hstVon", "", null, null);
                    } else {
                        q = q + GlobalUtil.buildXmlElement("ortHstVon", s.getDisplayName(), null,
                                null);
                        if ((s.getExternalId() != null) && (s.getExternalId().length() > 0)) {
                            q = q + GlobalUtil.buildXmlElement("idVon", s.getExternalId(), null,
                                    null);
                        }
                    }
                    q = q + GlobalUtil.buildXmlElement("vonTyp", "" + s.getPointType(), null, null);

                    // In the dbType layout a coordinate destination still gets idNach when it has
                    // an external id. In the other layout idNach is added only for non-locality
                    // destinations.
                    if (z.isLocalityType()) {
                        String o = z.getLocation().getLongitude() + "#" + z.getLocation().getLatitude()
                                + "#" + z.getLocation().getAltitude();
                        q = q + GlobalUtil.buildXmlElement("ortNach", o, null, null);
                        q = q + GlobalUtil.buildXmlElement("hstNach", "", null, null);
                    } else {
                        q = q + GlobalUtil.buildXmlElement("ortHstNach", z.getDisplayName(), null,
                                null);
                    }
                    if ((z.getExternalId() != null) && (z.getExternalId().length() > 0)) {
                        q = q + GlobalUtil.buildXmlElement("idNach", z.getExternalId(), null,
                                null);
                    }
                } else {
                    if (s.isLocalityType()) {
                        String o = s.getLocation().getLongitude() + "#" + s.getLocation().getLatitude()
                                + "#" + s.getLocation().getAltitude();
                        q = q + GlobalUtil.buildXmlElement("ortVon", o, null, null);
                        q = q + GlobalUtil.buildXmlElement("hstVon", "", null, null);
                    } else {
                        q = q + GlobalUtil.buildXmlElement("ortVon", s.getLocality(), null, null);
                        q = q + GlobalUtil.buildXmlElement("hstVon", s.getPointName(), null, null);
                        if ((s.getExternalId() != null) && (s.getExternalId().length() > 0)) {
                            q = q + GlobalUtil.buildXmlElement("idVon", s.getExternalId(), null,
                                    null);
                        }
                    }
                    q = q + GlobalUtil.buildXmlElement("vonTyp", "" + s.getPointType(), null, null);

                    if (z.isLocalityType()) {
                        String o = z.getLocation().getLongitude() + "#" + z.getLocation().getLatitude()
                                + "#" + z.getLocation().getAltitude();
                        q = q + GlobalUtil.buildXmlElement("ortNach", o, null, null);
                        q = q + GlobalUtil.buildXmlElement("hstNach", "", null, null);
                    } else {
                        q = q + GlobalUtil.buildXmlElement("ortNach", z.getLocality(), null, null);
                        q = q + GlobalUtil.buildXmlElement("hstNach", z.getPointName(), null, null);
                        if ((z.getExternalId() != null) && (z.getExternalId().length() > 0)) {
                            q = q + GlobalUtil.buildXmlElement("idNach", z.getExternalId(), null,
                                    null);
                        }
                    }
                }
                q = q + GlobalUtil.buildXmlElement("nachTyp", "" + z.getPointType(), null, null);
                q += extra;
                break;
        }
        // A null datum means the current time.
        if (datum == null) {
            datum = Calendar.getInstance();
        }

        // A place-only query sets requestType 1 and sends no date, time or arrival flag. Every
        // other query sets 2 and sends ankunft as the text true or false.
        if (onlyPlace) {
            requestType = 1;
        } else {
            requestType = 2;
            q = q + GlobalUtil.buildXmlElement("datum", DateUtil.formatDatePadded(datum), null,
                    null);
            q = q + GlobalUtil.buildXmlElement("zeit", DateUtil.formatTimePadded(datum), null, null);
            q = q + GlobalUtil.buildXmlElement("isArrival", "" + ankunft, null, null);
        }

        if (liveData) {
            q += GlobalUtil.buildXmlElement("liveData", "true", null, null);
        }

        return q;
    }

    /**
     * Wraps every code as an item holding a code element; for {10, 20} the result is two item
     * elements, with code 10 and then code 20. An empty array gives an empty string.
     */
    private static String buildItemCodes(int[] codes) {
        String b = "";
        for (int i = 0; i < codes.length; i++) {
            String item = "";
            item = GlobalUtil.buildXmlElement("code", "" + codes[i], null, null);
            b += GlobalUtil.buildXmlElement("item", item, null, null);
        }
        return b;
    }

    // liefert die Codes der abgewählten Verkehrsmittel
    private static String buildVehicleFilter(boolean[] selectedVehicles) {

        // Each unchecked vehicle flag adds its fixed group of codes. For example, flag 0 false
        // adds items 1, 30 and 31, and flag 4 false adds 10 and 20. When all nine flags are true
        // the string stays empty and no transportmittel element is produced.
        String vkArt = "";
        if (!selectedVehicles[0]) {
            vkArt += buildItemCodes(new int[] { 1, 30, 31 });
        }
        if (!selectedVehicles[1]) {
            vkArt += buildItemCodes(new int[] { 2 });
        }
        if (!selectedVehicles[2]) {
            vkArt += buildItemCodes(new int[] { 3 });
        }
        if (!selectedVehicles[3]) {
            vkArt += buildItemCodes(new int[] { 4 });
        }
        if (!selectedVehicles[4]) {
            vkArt += buildItemCodes(new int[] { 10, 20 });
        }
        if (!selectedVehicles[5]) {
            vkArt += buildItemCodes(new int[] { 11 });
        }
        if (!selectedVehicles[6]) {
            vkArt += buildItemCodes(new int[] { 19, 29 });
        }
        if (!selectedVehicles[7]) {
            vkArt += buildItemCodes(new int[] { 32 });
        }
        if (!selectedVehicles[8]) {
            vkArt += buildItemCodes(new int[] { 33 });
        }

        // Wraps the items only when at least one flag was unchecked.
        if (StringUtils.isNotEmpty(vkArt)) {
            vkArt = GlobalUtil.buildXmlElement("transportmittel", vkArt, null, null);
        }

        return vkArt;
    }

    /**
     * Keeps only "itemMitOrt" children, matched without regard to case. Each one is parsed into a
     * fresh Place seeded with the first HSM config PV id and the current requestType, and then
     * copied into the result.
     */
    private static Vector parseOrtItems(NodeList children) {
        Vector v = new Vector();
        for (int i = 0; i < children.getLength(); i++) {
            // A Place is built for every child, including children that are not itemMitOrt, so
            // getHsmConfigs() must have at least one entry even when nothing matches.
            Place ort = new Place(TariffStore.getInstance(TicketNavigator.getContext())
                    .getHsmConfigs()[0].getPvId(), "", "", -1L, 0, "", "", requestType);
            Node valNode = children.item(i);
            if (valNode.getNodeName().equalsIgnoreCase("itemMitOrt")) {
                ort.parseFromSearchResult(valNode);
                v.add(new Place(ort));
            }
        }
        return v;
    }

    /**
     * Returns the whole session to its initial state and reloads the active KVP. The PV number is
     * then taken from the first vbaConfigs entry when bit 1 of getStructureCount() is set, otherwise
     * from the first hsmConfigs entry when bit 4 is set. When neither bit is set, pvNumber keeps
     * its old value.
     */
    public static void reset() {
        startResults = new Vector();
        zielResults = new Vector();
        startPoint = new Place();
        zielPoint = new Place();
        hasStart = false;
        hasZiel = false;
        arrival = false;
        dateTime = Calendar.getInstance();
        abfahrten = new Vector();
        pendingText = "";
        selectedIndex = -1;
        // kvpId is reloaded from preferences here; parsed kvpid values from earlier responses are
        // dropped.
        loadActiveKvp();

        TariffStore auth = TariffStore.getInstance(TicketNavigator.getContext());
        // Bit tests on getStructureCount(): 5 has bit 1 set and uses the VBA config, 4 uses the
        // HSM config, and 2 changes nothing. An exception, such as an empty config array, is only
        // logged and leaves pvNumber as it was.
        try {
            // pvNumber ermitteln
            if ((auth.getStructureCount() & 1) == 1) {
                VbaConfig o = auth.getVbaConfigs()[0];
                setPvNumber(o.getPvId());
            } else if ((auth.getStructureCount() & 4) == 4) {
                HsmConfig o = auth.getHsmConfigs()[0];
                setPvNumber(o.getPvId());
            }
        } catch (Exception e) {
            Log.e(TAG, "Konnte PV nicht ermitteln");
        }
        connections = new Vector();
        routes = new Vector();
        fromCache = false;
        routeSource = new VbaStartFragment();
        zielSource = new VbaZielFragment();
        departureSource = new VbaParamsFragment();
        // Left null so that the next getProvider(15) builds it again from the current tariff
        // store.
        pvSource = null;
        connectionSource = new VbaResultFragment();
        hsmInputSource = new HsmInputFragment();
        hsmParamsSource = new HsmParamsFragment();
        stopMonitorResultSource = new StopMonitorResultFragment();
        direction = 1;
        withDestination = true;
        reuseSession = false;
        liveData = false;
    }

    public static void setPvNumber(int pvNumber) {
        AuskunftManager.pvNumber = pvNumber;
    }

    /**
     * Loads a favorite written by buildFavorite(). From params it reads start, ziel and one
     * abfahrt or ankunft time in milliseconds, and from verbindungen it builds one Connection per
     * verbindung child. Node names must match exactly. Afterwards kvpId comes from preferences,
     * pvNumber from the start (or the destination when the start's PV id is 0), and fromCache from
     * the first VBA config.
     */
    public static void restoreFavoriteFull(FormTemplate f) {
        startResults = new Vector();
        zielResults = new Vector();
        startPoint = new Place();
        zielPoint = new Place();
        // Both flags are set to true without checking whether the favorite actually holds a start
        // and a destination.
        hasStart = true;
        hasZiel = true;
        connections = new Vector();
        Node root = BaseRequest.parseDocument(f.getXmlData());
        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
            Node childNode = root.getChildNodes().item(i);
            if (childNode.getNodeName().compareTo("params") == 0) {
                for (int j = 0; j < childNode.getChildNodes().getLength(); j++) {
                    Node valNode = childNode.getChildNodes().item(j);
                    if (valNode.getNodeName().compareTo("start") == 0) {
                        startPoint.parseFromXml(valNode);
                    } else if (valNode.getNodeName().compareTo("ziel") == 0) {
                        zielPoint.parseFromXml(valNode);
                    } else if (valNode.getNodeName().compareTo("abfahrt") == 0) {
                        // The element text must parse as a long, or a NumberFormatException
                        // escapes. When both abfahrt and ankunft are present, the later one
                        // decides the time and the arrival flag.
                        dateTime.setTimeInMillis(Long.parseLong(valNode.getChildNodes().item(0)
                                .getNodeValue()));
                        arrival = false;
                    } else if (valNode.getNodeName().compareTo("ankunft") == 0) {
                        dateTime.setTimeInMillis(Long.parseLong(valNode.getChildNodes().item(0)
                                .getNodeValue()));
                        arrival = true;
                    }
                }
            } else if (childNode.getNodeName().compareTo("verbindungen") == 0) {
                for (int j = 0; j < childNode.getChildNodes().getLength(); j++) {
                    Node valNode = childNode.getChildNodes().item(j);
                    if (valNode.getNodeName().compareTo("verbindung") == 0) {
                        Connection c = new Connection();
                        c.parseXml(valNode);
                        connections.add(c);
                    }
                }
            }
        }
        abfahrten = new Vector();
        pendingText = "";
        SharedPreferences prefs = TicketNavigator.getContext().getSharedPreferences(
                GlobalUtil.prefsName, Context.MODE_PRIVATE);
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
        pvNumber = (startPoint.getPvId() != 0) ? startPoint.getPvId() : zielPoint.getPvId();
        TariffStore auth = TariffStore.getInstance(TicketNavigator.getContext());
        fromCache = auth.getVbaConfigs()[0].isUseCache();
        // Selects the first stored connection for buildResultFragment().
        selectedIndex = 0;
    }

    /**
     * Makes s the start, and the PV id falls back in this order: the place's own, then pvNumber,
     * then getPvId(). Example: a place with PV id 0 while pvNumber is 0 gets the first VBA
     * config's PV id. getPointName() must be non-null. An empty name leaves hasStart false and
     * startResults untouched, while a non-empty, non-locality place is saved first.
     */
    public static void setStart(Place s) {
        startPoint = s;
        hasStart = startPoint.getPointName().length() != 0;
        if (startPoint.getPvId() == 0) {
            startPoint.setPvId((pvNumber == 0) ? getPvId() : pvNumber);
        }
        if (hasStart) {
            if (!startPoint.isLocalityType()) {
                startPoint.save();
            }
            startResults = new Vector();
            startResults.add(startPoint);
        }
    }

    /**
     * Adds the product of every connection to the state. Then each of masks 1, 2, 4 and 5 that is
     * still 0 becomes -1, which buildQueryWithExtra() treats as unset. The next-parameter order is
     * written through TicketNavigator.getConnectionState(), which is the same object that
     * buildResultFragment() just installed or reused.
     */
    private static void selectPreferredConnection(ParityBlock aktConnection, int index, Vector v) {
        for (int i = 0; i < v.size(); i++) {
            Connection conn = (Connection) v.elementAt(i);
            aktConnection.addProduct(conn.getProduct());
        }
        if (aktConnection.bitMasks[1] == 0L) {
            aktConnection.bitMasks[1] = -1L;
        }
        if (aktConnection.bitMasks[2] == 0L) {
            aktConnection.bitMasks[2] = -1L;
        }
        if (aktConnection.bitMasks[4] == 0L) {
            aktConnection.bitMasks[4] = -1L;
        }
        if (aktConnection.bitMasks[5] == 0L) {
            aktConnection.bitMasks[5] = -1L;
        }
        int[] ntype = { 2, 1, 7, 8, 9, 11, 3, 4, 5, 6 };
        TicketNavigator.getConnectionState().setNextParams(ntype);
    }

    /**
     * Shows the fragment built by buildResultFragment(), so it has the same preconditions on the
     * connection list.
     */
    public static void showResult(HTDActivity c, boolean modServiceAll) {
        c.showFragment((Fragment) buildResultFragment(modServiceAll));
    }

    /**
     * Keeps the caller's Calendar itself, so later restore calls change that object too.
     */
    public static void setDateTime(Calendar datum) {
        dateTime = datum;
    }

    public static void setRoutes(Vector routeList) {
        routes = routeList;
    }

    /**
     * Works on the session's fromCache flag. When it is false, the response's kvpid, start and
     * verbindungen children are read; start candidates go through parseStartItems() into the list
     * chosen by direction, and a single candidate is applied at once via setStart() or setZiel().
     * When it is true, the whole response is handled by parseStartResponse() instead.
     */
    public static void parseResponse(Node response) {
        if (!fromCache) {
            pendingText = "";
            NodeList children = response.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeName().compareTo("kvpid") == 0) {
                    // kvpid must hold an integer text, or a NumberFormatException escapes.
                    kvpId = Integer.parseInt(children.item(i).getFirstChild().getNodeValue());
                } else if (children.item(i).getNodeName().compareTo("start") == 0) {
                    // With direction 3 a start element is ignored here, because neither branch
                    // matches.
                    if (direction == 1) {
                        startResults = parseStartItems(children.item(i));
                        if (startResults.size() == 1) {
                            setStart((Place) startResults.elementAt(0));
                        }
                    }
                    if (direction == 2) {
                        zielResults = parseStartItems(children.item(i));
                        if (zielResults.size() == 1) {
                            setZiel((Place) zielResults.elementAt(0));
                        }
                    }
                } else if (children.item(i).getNodeName().compareTo("verbindungen") == 0) {
                    parseConnections(children.item(i));
                }
            }
            connections.size();
        } else {
            parseStartResponse(response);
        }
    }

    public static void setArrival(boolean arrival) {
        AuskunftManager.arrival = arrival;
    }

    /**
     * Leaves kvpId at -1 when no active KVP has been stored.
     */
    public static void loadActiveKvp() {
        SharedPreferences prefs = TicketNavigator.getContext().getSharedPreferences(
                GlobalUtil.prefsName, Context.MODE_PRIVATE);
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
    }

    public static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Like restoreFavoriteFull, but for favorites built by buildFavoriteShort(): only start and
     * time are read. The PV number comes from the start alone, and the cache flag from the first
     * hsmConfigs entry instead of the first vbaConfigs entry.
     */
    public static void restoreFavorite(FormTemplate f) {
        startResults = new Vector();
        zielResults = new Vector();
        startPoint = new Place();
        zielPoint = new Place();
        hasStart = true;
        hasZiel = true;
        connections = new Vector();
        abfahrten = new Vector();
        pendingText = "";
        Node root = BaseRequest.parseDocument(f.getXmlData());
        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
            Node childNode = root.getChildNodes().item(i);
            if (childNode.getNodeName().compareTo("params") == 0) {
                for (int j = 0; j < childNode.getChildNodes().getLength(); j++) {
                    Node valNode = childNode.getChildNodes().item(j);
                    if (valNode.getNodeName().compareTo("start") == 0) {
                        startPoint.parseFromXml(valNode);
                    } else if (valNode.getNodeName().compareTo("abfahrt") == 0) {
                        dateTime.setTimeInMillis(Long.parseLong(valNode.getChildNodes().item(0)
                                .getNodeValue()));
                        arrival = false;
                    } else if (valNode.getNodeName().compareTo("ankunft") == 0) {
                        dateTime.setTimeInMillis(Long.parseLong(valNode.getChildNodes().item(0)
                                .getNodeValue()));
                        arrival = true;
                    }
                }
            }
        }
        SharedPreferences prefs = TicketNavigator.getContext().getSharedPreferences(
                GlobalUtil.prefsName, Context.MODE_PRIVATE);
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
        pvNumber = startPoint.getPvId();
        TariffStore auth = TariffStore.getInstance(TicketNavigator.getContext());
        fromCache = auth.getHsmConfigs()[0].isUseCache();
        selectedIndex = 0;
    }

    /**
     * Mirrors setStart() for the destination: the same PV id fallback, saving of non-locality
     * places and a one-element zielResults when the name is non-empty.
     */
    public static void setZiel(Place z) {
        zielPoint = z;
        hasZiel = zielPoint.getPointName().length() != 0;
        if (zielPoint.getPvId() == 0) {
            zielPoint.setPvId((pvNumber == 0) ? getPvId() : pvNumber);
        }
        if (hasZiel) {
            if (!zielPoint.isLocalityType()) {
                zielPoint.save();
            }
            zielResults = new Vector();
            zielResults.add(zielPoint);
        }
    }

    /**
     * Applies the product of the connection at index. v must hold more than index entries, because
     * Vector.get throws otherwise. When exactly one tariff area matches, it is selected. Zero
     * matches and several matches both take the else branch, which picks a next-parameter order by
     * tariffMode and, for mode 0, first clears values 7 and 8.
     */
    private static void selectSingleConnection(ParityBlock aktConnection, int index, Vector v) {
        Connection conn = (Connection) v.get(index);
        aktConnection.applyProduct(conn.getProduct(), "", "", 1);
        List list = aktConnection.getMatchingAreas();
        if (list.size() == 1) {
            // direkt auswählen
            Product result = (Product) list.get(0);
            aktConnection.selectArea(result.getArea());
            Log.e(TAG, "genau 1 Treffer -> wurde gewählt");
        } else {
            // Tarifbereich muss neu gewählt werden
            Log.e(TAG, "kein Treffer -> Standard");
            int[] ntype2;
            if (aktConnection.tariffMode == 0) {
                aktConnection.values[7] = "";
                aktConnection.values[8] = "";
                ntype2 = new int[] { 1, 7, 8, 9, 2, 11, 3, 4, 5, 6 };
            } else {
                ntype2 = new int[] { 1, 7, 8, 2, 11, 3, 4, 5, 6 };
            }
            aktConnection.setNextParams(ntype2);
        }
    }

    public static void setPendingText(String text) {
        pendingText = text;
    }

    /**
     * Like parseResponse() without the cache check, but candidate places come from
     * parseOrtItemsFallback(), which reads itemMitOrt entries first and ort/item entries only when
     * there are none. The kvpid and verbindungen handling is the same.
     */
    public static void parseStartResponse(Node response) {
        pendingText = "";
        NodeList children = response.getChildNodes();
        Place startEz = new Place();
        Place zielEz = new Place();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("kvpid") == 0) {
                kvpId = Integer.parseInt(children.item(i).getFirstChild().getNodeValue());
            } else if (children.item(i).getNodeName().compareTo("start") == 0) {
                // The else-if gives the same result as the two separate ifs in parseResponse(),
                // since direction holds a single value.
                if (direction == 1) {
                    startResults = parseOrtItemsFallback(children.item(i));
                    if (startResults.size() == 1) {
                        setStart((Place) startResults.elementAt(0));
                    }
                } else if (direction == 2) {
                    zielResults = parseOrtItemsFallback(children.item(i));
                    if (zielResults.size() == 1) {
                        setZiel((Place) zielResults.elementAt(0));
                    }
                }
            } else if (children.item(i).getNodeName().compareTo("ortHstVon") == 0) {
                startEz.setPointName(children.item(i).getFirstChild().getNodeValue());
                startEz.setPointType(4);
            } else if (children.item(i).getNodeName().compareTo("ortPoiVon") == 0) {
                startEz.setPointName(children.item(i).getFirstChild().getNodeValue());
                startEz.setPointType(2);
            } else if (children.item(i).getNodeName().compareTo("ortAdresseVon") == 0) {
                startEz.setPointName(children.item(i).getFirstChild().getNodeValue());
                startEz.setPointType(1);
            } else if (children.item(i).getNodeName().compareTo("ortHstNach") == 0) {
                zielEz.setPointName(children.item(i).getFirstChild().getNodeValue());
                zielEz.setPointType(4);
            } else if (children.item(i).getNodeName().compareTo("ortPoiNach") == 0) {
                zielEz.setPointName(children.item(i).getFirstChild().getNodeValue());
                zielEz.setPointType(2);
            } else if (children.item(i).getNodeName().compareTo("ortAdresseNach") == 0) {
                zielEz.setPointName(children.item(i).getFirstChild().getNodeValue());
                zielEz.setPointType(1);
            } else if (children.item(i).getNodeName().compareTo("verbindungen") == 0) {
                parseConnections(children.item(i));
            }
        }
        connections.size();
    }

    public static void setFromCache(boolean cached) {
        fromCache = cached;
    }

    public static int getActiveKvp() {
        return kvpId;
    }

    /**
     * Maps a source code to its fragment: 10, 11, 12, 14, 20, 21 and 22 return the instances held
     * in fields. 15 builds the PV fragment on first use, which needs a VBA config. Any other code
     * returns null.
     */
    public static BaseFragment getProvider(final int source) {
        BaseFragment prov = null;
        switch (source) {
            case 10:
                prov = departureSource;
                break;
            case 11:
                prov = routeSource;
                break;
            case 12:
                prov = zielSource;
                break;
            case 14:
                prov = connectionSource;
                break;
            case 15:
                ensurePvSource();
                prov = pvSource;
                break;
            case 20:
                prov = hsmParamsSource;
                break;
            case 21:
                prov = hsmInputSource;
                break;
            case 22:
                prov = stopMonitorResultSource;
                break;
        }
        return prov;
    }

    /**
     * Replaces the list and makes one Connection from every child node, including whitespace text
     * nodes if the parser keeps them.
     */
    public static void parseConnections(Node conns) {
        // A new Vector is assigned, so a list obtained earlier from getConnections() keeps the old
        // connections.
        connections = new Vector();
        for (int i = 0; i < conns.getChildNodes().getLength(); i++) {
            Connection c = new Connection(conns.getChildNodes().item(i));
            connections.add(c);
        }
    }

    public static void setWithDestination(boolean nn) {
        withDestination = nn;
    }

    public static Vector getStartItems() {
        return startResults;
    }

    /**
     * Installs a new ParityBlock as the connection state unless reuseSession is set. It then picks
     * the connection index, treating -1 as 0, and fills the state from all connections or from the
     * single selected one. The returned fragment gets the state's next-parameter order and current
     * ticket in its arguments.
     */
    public static BaseFragment buildResultFragment(boolean modServiceAll) {
        Bundle nextParams;
        ParityBlock aktConnection;
        if (reuseSession) {
            aktConnection = TicketNavigator.getConnectionState();
        } else {
            aktConnection = new ParityBlock();
            TicketNavigator.setConnectionState(aktConnection);
        }

        int index;
        if (selectedIndex == -1) {
            index = 0;
        } else {
            index = selectedIndex;
        }
        Vector v = getConnections();
        // Several connections with modServiceAll go through selectPreferredConnection(), which
        // ignores index. One connection, or modServiceAll false, goes through the single path, and
        // an empty list then throws there.
        if ((v.size() > 1) && modServiceAll) {
            selectPreferredConnection(aktConnection, index, v);
        } else {
            selectSingleConnection(aktConnection, index, v);
        }
        Bundle ext = new Bundle();
        // Reads the state back through TicketNavigator, which at this point is the aktConnection
        // chosen above.
        ext.putIntArray("nextParams", TicketNavigator.getConnectionState().getNextParams());
        ext.putString("currTicket", TicketNavigator.getConnectionState()
                .getCurrentTicket());

        return Navigator.create(ext, null);
    }

    public static void setRequestType(final int reqType) {
        requestType = reqType;
    }

    /**
     * Clears the departures and start candidates, then walks each abfahrtsmonitor child: every
     * abfahrt becomes a DepartureEntry, and a start child is parsed into startResults. When a
     * response holds several start children, the last one decides the list.
     */
    public static void parseAbfahrtsmonitor(Node response) {
        pendingText = "";
        NodeList children = response.getChildNodes();
        abfahrten = new Vector();
        startResults = new Vector();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("abfahrtsmonitor") == 0) {
                for (int j = 0; j < children.item(i).getChildNodes().getLength(); j++) {
                    Node valNode = children.item(i).getChildNodes().item(j);
                    if (valNode.getNodeName().compareTo("abfahrt") == 0) {

                        DepartureEntry e = new DepartureEntry(valNode);
                        abfahrten.add(e);

                    } else if (valNode.getNodeName().compareTo("start") == 0) {

                        startResults = parseOrtItemsFallback(valNode);
                        if (startResults.isEmpty()) {
                            for (int k = 0; k < valNode.getChildNodes().getLength(); k++) {
                                Node ortNode = valNode.getChildNodes().item(k);
                                if (ortNode.getNodeName().compareTo("ort") == 0) {
                                    Place ort = new Place();
                                    for (int l = 0; l < ortNode.getChildNodes().getLength(); l++) {
                                        Node ortTextNode = ortNode.getChildNodes().item(l);
                                        if (ortTextNode.getNodeName().compareTo("ortText") == 0) {
                                            // The ortText element must have a text child, because
                                            // item(0) is dereferenced.
                                            ort.setLocality(ortTextNode.getChildNodes().item(0)
                                                    .getNodeValue());
                                            ort.setPointType(5);
                                        } else if (ortTextNode.getNodeName().compareTo("item") == 0) {
                                            ort.parseFromSearchResult(ortTextNode);
                                            startResults.add(new Place(ort));
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    public static Vector getZielItems() {
        return zielResults;
    }

    /**
     * Each routen child replaces the route list in turn, so when there are several, the last one
     * wins.
     */
    public static void parseRouten(Node routenNode) {
        pendingText = "";
        NodeList children = routenNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().compareTo("routen") == 0) {
                parseRouteList(children.item(i));
            }
        }
    }

    public static void setReuseSession(final boolean b) {
        reuseSession = b;
    }

    public static Place getStart() {
        return startPoint;
    }

    /**
     * One RouteInfo is made from every child node, including whitespace text nodes if the parser
     * keeps them.
     */
    public static void parseRouteList(Node routen) {
        routes = new Vector();
        for (int i = 0; i < routen.getChildNodes().getLength(); i++) {
            RouteInfo r = new RouteInfo(routen.getChildNodes().item(i));
            routes.add(r);
        }
    }

    public static void setLiveData(final boolean b) {
        liveData = b;
    }

    public static Place getZiel() {
        return zielPoint;
    }

    /**
     * Turns each child of the start element into places. For each child, a fresh Place is seeded
     * with the first HSM PV id and requestType, ortText sets its locality and type 5, and nr sets
     * its number. Each item is parsed into that Place and a copy is added. A child with no
     * children, such as a whitespace text node, still yields one empty Place.
     */
    private static Vector parseStartItems(Node startEl) {
        Vector ret = new Vector();
        NodeList children = startEl.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Place ort = new Place(TariffStore.getInstance(TicketNavigator.getContext())
                    .getHsmConfigs()[0].getPvId(), "", "", -1L, 0, "", "", requestType);
            boolean ortMitItemsDrin = false;
            for (int j = 0; j < children.item(i).getChildNodes().getLength(); j++) {
                Node valNode = children.item(i).getChildNodes().item(j);
                if (valNode.getNodeName().compareTo("ortText") == 0) {
                    ort.setLocality(valNode.getChildNodes().item(0).getNodeValue());
                    ort.setPointType(5);
                    // Resetting the flag on every non-item child means that only the last child
                    // decides. The children ortText, item, nr give the item copy and then the same
                    // Place again with the number set, while ortText, item gives only the item
                    // copy.
                    ortMitItemsDrin = false;
                } else if (valNode.getNodeName().compareTo("nr") == 0) {
                    String nr = "";
                    if (valNode.getChildNodes().getLength() != 0) {
                        // nr must wrap a child element that holds the text; an nr with only a text
                        // child has no grandchild, and getNodeValue() is then called on null.
                        nr = valNode.getChildNodes().item(0).getFirstChild().getNodeValue();
                    }
                    ort.setNumber(nr);
                    ortMitItemsDrin = false;
                } else if (valNode.getNodeName().compareTo("item") == 0) {
                    ort.parseFromSearchResult(valNode);
                    ret.add(new Place(ort));
                    ortMitItemsDrin = true;
                } else {
                    ortMitItemsDrin = false;
                }
            }
            // den Originalort aufnehmen, wenn das letzte Kindelement kein "item" war
            if (!ortMitItemsDrin) {
                ret.add(new Place(ort));
            }
        }
        return ret;
    }

    /**
     * Returns the itemMitOrt places when there are any. Otherwise it scans ort children: ortText
     * sets the locality on a Place shared by that ort, and every item is parsed into it and added
     * as a copy. Unlike parseStartItems(), an ort without items adds nothing.
     */
    private static Vector parseOrtItemsFallback(Node child) {
        Vector v = new Vector();
        NodeList children = child.getChildNodes();
        v = parseOrtItems(children);
        if (v.isEmpty()) {
            for (int i = 0; i < children.getLength(); i++) {
                Place ort = new Place(TariffStore.getInstance(TicketNavigator.getContext())
                        .getHsmConfigs()[0].getPvId(), "", "", -1L, 0, "", "", requestType);
                Node ortNode = children.item(i);
                if (ortNode.getNodeName().compareTo("ort") == 0) {
                    for (int j = 0; j < ortNode.getChildNodes().getLength(); j++) {
                        Node valNode = ortNode.getChildNodes().item(j);
                        if (valNode.getNodeName().compareTo("ortText") == 0) {
                            ort.setLocality(valNode.getChildNodes().item(0).getNodeValue());
                        } else if (valNode.getNodeName().compareTo("item") == 0) {
                            ort.parseFromSearchResult(valNode);
                            v.add(new Place(ort));
                        }
                    }
                }
            }
        }
        return v;
    }

    public static boolean isStartSet() {
        return hasStart;
    }

    public static boolean isZielSet() {
        return hasZiel;
    }

    public static boolean isArrival() {
        return arrival;
    }

    public static Calendar getDateTime() {
        return dateTime;
    }

    public static Vector getAbfahrten() {
        return abfahrten;
    }

    /**
     * Hands the text out once: a second call returns an empty string until something sets it
     * again.
     */
    public static String takePendingText() {
        String p = pendingText;
        pendingText = "";
        return p;
    }

    /**
     * Returns the live list, so changes made by callers change the session; after
     * parseConnections() or clearConnections() the old reference no longer matches.
     */
    public static Vector getConnections() {
        return connections;
    }

    public static Vector getRoutes() {
        return routes;
    }

    /**
     * Returns -1 when no connection has been chosen, not the 0 that buildResultFragment() falls
     * back to.
     */
    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static int getPvNumber() {
        return pvNumber;
    }

    /**
     * Writes the session as a favorite that restoreFavoriteFull() can read back. The title joins
     * the start and destination display names with '#', and the label reads Ankunft or Abfahrt
     * followed by the formatted date and time. The XML holds start, ziel, the time in milliseconds
     * under ankunft or abfahrt, and every connection's toXml(true).
     */
    public static FormTemplate buildFavorite() {
        String titel = startPoint.getDisplayName() + "#" + zielPoint.getDisplayName();
        String tag = DateUtil.formatDate(dateTime) + " " + DateUtil.formatTime(dateTime);
        String typ;
        if (arrival) {
            typ = TicketNavigator.getContext().getString(R.string.title_Ankunft) + ": " + tag;
        } else {
            typ = TicketNavigator.getContext().getString(R.string.title_Abfahrt) + ": " + tag;
        }

        // Only 0 triggers the reload from preferences; -1 left behind by an earlier load is kept.
        if (kvpId == 0) {
            SharedPreferences prefs = TicketNavigator.getContext().getSharedPreferences(
                    GlobalUtil.prefsName, Context.MODE_PRIVATE);
            kvpId = prefs.getInt("ACTIVE_KVP", -1);
        }

        // Uses 2 as the second argument, the same value sendRouteRequest() passes to SavedRoute;
        // buildFavoriteShort() uses 4.
        FormTemplate f = new FormTemplate(kvpId, 2, titel, typ, TariffStore
                .getInstance(TicketNavigator.getContext()).getVersion());
        String xml = "<favorit><params><start>" + startPoint.toParamString(true) + "</start>\n";
        xml += "<ziel>" + zielPoint.toParamString(true) + "</ziel>" + "\n";
        String sArrival;
        if (arrival) {
            sArrival = "ankunft";
        } else {
            sArrival = "abfahrt";
        }
        // The time is stored as epoch milliseconds, which the restore methods parse back with
        // Long.parseLong.
        xml += "<" + sArrival + ">" + dateTime.getTimeInMillis() + "</" + sArrival + ">";
        xml += "</params><verbindungen>";
        for (int i = 0; i < connections.size(); i++) {
            Connection conn = (Connection) connections.elementAt(i);
            xml += conn.toXml(true);
        }
        xml += "</verbindungen></favorit>";
        f.setXmlData(xml);
        return f;
    }

    /**
     * Short favorite for a start-only enquiry: the title is just the start's display name, and the
     * XML holds start and time only, matching what restoreFavorite() reads.
     */
    public static FormTemplate buildFavoriteShort() {
        String titel = startPoint.getDisplayName();
        String tag = DateUtil.formatDate(dateTime) + " " + DateUtil.formatTime(dateTime);
        String typ;
        if (arrival) {
            typ = TicketNavigator.getContext().getString(R.string.title_Ankunft) + ": " + tag;
        } else {
            typ = TicketNavigator.getContext().getString(R.string.title_Abfahrt) + ": " + tag;
        }

        if (kvpId == 0) {
            SharedPreferences prefs = TicketNavigator.getContext().getSharedPreferences(
                    GlobalUtil.prefsName, Context.MODE_PRIVATE);
            kvpId = prefs.getInt("ACTIVE_KVP", -1);
        }

        FormTemplate f = new FormTemplate(kvpId, 4, titel, typ, TariffStore
                .getInstance(TicketNavigator.getContext()).getVersion());
        String xml = "<favorit><params><start>" + startPoint.toParamString(true) + "</start>\n";
        String sArrival;
        if (arrival) {
            sArrival = "ankunft";
        } else {
            sArrival = "abfahrt";
        }
        xml += "<" + sArrival + ">" + dateTime.getTimeInMillis() + "</" + sArrival + ">";
        xml += "</params></favorit>";
        f.setXmlData(xml);
        return f;
    }

    public static void clearConnections() {
        connections = new Vector();
    }

    public static void clearRoutes() {
        routes = new Vector();
    }

    // vertauscht Start und Ziel
    public static void swapStartZiel() {
        // The new start is a new Place built from the old destination, while the destination takes
        // the old start object itself. Both flags are exchanged, but startResults and zielResults
        // stay where they are.
        Place oldStart = startPoint;
        boolean oldHasStart = hasStart;
        startPoint = new Place(zielPoint);
        hasStart = hasZiel;
        zielPoint = oldStart;
        hasZiel = oldHasStart;
    }

    /**
     * Builds an aa record from copies of start and destination and stores it with kvpId and type 2
     * through TicketDatabase.storeAuskunftAnfrage(); no network request is made in this method.
     */
    public static void sendRouteRequest() {
        String xml = "<aa><start>" + startPoint.copy().toParamString(true) + "</start>\n";
        xml += "<ziel>" + zielPoint.copy().toParamString(true) + "</ziel></aa>";
        SavedRoute route = new SavedRoute(kvpId, 2, xml);
        TicketDatabase.getInstance(TicketNavigator.getContext()).storeAuskunftAnfrage(route);
    }

    /**
     * Stores start plus the arrival flag as text true or false under type 4, in the same way as
     * sendRouteRequest().
     */
    public static void sendArrivalRequest() {
        String xml = "<aa><start>" + startPoint.copy().toParamString(true) + "</start>\n";
        xml += "<ankunft>" + arrival + "</ankunft></aa>";
        SavedRoute route = new SavedRoute(kvpId, 4, xml);
        TicketDatabase.getInstance(TicketNavigator.getContext()).storeAuskunftAnfrage(route);
    }

    /**
     * 1 after a place-only query, 2 after a dated query or buildSearchParams(), and 0 until one of
     * them runs, unless setRequestType() has set another value.
     */
    public static int getRequestType() {
        return requestType;
    }

    public static boolean isLiveData() {
        return liveData;
    }
}
