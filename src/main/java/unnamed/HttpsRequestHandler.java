/*
 * Builds, at construction, the whole request body that HttpsConnection posts to the portal: an
 * mserviceRequest XML document describing portal, device and one or more processes. The document
 * is Base64-encoded and prefixed with the length-prefixed app version name and '#'. The
 * constructor stores its arguments, loads the uid from the TicketDatabase config and calls
 * encodeRequest. encodeRequest encrypts the PIN and calls buildRequestXml, which uses buildProcess
 * for appended processes; the result is kept for getEncodedRequest. There are no setters, so a
 * changed PIN or alias needs a new instance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Locale;

public class HttpsRequestHandler {
    private String process = null;
    private String alias = null;
    private String scode = null;
    private String pin = null;
    private String uid = null;

    /**
     * Taken from TicketNavigator when the object is created; encodeRequest runs inside the
     * constructor and needs it for preferences, package data and system services.
     */
    private Context context = TicketNavigator.getContext();

    private String encodedRequest = null;

    private String lastError = null;
    private boolean anonymous = false;

    public HttpsRequestHandler(String process, String alias, String scode, String pin, boolean anonymous) {
        this.process = process;
        this.alias = alias;
        this.scode = scode;
        this.pin = pin;

        // This stored uid becomes the ident alias of the request unless the handler is anonymous.
        TicketDatabase db = TicketDatabase.getInstance(context);
        this.uid = db.getConfigValue("uid");

        this.anonymous = anonymous;

        encodeRequest();
    }

    /**
     * A null PIN gives an empty string. An empty PIN is first replaced by the STORED_PIN
     * preference, itself empty if absent, so an empty argument means the saved PIN is encrypted by
     * PinChangeXml.
     */
    private String encryptPin(String pin) {
        String encryptedPin = "";
        String myPin = pin;

        if (pin != null) {
            if (pin.length() == 0) {
                // pin leer -> gespeicherte PIN
                SharedPreferences settings = context.getSharedPreferences(GlobalUtil.prefsName, 0);
                myPin = settings.getString("STORED_PIN", "");
            }

            PinChangeXml pcx = new PinChangeXml(myPin);
            encryptedPin = pcx.build();
        }
        return encryptedPin;
    }

    /**
     * Positions differ from the names: encodeRequest passes the handler's alias as aData, its
     * scode as aDataName and the uid, or an empty string, as aAlias. Returns the XML text of the
     * whole request, with the main process first under processes.
     */
    private String buildRequestXml(String aProcess, String aData, String aDataName, String aAlias, String aScode, String aScodeType) {
        XmlNode elemMserviceRequest = new XmlNode("mserviceRequest");
        elemMserviceRequest.addAttribute("version", "2.0.2");
        elemMserviceRequest.addAttribute("responseEncoding", "UTF-8");

        XmlNode elemPortal = new XmlNode("portal");
        elemPortal.addAttribute("name", "handyPortal");

        // Tariff structure version comes from the preference if set, else from the manifest
        // meta-data entry tmsv; a missing package leaves it empty.
        String tmsv = TicketNavigator.getPreference("TARIF_STRUKTUR_VERSION");
        if (StringUtils.isNullOrEmpty(tmsv)) {
            tmsv = "";
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                tmsv = ai.metaData.getString("tmsv");
            } catch (PackageManager.NameNotFoundException e) {
                // ignore exception
            }
        }
        elemPortal.addAttribute("version", tmsv);

        Calendar cal2 = Calendar.getInstance();

        elemPortal.addAttribute("triggerTime", DateUtil.formatDatePadded(cal2) + " " + DateUtil.formatTimePadded(cal2));
        elemPortal.addChild(new XmlNode("data"));
        elemMserviceRequest.addChild(elemPortal);

        XmlNode elemDevice = new XmlNode("device");

        // Device id order: telephony device id, otherwise the Wi-Fi MAC address. ANDROID_ID is the
        // starting value and the value after any exception, and a null result is sent as unknown.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null && tm.getDeviceId() != null) {
                androidId = tm.getDeviceId();
            } else {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    androidId = wm.getConnectionInfo().getMacAddress();
                }
            }
        } catch (Exception e) {
            // ignore exception
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        elemDevice.addAttribute("deviceId", androidId == null ? "unknown" : androidId);
        elemDevice.addAttribute("deviceName", Build.DEVICE + " / " + Build.MODEL);
        elemDevice.addAttribute("deviceTyp", "Android");
        elemDevice.addAttribute("osVersion", Build.VERSION.RELEASE);

        PackageManager pm = context.getPackageManager();
        // These defaults remain when the package lookup fails.
        String appVersionName = "0.0.0";
        try {
            PackageInfo pi;
            pi = pm.getPackageInfo(context.getPackageName(), 0);

            appVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore exception
        }

        String appName = "(unknown)";
        try {
            ApplicationInfo ai;
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
            appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

            appName = StringUtils.cleanName(appName);

        } catch (PackageManager.NameNotFoundException e) {
            // ignore exception
        }

        elemDevice.addAttribute("appVersion", appVersionName);
        elemDevice.addAttribute("appName", appName);

        elemMserviceRequest.addChild(elemDevice);
        XmlNode elemProcesses = new XmlNode("processes");

        XmlNode elemProcess = new XmlNode("process");
        elemProcess.addAttribute("id", "proc01");
        elemProcess.addAttribute("lang", Locale.getDefault().getLanguage());
        elemProcess.addAttribute("act", aProcess);

        XmlNode elemIdent = new XmlNode("ident");
        elemIdent.addChild(new XmlNode("alias", aAlias));

        XmlNode elemScode = new XmlNode("scode", aScode);
        elemScode.addAttribute("type", aScodeType);
        elemIdent.addChild(elemScode);

        elemProcess.addChild(elemIdent);

        // With a data name, the value is wrapped by GlobalUtil in an element of that name; without
        // one, aData is inserted as raw markup between data tags and must parse as element
        // content.
        XmlNode elemData;
        if (aDataName != null) {
            elemData = new XmlNode("data");
            elemData.addChild(XmlNode.parse(GlobalUtil.buildXmlElement(aDataName, aData, null, null)));
        } else {
            elemData = XmlNode.parse("<data>" + aData + "</data>");
        }

        elemProcess.addChild(elemData);
        elemProcesses.addChild(elemProcess);

        // Follow-up processes are added only for processes outside this list and only with a
        // non-empty aAlias. Inside, news and tariff-version processes are always appended, and
        // ticket-store sync unless the main process is a ticket purchase or confirmation. Example:
        // generic.TicketErwerbsProzess with an alias yields proc01, mnp and gtv, without sts.
        if (
            aProcess.compareTo("generic.FreischaltenProzess") != 0
                    && aProcess.compareTo("generic.DownloadProzess") != 0
                    && aProcess.compareTo("generic.ChangePinProzess") != 0
                    && aProcess.compareTo("generic.ResendAnswerProzess") != 0
                    && aProcess.compareTo("web.ManageNewsProcess") != 0
                    && aProcess.compareTo("generic.SyncTicketStoreProzess") != 0
                    && aProcess.compareTo("generic.TarifVersionProzess") != 0
                    && aProcess.compareTo("generic.ListOrganisationProzess") != 0

                    // Zusatzprozesse nur bei vorhandenem Alias anhaengen
                    && aAlias.length() > 0) {
            // wenn wir gerade keine news als aprocess haben, dann hole sie hier ab
            if (aProcess.compareTo("web.ManageNewsProcess") != 0) {
                XmlNode process = buildProcess("web.ManageNewsProcess", "mnp", aAlias, "", "0", GlobalUtil.buildXmlElement("alias", aAlias, null, null));
                elemProcesses.addChild(process);
            }

            // nicht wenn wir einen ticketkauf abgesendet haben
            // nicht beim synchronisieren
            // nicht bei der bestätigung
            if (aProcess.compareTo("generic.TicketErwerbsProzess") != 0 && aProcess.compareTo("generic.SyncTicketStoreProzess") != 0 && aProcess.compareTo("generic.TicketBestaetigungProzess") != 0) {
                // wenn was anderes als ticketstore synch prozess und ticketkaufprozess gesendet wurde, dann schicke ich gleich
                // den ticketstore synch. prozess mit
                XmlNode process = buildProcess("generic.SyncTicketStoreProzess", "sts", aAlias, "", "0", "");
                elemProcesses.addChild(process);
            }

            // nicht wenn gerade der tarifversionsprozess gesendet wird
            if (aProcess.compareTo("generic.TarifVersionProzess") != 0) {
                // The active KVP id comes from preferences, and -1 is sent when none is stored.
                XmlNode process = buildProcess("generic.TarifVersionProzess", "gtv", aAlias, "", "0", "<getVersion kvpId=\""
                        + context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1) + "\"/>");
                elemProcesses.addChild(process);
            }

        }

        elemMserviceRequest.addChild(elemProcesses);

        return elemMserviceRequest.toString();
    }

    /**
     * Positions differ from buildRequestXml: aData becomes the scode text and aDataName is parsed
     * as the XML under data. The callers pass an empty scode of type 0, so follow-up processes
     * carry no credential.
     */
    private XmlNode buildProcess(String aProcess, String aProcessId, String aAlias, String aData, String aScodeType, String aDataName) {
        XmlNode elemProcess = new XmlNode("process");

        elemProcess.addAttribute("id", aProcessId);
        elemProcess.addAttribute("lang", Locale.getDefault().getLanguage());
        elemProcess.addAttribute("act", aProcess);

        XmlNode elemIdent = new XmlNode("ident");
        elemIdent.addChild(new XmlNode("alias", aAlias));
        XmlNode elemScode = new XmlNode("scode", aData);
        elemScode.addAttribute("type", aScodeType);

        elemIdent.addChild(elemScode);

        elemProcess.addChild(elemIdent);

        XmlNode elemData = new XmlNode("data");
        elemData.addChild(XmlNode.parse(aDataName));

        elemProcess.addChild(elemData);
        return elemProcess;
    }

    /**
     * A non-null PIN switches the scode type from 0 to 2 and sends the encrypted PIN as scode;
     * without a PIN the scode is empty.
     */
    private void encodeRequest() {
        String scodeType = "0";
        String pw = "";

        if (pin != null) {
            pw = encryptPin(pin);
            scodeType = "2";
        }

        String requestXml;
        // Anonymous requests send an empty ident alias instead of the uid, which also suppresses
        // the appended follow-up processes.
        if (this.anonymous) {
            requestXml = buildRequestXml(process, alias, scode, "", pw, scodeType);
        } else {
            requestXml = buildRequestXml(process, alias, scode, uid, pw, scodeType);
        }

        // Base64 of the XML bytes in the platform default charset, then prefixed with the
        // length-prefixed version name and '#', the form HttpsConnection posts unchanged.
        this.encodedRequest = Base64Util.encode(requestXml.getBytes());
        this.encodedRequest = GlobalUtil.lengthPrefixed(TicketNavigator.getVersionName()) + "#" + this.encodedRequest;
    }

    public String getEncodedRequest() {
        return encodedRequest;
    }

    public String getProcess() {
        return process;
    }

    public String getAlias() {
        return alias;
    }
}
