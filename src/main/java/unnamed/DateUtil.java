package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

@SuppressLint("SimpleDateFormat")
public class DateUtil {
    /**
     * Liefert die gerundete Minuten-Differenz "t1 - t2".
     *
     * @param t1 Calendar
     * @param t2 Calendar
     * @return long Differenz in Minuten
     */
    public static long minutesBetween(Calendar t1, Calendar t2) {
        // Rounds half up on the fractional minutes, so 90 seconds gives 2 and -90 seconds gives
        // -1. A negative result means t1 lies before t2.
        return Math.round((t1.getTimeInMillis() - t2.getTimeInMillis()) / 60000.0);
    }

    /**
     * Liefert ein Datum in der Form dd.MM.yyyy zurück.
     *
     * @param format Calendar
     * @return String
     */

    public static String formatDate(Calendar format) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and must
        // not be shared across threads.
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
        return fmt.format(format.getTime());
    }

    /**
     * Parst das Datum aus einem String im ISO-Format mit oder ohne Zeitzone.
     *
     * @param dateString das Datum als String
     * @return das Datum als Calendar oder null
     */

    public static Calendar parseXmlDate(String dateString) {
        Date dateOut = null;
        try {
            // Only a 19-character string with 'T' at index 10 matches the zoneless pattern, for
            // example "2013-09-01T12:30:00". It is read in the device's default time zone.
            if (dateString.length() == 19 && (dateString.charAt(10) == 'T')) {
                DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateOut = df1.parse(dateString);
            } else if (dateString.length() == 24) {
                DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                dateOut = df1.parse(dateString);
            } else {
                Log.e("DateUtil", "parseXMLDateFormats - neither format found");
                dateOut = new Date();
            }
            Calendar calendarOut = Calendar.getInstance();
            calendarOut.setTime(dateOut);
            return calendarOut;
        } catch (Exception e) {
            Log.e("DateUtil", "parseXMLDateFormats(" + dateString + ") failed");
            return null;
        }
    }

    /**
     * Liefert die Monatsnamen mit den Schlüsseln "0" bis "11".
     */
    public static Hashtable getMonthNames(Context context) {
        // Keys are the Calendar.MONTH values as strings, from "0" for January to "11" for
        // December. They are not 1-based month numbers.
        Hashtable h = new Hashtable<String, String>();
        h.put("0", context.getString(R.string.lbl_Jan));
        h.put("1", context.getString(R.string.lbl_Feb));
        h.put("2", context.getString(R.string.lbl_Mar));
        h.put("3", context.getString(R.string.lbl_Apr));
        h.put("4", context.getString(R.string.lbl_Mai));
        h.put("5", context.getString(R.string.lbl_Jun));
        h.put("6", context.getString(R.string.lbl_Jul));
        h.put("7", context.getString(R.string.lbl_Aug));
        h.put("8", context.getString(R.string.lbl_Sep));
        h.put("9", context.getString(R.string.lbl_Okt));
        h.put("10", context.getString(R.string.lbl_Nov));
        h.put("11", context.getString(R.string.lbl_Dez));
        return h;
    }

    /**
     * Liefert eine Uhrzeit in der Form HH:mm zurück.
     *
     * @param format Calendar
     * @return String
     */
    public static String formatTime(Calendar format) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
        return fmt.format(format.getTime());
    }

    /**
     * Liefert ein Datum in der Form dd.MM.yyyy HH:mm zurück.
     *
     * @param format Calendar
     * @return String
     */
    public static String formatDateTime(Calendar format) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        return fmt.format(format.getTime());
    }

    public static String formatDateTimeSeconds(Calendar format) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return fmt.format(format.getTime());
    }

    /**
     * Liefert ein Datum in der Form yyyy-MM-dd'T'HH:mm:ss zurück.
     *
     * @param format Calendar
     * @return String
     */
    public static String formatXmlDateTime(Calendar format) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return fmt.format(format.getTime());
    }

    /**
     * Liefert ein Datum in der Form 01.09.2013 zurück. Tag und Monat sind immer 2-stellig.
     *
     * @param format Calendar
     * @return String
     */
    public static String formatDatePadded(Calendar format) {
        // Calendar.MONTH is 0-based, so 1 is added; September comes out as "09". The year is
        // padded to 4 digits, so year 800 gives "0800".
        return GlobalUtil.padNumber(format.get(Calendar.DAY_OF_MONTH), 2) + "."
                + GlobalUtil.padNumber(format.get(Calendar.MONTH) + 1, 2) + "."
                + GlobalUtil.padNumber(format.get(Calendar.YEAR), 4);
    }

    /**
     * Liefert eine Uhrzeit in der Form HH:mm aus einem Calendar-Objekt zurück.
     *
     * @param format Calendar
     * @return String
     */
    public static String formatTimePadded(Calendar format) {
        return GlobalUtil.padNumber(format.get(Calendar.HOUR_OF_DAY), 2) + ":"
                + GlobalUtil.padNumber(format.get(Calendar.MINUTE), 2);
    }

    /**
     * Liefert ein ISO-Datum aus einem Calendar-Objekt zurück.
     *
     * @param format Calendar
     * @return ISO-Datum (yyyy-MM-dd) für obiges Datum
     */
    public static String formatIsoDate(Calendar format) {
        // Uses the same +1 month correction as formatDatePadded. For 1 September 2013 this yields
        // "2013-09-01".
        return GlobalUtil.padNumber(format.get(Calendar.YEAR), 4) + "-"
                + GlobalUtil.padNumber(format.get(Calendar.MONTH) + 1, 2) + "-"
                + GlobalUtil.padNumber(format.get(Calendar.DAY_OF_MONTH), 2);
    }

}
