/*
 * Fetches the lines serving a stop. generateUrl builds a departure-monitor GET URL for the active
 * profile, converting the stop ID through a table that initStopIDConversion loads and stores in
 * GlobalDataManager under the profile key. start records tracking events and sends the request.
 * onResponseReceived parses the "services" JSON into Line objects and attaches them to the Odv
 * that getStopWithServingLines returns. Aborted requests are retried up to three times while
 * active. The departure time is read by generateUrl, so it must be set before start or a retry.
 */
package com.ixvatro.efa.http.servinglines;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Request the lines serving a stop from the efa
 *
 */
public class ServingLinesRequest extends HttpGetRequest implements IHttpListener {
    private String coordOutputFormat = "WGS84[DD.ddddd]";
    final private ArrayList<Line> servingLines = new ArrayList<Line>();
    /**
     * Zero means no time was set, and the URL then carries no itdTime or itdDate parameters.
     */
    private long departureTime = 0;
    private IHttpListener listener = null;
    protected Odv odv = null;
    private int retries = 0;
    private boolean useRealtime = true;
    private boolean isArrivalTime;

    /**
     * Conversion runs only when a table exists for the active profile; otherwise the ID is
     * returned unchanged. The ID is first reduced to its local part, then translated through the
     * table, then offset by a subnet value. Non-numeric IDs reaching either parseInt call throw
     * NumberFormatException.
     */
    private static String getConvertedStopID(String stopID) {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        int defaultSubnet = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DefaultSubnet;

        @SuppressWarnings("unchecked")
        HashMap<String, String> stopIDConversion = (HashMap) GlobalDataManager.getInstance().getGlobalValue(efaKey + ".DepartureRequest.StopIDConversion");

        String id = stopID;

        if (stopIDConversion != null) {
            // Cut off subnet information
            if (id.length() > 5 && defaultSubnet != 0) {
                if (!id.startsWith("800")) {
                    // IDs longer than five characters that do not start with "800" are reduced
                    // modulo the default subnet when the result is below 100000. For example, with
                    // a subnet of 5000000, "5001234" becomes "1234".
                    int n = Integer.parseInt(id);
                    int n2 = n % defaultSubnet;
                    if (n2 < 100000) {
                        id = "" + n2;
                    }
                }
            }




            String net = null;
            // check for ID conversion
            if (stopIDConversion != null) {
                // Table values have the form "convertedID;net", as written by
                // initStopIDConversion. Values that do not split into exactly two parts are
                // ignored, leaving the ID unchanged and the net null.
                if (stopIDConversion.containsKey(id)) {
                    String[] s = stopIDConversion.get(id).split(";");
                    if (s.length == 2) {
                        id = s[0];
                        net = s[1];
                    }
                }
            }

            int subnet = -1;
            // Is there a mapping from net to subnet?
            if (net != null) {
                // Only a positive mapped value replaces the -1 marker, so a net mapped to zero
                // falls back to the default subnet.
                int sub = -1;

                if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.containsKey(net)) {
                    sub = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.get(net);
                }

                if (sub > 0) {
                    subnet = sub;
                }
            }

            if (subnet == -1 && defaultSubnet > 0) {
                subnet = defaultSubnet;
            }

            // add the subnet value
            if (subnet > 0 && id.length() > 0 && id.length() < 7) {
                // Only IDs of one to six characters receive the offset. For example, "1234" with
                // subnet 5000000 becomes "5001234", and a seven-character ID is left as it is.
                id = "" + (Integer.parseInt(id) + subnet);
            }
        }

        return id;
    }

    /**
     * Each input line is split on tab, comma or semicolon and kept only if it has exactly four
     * columns. Column 0 is matched against the optional net filter, and column 1 becomes the key.
     * For example, "N1;123;NX;456" maps "123" to "456;NX". The new map replaces any table
     * previously stored for that profile.
     */
    public static void initStopIDConversion(String efaKey, InputStream in) {
        @SuppressWarnings("unchecked")
        HashMap<String, String> stopIDConversion = new HashMap<String, String>();

        final ArrayList<String> lines = TextHelper.readByLine(in);
        for (String s : lines) {
            String[] cols = s.split("\t|,|;");
            if (cols.length == 4) {
                if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter == null ||
                        AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter.equals(cols[0].trim())) {
                    // Stop ID -> converted ID + net
                    stopIDConversion.put(cols[1].trim(), cols[3].trim() + ";" + cols[2].trim());
                }
            }
        }

        GlobalDataManager.getInstance().saveGlobalValue(efaKey + ".DepartureRequest.StopIDConversion", stopIDConversion);
    }

    public ServingLinesRequest(Odv odv, IHttpListener listener) {
        this.odv = odv;
        this.listener = listener;
    }

    public String generateUrl() {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        StringBuilder url = new StringBuilder();
        String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_BaseUrl;
        if (baseUrl == null) {
            baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
        }

        url.append(baseUrl);

        if (!url.toString().endsWith("/")) {
            url.append("/");
        }
        url.append("XSLT_DM_REQUEST?");

        // These three fixed flags are always sent, before the time and stop parameters.
        url.append("itdLPxx_services=1");
        url.append("&");

        url.append("deleteAssignedStops_dm=1");
        url.append("&");

        url.append("lsShowTrainsExplicit=1");
        url.append("&");

        // Departure time
        if (departureTime > 0) {
            // Times below 1000 get leading zeros, e.g. 930 becomes "0930" and 5 becomes "0005", so
            // the parameter always has 4 digits.
            int time = DateTimeHelper.getTimeAsInt(departureTime);
            String timeStr = "" + time;
            if (time < 1000) {
                timeStr = String.format(Locale.US, "%04d", time);
            }

            url.append("itdTime=" + timeStr + "&");

            // The date is appended as whatever integer DateTimeHelper returns, without the padding
            // applied to the time.
            int date = DateTimeHelper.getDateAsInt(departureTime);
            url.append("itdDate=" + date + "&");
        }

        // Make a copy of the origin and convert stop ID
        Odv odv = this.odv.copy();
        odv.setID(getConvertedStopID(odv.getID()));

        // The stop parameters use the "dm" prefix and the HTTP request's URL charset.
        url.append(odv.getParameterString("dm", HttpRequest.URL_CHARSET_NAME));


        String paramStr = this.generateAdditionalParameterString();
        if (paramStr != null && paramStr.length() > 0) {
            url.append("&").append(paramStr);
        }

        // Profile-wide extra parameters always come last, each group joined with "&".
        String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_AdditionalParameters;
        if (permanentParameters != null) {
            url.append("&").append(permanentParameters);
        }

        return url.toString();
    }

    public String getCoordOutputFormat() {
        return coordOutputFormat;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public boolean isUseRealtime() {
        return useRealtime;
    }

    /**
     * Retries rebuild the URL through generateUrl, so they use the departure time and stop
     * conversion table as they are at retry time. The counter is never reset. After three retries,
     * or once the request is inactive, the listener receives the abort together with the last
     * return code.
     */
    public void onAborted(HttpRequest request) {
        // retry
        if (isActive() && this.retries < 3) {
            retries++;
            String requestUrl = generateUrl();
            setActive(true);
            HttpRequest.request(requestUrl, this);
        } else {
            this.setReturnCode(request.getReturnCode());
            if (this.listener != null) {
                this.listener.onAborted(this);
            }
        }
    }

    public void onContentUpdate(HttpRequest request) {
        if (this.listener != null) {
            this.listener.onContentUpdate(this);
        }
    }

    public void onResponseReceived(HttpRequest request) {

        String response;

        byte[] streamContent = HttpRequest.readStreamToArray(request.getInputStream());

        response = new String(streamContent);

        JsonElement jElement = new JsonParser().parse(response);

        JsonObject jObject = jElement.getAsJsonObject();

        // The "services" field is either an array of services or a single object wrapping one
        // service under "sv". Each shape is parsed separately.
        if (jObject.get("services").isJsonArray()) {
            JsonArray jArray = jObject.getAsJsonArray("services");

            for (JsonElement element : jArray) {

                JsonObject jServiceObject = element.getAsJsonObject();

                JsonObject jLine = jServiceObject.getAsJsonObject("m");

                // Array entries without an "m" object are skipped. For the rest, the nested "dv"
                // object supplies project, net, direction and ID in addition to the fields read
                // above.
                if (jLine != null) {
                    Line line = new Line();

                    line.setName(jLine.get("n").getAsString());
                    line.setNumber(jLine.get("nu").getAsString());
                    line.setDestination(jLine.get("des").getAsString());

                    if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT) {
                        line.setMotType(jLine.get("co").getAsInt());
                    } else {
                        line.setMotType(jLine.get("ty").getAsInt());
                    }

                    jLine = jLine.getAsJsonObject("dv");

                    line.setProject(jLine.get("pr").getAsString());
                    line.setNet(jLine.get("ne").getAsString());
                    line.setDirection(jLine.get("dct").getAsString());
                    line.setId(jLine.get("li").getAsString());


                    servingLines.add(line);
                }
            }
        } else if (jObject.get("services").isJsonObject()) {
            // The single-service branch stores "des" as the direction rather than the destination,
            // and reads no "dv" fields.
            JsonObject jLine = jObject.getAsJsonObject("services").getAsJsonObject("sv");

            jLine = jLine.getAsJsonObject("m");

            Line line = new Line();

            line.setName(jLine.get("n").getAsString());
            line.setNumber(jLine.get("nu").getAsString());
            line.setDirection(jLine.get("des").getAsString());

            if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT) {
                line.setMotType(jLine.get("co").getAsInt());
            } else {
                line.setMotType(jLine.get("ty").getAsInt());
            }

            servingLines.add(line);
        }


        // The Odv is given this request's list object only when at least one line was parsed, so
        // an empty response leaves its serving lines untouched.
        if (servingLines.size() > 0) {
            this.odv.setServingLines(servingLines);
        }

        if (this.listener != null) {
            this.listener.onResponseReceived(this);
        }
    }

    public void setCoordOutputFormat(String coordOutputFormat) {
        this.coordOutputFormat = coordOutputFormat;
    }

    public void setDepartureTime(long calcTime) {
        this.departureTime = calcTime;
    }

    public void setDepartureTime(long calcTime, boolean isArrivalTime) {
        this.departureTime = calcTime;
        this.isArrivalTime = isArrivalTime;
    }

    public void setUseRealtime(boolean useRealtime) {
        this.useRealtime = useRealtime;
    }

    public void start() {
        String requestUrl = generateUrl();
        // Tracking events are sent only when a ProfileManager instance exists, but the request
        // itself is sent either way.
        if (ProfileManager.getInstance() != null) {
            StateManager.getInstance().trackEvent("DepartureRequest", "OriginType", odv.getType(), 1);
            String s = odv.getFullName() + " [" + odv.getType() + ";" + odv.getID() + "]";
            StateManager.getInstance().trackEvent("DepartureRequest", "Origin", s, 1);
            String departureSettings = ProfileManager.getInstance().getDepartureParameterString();
            StateManager.getInstance().trackEvent("DepartureRequest", "Settings", departureSettings, 1);
        }
        // Marking the request active before sending is what allows onAborted to retry it.
        this.setActive(true);
        HttpRequest.request(requestUrl, this);
    }

    public Odv getStopWithServingLines() {
        return this.odv;
    }
}
