package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * Zentrale Klasse zum Zugriff auf globale Variablen und Funktionen.
 */
public class GlobalUtil {
    public static String prefsName = "HTD";

    // Feldnamen
    public static final String[] fieldNames = {"ts", "area", "time", "users", "comf",
            "qual", "vfd", "from", "to", "zone", "ident", "route"};

    // Maximale Anzahl von Routen, Zonen und Kunden
    public static int MAX_ROUTES = 10;
    public static int MAX_ZONES = 10;
    public static int MAX_USERS = 10;

    public static int MAX_ENTRIES = 10;

    /**
     * Liefert den ganzzahligen binären Logarithmus von "value" (java.lang.Math.log(value) ist der natürliche
     * Logarithmus zur Basis e(~2,71828...)).
     *
     * @param value long
     * @return binärer Logarithmus von "value" als int
     */
    public static int log2(long value) {
        // Counts how often value can be halved before reaching 1, which is floor(log2). So 8 gives
        // 3 and 10 gives 3. A value of 0 or less logs an error and returns 0.
        int ret = 0;
        if (value > 0) {
            while (value != 1) {
                value /= 2;
                ret++;
            }
        } else {
            Log.e("EjcGlobal", "getLog2 mit ungültigem 'value' aufgerufen!");
        }
        return ret;
    }

    /**
     * Liefert eine mit führenden Nullen aufgefüllte Zahl als String der Länge "digits".
     * "value" darf = 0 sein und sollte positiv sein.
     *
     * @param value  int
     * @param digits int
     * @return String
     */
    public static String padNumber(int value, int digits) {
        return padWithZeros(Integer.toString(value), digits);
    }

    /**
     * Liefert einen mit führenden Nullen aufgefüllten String der Länge "digits" zurück.
     *
     * @param value  String
     * @param digits int
     * @return String
     */
    public static String padWithZeros(String value, int digits) {
        String zeros = value;

        // Never truncates. A value already as long as digits or longer comes back unchanged, so
        // padNumber(12345, 4) is "12345".
        while (zeros.length() < digits) {
            zeros = "0" + zeros;
        }
        return zeros;
    }

    /**
     * Stellt "value" seine Länge als 2-stellige Zahl voran und gibt es zurück.
     *
     * @param value String
     * @return value mit vorangestellter, 2-stelliger Länge
     */
    public static String lengthPrefixed(String value) {
        // Pads the length to 2 digits, for example "abc" becomes "03abc". Strings of 100 or more
        // characters get a 3-digit prefix, which a 2-digit reader would misparse.
        return padInt(value.length(), 2) + value;
    }

    /**
     * Baut ein XML-Element mit Inhalt zusammen. Attribute werden nur übernommen,
     * wenn gleich viele Namen und Werte gegeben sind.
     *
     * @param tagName    Name des Elements
     * @param content    Inhalt oder null
     * @param attrNames  Attributnamen oder null
     * @param attrValues Attributwerte oder null
     * @return String
     */
    public static String buildXmlElement(String tagName, String content, String[] attrNames, String[] attrValues) {
        String xml = "<" + tagName;
        // Attributes and content are inserted without escaping. Values containing quotes, '<' or
        // '&' produce malformed XML.
        if (attrNames != null && attrValues != null && attrNames.length == attrValues.length) {
            for (int i = 0; i < attrNames.length; i++) {
                xml = xml + " " + attrNames[i] + "=\"" + attrValues[i] + "\"";
            }
        }
        xml = xml + ">";
        if (content != null) {
            xml = xml + content;
        }
        return xml + "</" + tagName + ">";
    }

    /**
     * Formatiert "value" mit vorangestellten Nullen auf die Länge "digits".
     *
     * @param value  int (muss positiv sein!)
     * @param digits int
     * @return String
     */
    private static String padInt(final int value, final int digits) {
        String number = Integer.toString(value);
        while (number.length() < digits) {
            number = "0" + number;
        }
        return number;
    }

    /**
     * Speichert die aktive KVP und die zugehörige Tarifversion in den Einstellungen.
     *
     * @param context Context
     * @param kvpId   int
     */
    public static void setActiveKvp(Context context, int kvpId) {
        Log.e("EjcGlobal", "setAktivKvp: " + kvpId);
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        try {
            prefsEditor.putInt("ACTIVE_KVP", kvpId);
            // Calls getInstance, which may load the tariff stored under the old ACTIVE_KVP. The
            // new id is only committed after this line, so the stored version can belong to the
            // previous tariff.
            prefsEditor.putString("ACTIVE_TM_VERSION", TariffStore.getInstance(context).getVersion());

        } catch (NumberFormatException nfe) {
            Log.e("EjcGlobal", "NumberFormatException in storeTarif");
        }
        // write values
        prefsEditor.commit();
    }

    /**
     * @return true, wenn das Standard-VBA-Layout (1) eingestellt ist
     */
    public static boolean isDefaultVbaLayout(FragmentActivity context) {
        try {
            // If the key holds a non-int value, getInt throws. The catch then overwrites it with 1
            // so later reads succeed.
            return getPrefs(context).getInt("_DEFAULT_VBA_LAYOUT", 1) == 1;
        } catch (Exception e) {
            SharedPreferences.Editor prefsEditor = getPrefs(context).edit();
            prefsEditor.putInt("_DEFAULT_VBA_LAYOUT", 1);
            prefsEditor.commit();
            return true;
        }
    }

    public static int[] getTarifVersion(Context context) {
        SharedPreferences settings = getPrefs(context);
        String sVersion = settings.getString("TARIF_STRUKTUR_VERSION", "");
        // A missing setting splits into one empty part. That part fails to parse and leaves the
        // default 1.0.0 in place. More than three parts would overflow the array.
        String[] sVArr = sVersion.split("\\.");
        int[] version = {1, 0, 0};
        for (int i = 0; i < sVArr.length; i++) {
            try {
                version[i] = Integer.parseInt(sVArr[i]);
            } catch (NumberFormatException e) {
                Log.e("EjcGlobal", "Illegal TARIF_STRUKTUR_VERSION TARIF_STRUKTUR_VERSION");
            }
        }
        return version;
    }

    public static boolean[] getBooleanList(Context context, String name, String defaultsList) {
        SharedPreferences settings = getPrefs(context);
        String sBooL = settings.getString(name, defaultsList);
        String[] sBooLArr = sBooL.split(",");
        boolean[] booLs = new boolean[sBooLArr.length];
        for (int i = 0; i < booLs.length; i++) {
            try {
                // parseBoolean never throws and yields false for anything but "true", ignoring
                // case. Only a null element would reach the catch.
                booLs[i] = Boolean.parseBoolean(sBooLArr[i].trim());
            } catch (Exception e) {
                booLs[i] = true;
            }
        }
        return booLs;
    }

    /**
     * Liefert den niedrigsten Index (0-indiziert) des Bits, das in "value" auf 1 gesetzt ist
     * (kann auch 0 sein, wenn "value" kleiner 1 ist).
     *
     * @param value long
     * @return den niedrigsten Index des gesetzten Bits
     */
    public static int lowestBitIndex(long value) {
        int ret = 0;
        long biPower = 1;

        if (value >= 1) {
            // Doubles the mask until it hits a set bit, for example 12 (binary 1100) stops at 4
            // and gives index 2. Values of 1 or more always contain a set bit, so the loop ends.
            while ((biPower & value) != biPower)
                biPower *= 2;
            ret = log2(biPower);
        }
        return ret;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static boolean isInteger(String sValue) {
        boolean ret = false;
        try {
            // Null or an empty string count as not an integer, as do values outside the int range.
            Integer.parseInt(sValue);
            ret = true;
        } catch (NumberFormatException e) {
        }
        return ret;
    }
}
