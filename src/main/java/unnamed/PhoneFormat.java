package unnamed;

public class PhoneFormat {
    /**
     * Fuellt die Zahl links mit Nullen auf, bis die angegebene
     * Gesamtlaenge erreicht wird.
     *
     * @param iValue      Intergerwert fuer den String
     * @param iFullLength Laenge des zurueckgegebenen Strings
     * @return String mit fuehrenden Nullen (bei Bedarf)
     */
    public static String padLeft(int iValue, int iFullLength) {
        // Never truncates: padLeft(7, 3) gives "007", and padLeft(1234, 3) gives "1234".
        String sTemp = iValue + "";

        while (sTemp.length() < iFullLength) {
            sTemp = "0" + sTemp;
        }

        return (sTemp);
    }

    /**
     * Normalisiert einen String, der eine Mobilfunknummer mit oder ohne
     * Formatierung enthält.
     *
     * @param sPhone Mobilfunknummer als String
     * @return normalisierter String ohne Sonderzeichen wie Trennstriche usw.
     */
    public static String normalizePhone(String sPhone) {
        sPhone = StringUtils.trimString(sPhone);

        // aus +49... wird 0049...
        if (sPhone.startsWith("+")) {
            // Replaces every '+', not only the leading one.
            sPhone = sPhone.replace("+", "0" + "0");
        }

        // aus 0049... wird 0...
        if (sPhone.startsWith("0049")) {
            // For example, "+49 171-12" becomes "0049 171-12", then "0 171-12", and after
            // stripping "017112".
            sPhone = "0" + sPhone.substring(4, sPhone.length());
        }

        sPhone = stripNonDigits(sPhone);

        return sPhone;
    }

    /**
     * Entfernt alle Nicht-Wortzeichen (z.B. Leerzeichen, Trennstriche) aus einem String.
     *
     * @param sPhone Nicht normalisierter String
     * @return String ohne Nicht-Wortzeichen
     */
    public static String stripNonDigits(String sPhone) {
        // \W keeps letters, digits and underscore.
        return (StringUtils.trimString(sPhone).replaceAll("\\W", ""));
    }
}
