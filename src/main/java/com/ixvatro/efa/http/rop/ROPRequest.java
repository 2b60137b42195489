/*
 * Looks up lines matching a partial line name. It builds a GET URL from the active profile's
 * configuration, sends it through HttpRequest with itself as the callback, and parses the JSON
 * "rop.lns" answer into Line objects. Aborted requests are retried up to three times while the
 * request is active before the abort is passed on. Successful responses and live updates are
 * forwarded to the listener, which then reads the collected lines through getLines.
 */
package com.ixvatro.efa.http.rop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * Get lines of a string (partial match)
 *
 */
public class ROPRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
    private int retries = 0;
    private ArrayList<Line> linesArray = new ArrayList<Line>();
    private String searchText;
    private final IHttpListener listener;

    public ROPRequest(String lineText, IHttpListener listener) {
        super(null);
        this.searchText = lineText;
        this.listener = listener;
    }

    public String generateUrl() {

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        StringBuilder url = new StringBuilder();
        // When no ROP-specific base URL is configured, the profile's general BaseUrl is used
        // instead.
        String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).ROPRequest_BaseUrl;
        if (baseUrl == null) {
            baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
        }

        url.append(baseUrl);

        // Ensures exactly one slash before the service name, whether or not the configured base
        // URL ends with one.
        if (!url.toString().endsWith("/")) {
            url.append("/");
        }

        url.append("XSLT_ROP_REQUEST?");
        url.append("language=");
        url.append(I18n.usedLanguage);
        url.append("&");
        url.append("lineReqType=DM");
        url.append("&");
        url.append("mode=line");
        url.append("&");
        url.append("mergeSup=0");
        url.append("&");

        // The lineName parameter is added only for a non-empty search text. Only spaces in the URL
        // built so far are encoded: "S 1" becomes "lineName=S%201", and other special characters
        // pass through unchanged.
        if (searchText != null && !("".equals(searchText))) {
            String lineName = "lineName=" + searchText;
            url.append(lineName);
            url = new StringBuilder(url.toString().replace(" ", "%20"));
            url.append("&");
        }

        // Configured extra parameters follow the trailing "&" that was appended above.
        String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).ROPRequest_AdditionalParameters;
        if (permanentParameters != null) {
            url.append(permanentParameters);
        }

        return url.toString();


    }

    /**
     * The lock is released on return, and callers receive the same list object that addLine
     * appends to.
     */
    public ArrayList<Line> getLines() {
        synchronized (linesArray) {
            return linesArray;
        }
    }

    /**
     * Each retry regenerates the URL. The counter is never reset, so the object gets three retries
     * in total. After that, or once the request is inactive, the last return code is copied and
     * the listener is notified.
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

    }

    public void onContentUpdate(Object source, Object newContent) {
        if (this.listener != null) {
            this.listener.onContentUpdate(this);
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {

        String response;

        byte[] streamContent = HttpRequest.readStreamToArray(request.getInputStream());

        response = new String(streamContent);

        JsonElement jElement = new JsonParser().parse(response);

        JsonObject jObject = jElement.getAsJsonObject();
        jObject = jObject.getAsJsonObject("rop");

        JsonElement jLinesElement = jObject.get("lns");

        // A single match arrives as an object whose line sits under "li"; several matches arrive
        // as an array of line objects.
        if (jLinesElement.isJsonObject()) {
            addLine(jLinesElement.getAsJsonObject().getAsJsonObject("li"));
        } else {
            JsonArray jArray = jObject.getAsJsonArray("lns");

            for (JsonElement element : jArray) {
                addLine(element);
            }
        }

        if (this.listener != null) {
            // The listener is called only after every parsed line is in linesArray.
            this.listener.onResponseReceived(this);
        }
    }

    public void start() {
        String requestUrl = generateUrl();
        HttpRequest.request(requestUrl, this);
    }


    private void addLine(JsonElement element) {

        Line line = new Line();

        JsonObject jLine = element.getAsJsonObject();
        line.setNumber(jLine.get("nu").getAsString());

        if (jLine.get("routeDesc") != null) {
            line.setDescription(jLine.get("routeDesc").getAsString());
        }

        line.setDestination(jLine.get("dct").getAsString());
        if (jLine.get("stateless") != null) {
            line.setFromEfaID(jLine.get("stateless").getAsString());
        }


        // MOT type
        if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
            // If either force flag is set, the transport type comes from "co"; otherwise it comes
            // from "motType".
            line.setMotType(jLine.get("co").getAsInt());
        } else {
            line.setMotType(jLine.get("motType").getAsInt());
        }

        // Exclude lines marked as valid for "Fahrplan 2015"
        if (!"Fahrplan 2015".equalsIgnoreCase(jLine.get("valid").getAsString())) {
            // Only lines whose "valid" field differs, ignoring case, from the excluded timetable
            // name reach the result list.
            linesArray.add(line);
        }
    }

}
