/*
 * Holds one tariff structure as a process-wide singleton, decoded from a packed string through
 * BitReader. getInstance creates the instance lazily. While it is not yet initialized and the
 * ticket database reports loaded tariffs, getInstance calls loadActive, which reads the KVP id
 * stored under ACTIVE_KVP, fetches that tariff's data and feeds it to initFromString.
 * initFromString first clears the state with reset and then reads every section in one fixed
 * order. The bit widths read at the start govern every later readLong, including those in
 * initTopsellers. Most getters return the internal arrays themselves; getTopsellers returns a
 * clone.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Verwaltet die Tarif-Strukturdaten.
 */
public class TariffStore {
    /**
     * Topseller products built by initFromString; getTopsellers hands out clones of this Vector.
     */
    private Vector topsellers = new Vector();
    /**
     * Maps the category number 0..5, boxed as Integer, to a Vector of that category's TicketProp
     * entries, filled in initFromString.
     */
    private HashMap productsByType = new HashMap();
    /**
     * Topseller products built by initTopsellers and kept apart from topsellers; initTopsellers
     * clears this list before each parse.
     */
    private List topsellerEntries = new ArrayList();
    /**
     * ruleCount and offerCount come from the header of the packed data; stationCount is read near
     * its end.
     */
    private int ruleCount, offerCount, stationCount;
    private int[] categoryCounts = new int[6];        // je Produktart 0..5
    /**
     * Bit width per category 0..5. Each readLong for a value of category k uses bitWidths[k], so
     * these widths must be read before any such value.
     */
    private int[] bitWidths = new int[6];
    private String tariffName = "";
    private String version = "";
    private long[][] rules = null;  // indexiert ueber Regeln und Bitbreiten
    /**
     * One product array per category 0..5. Each inner array has categoryCounts[k] entries and
     * stays null until initFromString reaches that category.
     */
    private TicketProp[][] products = new TicketProp[6][];
    private String[] topsellerNames = null;
    private long[][] topsellerData = null;
    private int[][] topsellerUnits = null;
    private String[] topsellerTitles = null;
    private long[][] topsellerValues = null;
    private int[][] topsellerIndexes = null;
    private int[] categoryLimits = null;
    private int topsellerCount = 0;
    private int structureCount = 0;
    /**
     * Set from the result of loadActive; while it is false, every getInstance call tries loading
     * again.
     */
    private boolean initialized = false;
    private String noteText = null;
    private String primaryName = "";
    private ListItem[] groups = null;
    private VbaConfig[] vbaConfigs = null;
    private HsmConfig[] hsmConfigs = null;
    private boolean enabled = false;
    private String secondaryName = "";
    /**
     * Captured only by the first getInstance call; later calls with another Context do not replace
     * it.
     */
    private static Context appContext = null;
    private static TariffStore instance = null;
    private static final String tag = TariffStore.class.getName();

    /* Liste der bekannten Ticketcodes */
    @SuppressWarnings("unchecked")
    private static final Collection ticketCodes =
            Arrays.asList(38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51, 54, 55, 57, 58, 59, 60, 61,
                    155, 156, 6015, 6222);
    private String[] stationNames;
    private String[][] categoryCodes = null;                    // je Fahrschein 3 Codes
    private String[][] categoryAliases = null;                  // je Fahrschein 3 Aliase
    private String[] categoryNames = null;
    private int[][] categoryFlags = null;                       // je Fahrschein 3 Flags
    private String[][] subNames = null; // je Fahrschein weitere Namen

    /**
     * The load is retried on each call until it succeeds, but only once the database holds at
     * least one tariff. Until then callers get an instance with empty data.
     */
    public static TariffStore getInstance(Context appContext) {
        if (instance == null) {
            instance = new TariffStore();
            TariffStore.appContext = appContext;
        }

        if (!instance.initialized &&
                TicketDatabase.getInstance(appContext).countLoadedTarife() > 0) {
            instance.initialized = instance.loadActive(appContext);
        }
        return instance;
    }

    /**
     * Returns the fixed code list itself, not a copy. The list comes from Arrays.asList, so add or
     * remove on it throws UnsupportedOperationException.
     */
    public static Collection<Integer> getKvpIds() {
        return ticketCodes;
    }

    /**
     * The int is boxed to Integer, which matches the boxed list elements; for example 6015 gives
     * true and 45 gives false.
     */
    public static boolean isTicketCode(final int ticketCode) {
        return ticketCodes.contains(ticketCode);
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private TariffStore() {
    }

    /**
     * Lädt den Tarif der in den Shared Preferences gespeicherten aktiven KVP aus der Datenbank.
     *
     * @return true - die Daten konnten geladen werden
     * false - keine aktive KVP gespeichert, kein Tarif dazu vorhanden oder Tarifdaten fehlerhaft
     */
    private boolean loadActive(Context context) {
        // Stays false when no KVP id is stored or no tariff exists for it, so the store remains
        // uninitialized.
        boolean ret = false;
        // -1 is the fallback when GlobalUtil.setActiveKvp has never stored a KVP.
        int kvpId = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
        if (kvpId !=-1) {
            // The global active KVP is set before parsing because initFromString uses it to build
            // the preference key for the default location.
            ActiveSelection.activeKvp = kvpId;
            KvpInfo kvpInfo = TicketDatabase.getInstance(context).getTarif(kvpId);
            if (kvpInfo != null) {
                ret = instance.initFromString(kvpInfo.getXmlData());
                // The navigator receives the instance even when parsing failed.
                TicketNavigator.setTicketStore(instance);
            }
        }
        return ret;
    }

    /**
     * Setzt alle Tarifdaten zurück.
     */
    private void reset() {
        // New collections are created instead of clearing the old ones, so a Vector handed out
        // earlier by getProductsByCategory keeps its old contents.
        topsellers = new Vector();
        productsByType = new HashMap();
        categoryCounts = new int[6];
        bitWidths = new int[6];
        tariffName =
                version =
                "";
        ruleCount =
                offerCount =
                        stationCount =
                                0;
        rules =
                null;
        topsellerNames =
                null;
        topsellerData =
                null;
        topsellerUnits =
                null;
        topsellerCount =
                0;
        categoryCodes =
                null;
        categoryAliases =
                null;
        categoryNames =
                null;
        categoryFlags =
                null;
        categoryLimits =
                null;
        structureCount =
                0;
        noteText =
                null;
        groups =
                null;
        vbaConfigs =
                null;
        hsmConfigs =
                null;
        subNames =
                null;
        // products gets six null rows again; each row is filled only when initFromString parses
        // that category.
        products =
                new TicketProp[6][];
    }

    /**
     * Liefert den j-ten weiteren Namen des i-ten Fahrscheins (Produktart 0).
     */
    public String getSubName(int i, int j) {
        // Throws while subNames is still null, before a parse has read the header, or when i or j
        // is out of range.
        return subNames[i][j];
    }

    /**
     * ticketBitIndex is a single set bit, not an index: log2 turns it into the position. For
     * example, 8 gives 3 and so products[productType][3]. With more than one bit set, log2 goes to
     * the highest bit, so 12 also gives 3.
     */
    public String getProductName(final int productType, final long ticketBitIndex) {
        String ret = "";
        // Zero, negative values and categories outside 0..5 all yield an empty string.
        if (ticketBitIndex > 0) {
            switch (productType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    ret = products[productType][GlobalUtil.log2(ticketBitIndex)].getName();
                    break;
            }
        }
        return ret;
    }

    /**
     * Ist genau eine Prüfung fehlgeschlagen, wird der Wert an dieser Stelle
     * anhand der ersten passenden Prüfregel korrigiert.
     */
    public void fixCheckBit(ParityBlock block) {
        // Example: checkOk {true, false, true, true} gives errIdx 1 and errCnt 1, so repair goes
        // ahead. Two or more false entries, or none, leave the block unchanged.
        int errIdx = -1;
        int errCnt = 0;
        for (int i = 0; i <= 3; i++) {
            if (block.checkOk[i] == false) {
                errCnt++;
                errIdx = i;
            }
        }
        if (errIdx == -1 || errCnt > 1)
            return;

        // A rule matches when it agrees with the block at positions 0..2, except the failed one.
        // Rule positions 3 to 5 are never compared, so with errIdx 3 all three of 0..2 must match.
        for (int r = 0; r < ruleCount; r++) {
            boolean match = true;
            for (int k = 0; k < 3 && match; k++) {
                if (errIdx == k)
                    continue;
                if (block.bitMasks[k] != rules[r][k])
                    match = false;

            }
            if (match) {
                // The rule's value replaces the value at the failed position.
                // The first matching rule wins.
                block.bitMasks[errIdx] = rules[r][errIdx];
                return;
            }
        }
    }

    /**
     * Needs bitWidths from an earlier initFromString, since each value is read with its category's
     * width. On error the exception is logged, and entries parsed before it stay in
     * topsellerEntries.
     */
    public void initTopsellers(String data) {
        try {
            int i, k;
            StringBuffer buf = null;
            BitReader reader = new BitReader(data);
            int count = reader.readInt(2);
            topsellerValues = new long[count][6];
            topsellerIndexes = new int[count][];
            topsellerTitles = new String[count];
            // Cleared first so that repeated calls replace the entries rather than append to them.
            topsellerEntries.clear();
            for (i = 0; i < count; i++) {
                for (k = 0; k < 6; k++) {
                    topsellerValues[i][k] = reader.readLong(bitWidths[k]);
                }
                int cnt = reader.readInt(2);
                topsellerIndexes[i] = new int[cnt];
                buf = new StringBuffer();
                for (k = 0; k < cnt; k++) {
                    topsellerIndexes[i][k] = reader.readInt(2);
                    buf.append(String.valueOf(topsellerIndexes[i][k]));
                    buf.append(", ");
                }
                topsellerTitles[i] = reader.readString();
                // Each Product gets its position i as its number, along with the title, its six
                // category values and its index list.
                Product product = new Product(i, topsellerTitles[i], topsellerValues[i], topsellerIndexes[i]);
                topsellerEntries.add(product);
            }
        } catch (Exception e) {
            Log.e(tag, "Unexpected error in initTopsellerData. ", e);
        }
    }

    /**
     * Liefert eine Liste der Produktnamen laut "bitmap".
     * Fehlerfall: null.
     */
    public String[] getProductNames(long bitmap, int productType, boolean fullName) {
        // Unknown categories return null, whereas a valid category with no matching bit returns an
        // empty array.
        String[] ret = null;
        switch (productType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                StringBuffer buf = new StringBuffer();
                long value = 1L;
                int count = 0;
                // Bit i of bitmap selects entry i of the category. For bitmap 5 (binary 101),
                // entries 0 and 2 are taken, giving count 2.
                for (int i = 0; i < categoryCounts[productType]; i++) {
                    // value is a long, so it covers bits 0 to 63 of the bitmap.
                    if ((value & bitmap) == value) {
                        if (fullName) {
                            // fullName picks the description field; otherwise getName() is used.
                            buf.append(GlobalUtil.lengthPrefixed(products[productType][i].description));
                        } else {
                            buf.append(GlobalUtil.lengthPrefixed(products[productType][i].getName()));
                        }
                        count++;
                    }
                    value <<= 1;
                }
                // The selected names were joined with a two-digit length prefix each and are split
                // back apart by readString, in bit order.
                ret = new String[count];
                BitReader reader = new BitReader(buf.toString());
                for (int i = 0; i < count; i++)
                    ret[i] = reader.readString();
        }
        return ret;
    }

    /**
     * Liefert die Anzahl der Einträge zur Produktart "productType" (-1 bei unbekannter Art).
     */
    public int getCategoryCount(int productType) {
        // Categories 7 to 10 report a fixed 10, and 6 and 11 report 0, regardless of the loaded
        // data. Values outside 0..11 keep -1.
        int ret = -1;
        switch (productType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                ret = categoryCounts[productType];
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                ret = 10;
                break;
            case 6:
                ret = 0;
                break;
            case 11:
                ret = 0;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Liefert das Produkt Nr. "timeType" der Produktart "productType".
     */
    public TicketProp getProduct(int productType, int timeType) {
        // There is no range check: an unknown category or index throws
        // ArrayIndexOutOfBoundsException, and a category not yet parsed throws
        // NullPointerException.
        return products[productType][timeType];
    }

    public List getTopsellers() {
        // Vector.clone is shallow: the list is new, but the Product objects are shared.
        return (List) topsellers.clone();
    }

    /**
     * @return false when the tariff data is truncated or malformed
     */
    public boolean initFromString(String src) {
        // reset runs first, so after a failed parse only the sections read before the error hold
        // data.
        reset();
        int i, k, j;
        try {
            BitReader reader = new BitReader(src);
            // The header holds, for each category 0..5, its entry count followed by its bit width.
            for (i = 0; i < 6; i++) {
                categoryCounts[i] = reader.readInt(2);
                bitWidths[i] = reader.readInt(2);
            }
            offerCount = reader.readInt(2);
            ruleCount = reader.readInt(2);
            tariffName = reader.readString();
            version = reader.readString();

            // Per-ticket side tables exist only for category 0 and are indexed like products[0].
            categoryCodes = new String[categoryCounts[0]][3];
            categoryFlags = new int[categoryCounts[0]][3];
            categoryAliases = new String[categoryCounts[0]][3];
            subNames = new String[categoryCounts[0]][];
            categoryNames = new String[categoryCounts[0]];
            categoryLimits = new int[categoryCounts[0]];

            for (k = 0; k < 6; k++) {
                Vector v = new Vector();
                products[k] = new TicketProp[categoryCounts[k]];
                for (i = 0; i < categoryCounts[k]; i++) {
                    // Each record reads the values of the other five categories, each with its own
                    // width, and skips its own category. For example, a category 3 record reads
                    // widths 0, 1, 2, 4 and 5.
                    switch (k) {
                        case 0:
                            products[k][i] = new TicketProp(i, reader.readString(),
                                    reader.readString(),
                                    reader.readInt(5),
                                    reader.readLong(bitWidths[1]),
                                    reader.readLong(bitWidths[2]),
                                    reader.readLong(bitWidths[3]),
                                    reader.readLong(bitWidths[4]),
                                    reader.readLong(bitWidths[5])
                            );
                            // js may be zero, which gives an empty subNames row.
                            int js = reader.readInt(2);
                            subNames[i] = new String[js];
                            for (j = 0; j < js; j++)
                                subNames[i][j] = reader.readString();
                            // Three code, flag and alias triples follow, interleaved per slot j
                            // rather than grouped by kind.
                            for (j = 0; j < 3; j++) {
                                categoryCodes[i][j] = reader.readString();
                                categoryFlags[i][j] = reader.readInt(2);
                                categoryAliases[i][j] = reader.readString();
                            }
                            categoryLimits[i] = reader.readInt(2);
                            categoryNames[i] = reader.readString();
                            break;
                        case 1:
                            products[k][i] = new TicketProp(i, reader.readString(),
                                    reader.readLong(bitWidths[0]),
                                    reader.readLong(bitWidths[2]),
                                    reader.readLong(bitWidths[3]),
                                    reader.readLong(bitWidths[4]),
                                    reader.readLong(bitWidths[5]),
                                    reader.readInt(2),
                                    reader.readInt(2),
                                    reader.readInt(2),
                                    reader.readInt(2),
                                    reader.readString(),
                                    reader.readString()
                            );
                            break;
                        case 2:
                            products[k][i] = new TicketProp(i, reader.readString(),
                                    reader.readLong(bitWidths[0]),
                                    reader.readLong(bitWidths[1]),
                                    reader.readLong(bitWidths[3]),
                                    reader.readLong(bitWidths[4]),
                                    reader.readLong(bitWidths[5]),
                                    reader.readBoolean(),
                                    reader.readInt(1),
                                    null);
                            break;
                        case 3:
                            products[k][i] = new TicketProp(i, reader.readString(),
                                    reader.readString(),
                                    reader.readLong(bitWidths[0]),
                                    reader.readLong(bitWidths[1]),
                                    reader.readLong(bitWidths[2]),
                                    reader.readLong(bitWidths[4]),
                                    reader.readLong(bitWidths[5])
                            );
                            break;
                        case 4:
                            products[k][i] = new TicketProp(i, reader.readString(),
                                    reader.readBoolean(),
                                    reader.readLong(bitWidths[0]),
                                    reader.readLong(bitWidths[1]),
                                    reader.readLong(bitWidths[2]),
                                    reader.readLong(bitWidths[3]),
                                    reader.readLong(bitWidths[5])
                            );
                            break;
                        case 5:
                            products[k][i] = new TicketProp(i, reader.readString(),
                                    reader.readLong(bitWidths[0]),
                                    reader.readLong(bitWidths[1]),
                                    reader.readLong(bitWidths[2]),
                                    reader.readLong(bitWidths[3]),
                                    reader.readLong(bitWidths[4])
                            );
                            break;
                    }
                    // Every entry, from any category, is also added to that category's Vector in
                    // productsByType.
                    v.add(products[k][i]);
                }
                productsByType.put(new Integer(k), v);
            }
            // Angebote werden nur überlesen
            for (i = 0; i < offerCount; i++) {
                // Offer records are read only to move the reader past them; none of their values
                // is kept.
                reader.readString();
                reader.readInt(1);
                reader.readLong(bitWidths[1]);
                reader.readLong(bitWidths[2]);
                reader.readLong(bitWidths[3]);
                reader.readLong(bitWidths[4]);
                reader.readLong(bitWidths[5]);
            }
            // Prüfzifferregeln
            rules = new long[ruleCount][6];
            // Each rule holds one value per category, read with that category's width; fixCheckBit
            // compares blocks against these.
            for (i = 0; i < ruleCount; i++) {
                for (k = 0; k < 6; k++) {
                    rules[i][k] = reader.readLong(bitWidths[k]);
                }
            }
            // Topseller
            topsellerCount = reader.readInt(2);
            // This section has the same layout that initTopsellers parses, but it fills
            // topsellerData, topsellerUnits, topsellerNames and topsellers.
            topsellerData = new long[topsellerCount][6];
            topsellerUnits = new int[topsellerCount][];
            topsellerNames = new String[topsellerCount];
            for (i = 0; i < topsellerCount; i++) {
                for (k = 0; k < 6; k++) {
                    topsellerData[i][k] = reader.readLong(bitWidths[k]);
                }
                int count = reader.readInt(2);
                topsellerUnits[i] = new int[count];
                StringBuffer buf = new StringBuffer();
                for (k = 0; k < count; k++) {
                    topsellerUnits[i][k] = reader.readInt(2);
                    buf.append(Integer.toString(topsellerUnits[i][k]));
                    buf.append(", ");
                }
                topsellerNames[i] = reader.readString();
                Product connectionResult = new Product(i, topsellerNames[i], topsellerData[i], topsellerUnits[i]);
                topsellers.add(connectionResult);
            }
            stationCount = reader.readInt(2);
            stationNames = new String[stationCount];
            for (i = 0; i < stationCount; i++)
                stationNames[i] = reader.readString();
            structureCount = reader.readInt(5);

            noteText = reader.readString();
            // A count of zero leaves groups null, so getGroup and getGroups return null.
            int cnt2 = reader.readInt(2);
            if (cnt2 > 0) {
                groups = new ListItem[cnt2];
                for (i = 0; i < cnt2; i++) {
                    groups[i] = new ListItem(reader.readString(),
                            reader.readString(),
                            reader.readString(),
                            reader.readInt(2),
                            reader.readString(),
                            reader.readInt(2),
                            reader.readString()
                    );
                }
            }
            // Same pattern: zero entries leave vbaConfigs null.
            int cnt3 = reader.readInt(2);
            if (cnt3 > 0) {
                vbaConfigs = new VbaConfig[cnt3];
                for (i = 0; i < cnt3; i++) {
                    vbaConfigs[i] = new VbaConfig(reader.readInt(5),
                            reader.readInt(5),
                            reader.readString(),
                            reader.readString(),
                            reader.readString(),
                            reader.readString(),
                            reader.readString()
                    );
                }
            }
            // Same pattern: zero entries leave hsmConfigs null.
            int cnt4 = reader.readInt(2);
            if (cnt4 > 0) {
                hsmConfigs = new HsmConfig[cnt4];
                for (i = 0; i < cnt4; i++) {
                    hsmConfigs[i] = new HsmConfig(reader.readInt(5),
                            reader.readInt(5),
                            reader.readString(),
                            reader.readString()
                    );
                }
            }
            enabled = reader.readBoolean();
            primaryName = reader.readString();
            secondaryName = reader.readString();
            // Standard-Ort je KVP nur beim ersten Mal speichern
            if (appContext != null) {
                // The last string is read only when appContext is set; nothing is read after it,
                // so skipping it shifts no other field.
                String calLoc2 = reader.readString();

                SharedPreferences settings = appContext.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
                // The key is the active KVP id padded to five places followed by _DEFAULT_LOC. Any
                // stored value is kept, so only the first parse for each KVP writes it.
                if (settings.getString(PhoneFormat.padLeft(ActiveSelection.activeKvp, 5) + "_DEFAULT_LOC", null) == null) {
                    SharedPreferences.Editor prefsEditor = settings.edit();
                    prefsEditor.putString(PhoneFormat.padLeft(ActiveSelection.activeKvp, 5) + "_DEFAULT_LOC", calLoc2);
                    // write values
                    prefsEditor.commit();
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception is logged with its message and turned into false; the caller never
            // sees the exception.
            Log.e(tag, "initFromString::" + e);
            return false;
        }
    }

    /**
     * Liefert den 0-basierten Index des Fahrscheins (Produktart 0) mit dem Level "level"
     * oder -1, wenn keiner passt.
     */
    public int findProductIndex(String level) {
        // level must be numeric, otherwise parseInt throws NumberFormatException out of this
        // method. Null slots are skipped, and the first match wins.
        int iLevel = Integer.parseInt(level);
        for (int i = 0; i < products[0].length; i++)
            if (products[0][i] != null && products[0][i].level == iLevel) {
                return i;
            }
        return -1;
    }

    public ListItem getGroup(int iPrio) {
        // A missing group list and any index at or beyond the number of groups both yield null.
        if (groups == null || iPrio >= groups.length)
            return null;
        return groups[iPrio];
    }


    public boolean isEnabled() {
        return enabled;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    /**
     * Get the value of productsByType.
     *
     * @return the value of productsByType
     */
    public Vector getProductsByCategory(int productType) {
        // The int is boxed to Integer to match the map keys. Categories outside 0..5 give null,
        // and the Vector returned is the stored one, not a copy.
        return (Vector) productsByType.get(productType);
    }

    /**
     * Get the value of primaryName.
     *
     * @return the value of primaryName
     */
    public String getPrimaryName() {
        return primaryName;
    }

    /**
     * Get the value of tariffName.
     *
     * @return the value of tariffName
     */
    public String getTariffName() {
        return tariffName;
    }

    /**
     * Get the value of version.
     *
     * @return the value of version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Get the value of categoryCodes.
     *
     * @return the value of categoryCodes
     */
    public String[][] getCategoryCodes() {
        return categoryCodes;
    }

    /**
     * Get the value of categoryAliases.
     *
     * @return the value of categoryAliases
     */
    public String[][] getCategoryAliases() {
        return categoryAliases;
    }

    /**
     * Get the value of categoryFlags.
     *
     * @return the value of categoryFlags
     */
    public int[][] getCategoryFlags() {
        return categoryFlags;
    }

    /**
     * Get the value of structureCount.
     *
     * @return the value of structureCount
     */
    public int getStructureCount() {
        return structureCount;
    }

    /**
     * Get the value of noteText.
     *
     * @return the value of noteText
     */
    public String getNoteText() {
        return noteText;
    }

    /**
     * Get the value of groups.
     *
     * @return the value of groups
     */
    public ListItem[] getGroups() {
        return groups;
    }

    /**
     * Get the value of vbaConfigs.
     *
     * @return the value of vbaConfigs
     */
    public VbaConfig[] getVbaConfigs() {
        return vbaConfigs;
    }

    /**
     * Get the value of hsmConfigs.
     *
     * @return the value of hsmConfigs
     */
    public HsmConfig[] getHsmConfigs() {
        return hsmConfigs;
    }

    /**
     * Returns the live list, so clearTopsellers and the next initTopsellers empty it for every
     * holder.
     */
    public List<Product> getTopsellerEntries() {
        return topsellerEntries;
    }

    public void clearTopsellers() {
        topsellerEntries.clear();
    }
}
