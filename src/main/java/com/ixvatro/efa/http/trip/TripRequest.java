/*
 * Builds a trip-calculation request URL from an origin, a destination, optional via points, a
 * requested time and several flags, then sends it through HttpRequest with this object as the
 * callback. start() builds the URL with generateUrl(), records tracking events and marks the
 * request active before sending. HttpRequest then calls onResponseReceived or onAborted here.
 * Those methods forward to the registered listener. A response is read fully into a byte array and
 * parsed by a fresh TripResponseHandler that fills the shared trips list, after which every trip
 * is stamped with the session ID, request ID and its position in the list.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 *         TripRequest based on the base class HttpGetRequest.
 *
 *         Use one of the different constructors to generate and use this object.
 *         The focus of this class is the creation of the XML trip calculation request string.
 *         Based on this string a request string is generated which is able to request the trip XML
 *         response via http, realized in the base class HttpGetRequest. For the returning response
 *         stream a handler is initiated (TripResponseHandler) which parses the response and delivers
 *         the resulting Trip outcomes.
 *
 */
public class TripRequest extends HttpGetRequest implements IHttpListener {

    /**
     * Replaced with a new instance on every response; abort() forwards to it and onAborted reads
     * the server ID from it, so it stays null until a response has arrived.
     */
    private TripResponseHandler handler;

    /**
     * A value of zero or less means no time was chosen: itdTime and itdDate are then left out of
     * the URL and calcOneDirection=1 is always sent.
     */
    protected long calcTime = 0;

    /**
     * Coordinate output format requested from the server, taken from the configured map name.
     */
    protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
    protected Odv destination = null;
    protected boolean isArrivalTime = false;
    /**
     * Listener that is notified about the results of this request.
     */
    private IHttpListener listener = null;

    /**
     * Sent as calcNumberOfTrips only when greater than zero; the default of 4 only survives with
     * the listener-only constructor, since the other constructors overwrite it from AppConfig.
     */
    protected int numberOfTrips = 4;
    protected Odv origin = null;
    private int retries = 3;
    private final ArrayList<Trip> trips = new ArrayList<Trip>(); // list containing the trip objects resulting from this request
    private boolean useRealtime = true;
    /**
     * Raw bytes of the last parsed reply, kept so getResponse() can return them after parsing.
     */
    private byte[] response;
    private boolean doNotShowTripsBeforeCalcTime = false;
    /**
     * Chooses between the two via encodings in generateUrl(): unnumbered name_via keys when true,
     * numbered via1, via2 parameters when false.
     */
    private boolean useCompanionViaCalculationParameters = false;
    /**
     * Stays null until the first via is added; null means no via parameters are written at all.
     */
    protected List<ViaPoint> viaPoints = null;

    /**
     * Taken from the handler after a response or an abort; falls back to "unknown" when no handler
     * was created.
     */
    private String lastServerID = "unknown";

    /**
     * Constructor only to use if the base class methods are used in a standalone way.
     * This means that no listener/callback is required
     */
    public TripRequest() {
        numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        setBaseUrl(BASE_URL);
    }

    /**
     * Sets neither the base URL nor numberOfTrips from AppConfig, so a base URL must be supplied
     * before start() and numberOfTrips keeps its default of 4.
     */
    public TripRequest(IHttpListener listener)
    {
        this.listener = listener;
    }

    /**
     * @param origin      - the origin object determining the starting point
     * @param destination - the destination object determining the destination or stop
     * @param listener    - the listener object which gets a callback if this one has finished its job
     */
    public TripRequest(Odv origin, Odv destination, IHttpListener listener) {

        this.origin = origin;
        this.destination = destination;

        this.listener = listener;

        /**
         * Important: Initialize the numberOfTrips variable to get calculated trips from the response
         */
        numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;

        setBaseUrl(BASE_URL);
    }

    /**
     * The given vias are added as via points without a means of transport or dwell time.
     */
    public TripRequest(Odv origin, Odv destination, List<Odv> vias, IHttpListener listener) {
        this.origin = origin;
        this.destination = destination;
        this.listener = listener;

        if (vias != null) {
            // A mot of -1 and a dwell time of 0 both mean "none": generateUrl() writes mot_ and
            // dwellTime_ only for a mot other than -1 and a positive duration.
            for (Odv via : vias) addVia(via, -1, 0);
        }

        /**
         * Important: Initialize the numberOfTrips variable to get calculated trips from the response
         */
        numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;

        setBaseUrl(BASE_URL);
    }

    @Override
    public void abort() {
        super.abort();
        // The handler may still be parsing, so aborting it too keeps onResponseReceived from
        // notifying the listener after the abort.
        if (handler != null) handler.abort();
    }

    public void addVia(Odv via, int mot, int interchangeDuration) {
        if (viaPoints == null) viaPoints = new ArrayList<ViaPoint>();
        ViaPoint vp = new ViaPoint(via, mot, interchangeDuration);
        viaPoints.add(vp);
    }

    public void addViaPoint(ViaPoint via) {
        if (viaPoints == null) viaPoints = new ArrayList<ViaPoint>();
        viaPoints.add(via);
    }

    public String generateUrl() {
        String request = getBaseUrl();

        if (!request.endsWith("/")) request += "/";

        request += "XML_TRIP_REQUEST2?";

        // Inside this block the session and request IDs are always sent as 0.
        if (requiresEFASession) {
            request += "sessionID=0";
            request += "&";
            request += "requestID=0";
            request += "&";
        }

        request += "language=";
        request += I18n.usedLanguage;
        request += "&";

        if (numberOfTrips > 0) {
            request += "calcNumberOfTrips=" + numberOfTrips;
            request += "&";
        }

        request += "coordListOutputFormat=STRING";
        request += "&";

        request += "coordOutputFormat=" + coordOutputFormat;
        request += "&";

        request += "coordOutputFormatTail=0";
        request += "&";

        if(useRealtime)
        {
            request += "useRealtime=1";
            request += "&";
        }

        request += "locationServerActive=1";
        request += "&";

        if (calcTime > 0) {

            // Pads times to four digits, e.g. 905 becomes "0905" and 5 becomes "0005".
            int time = DateTimeHelper.getTimeAsInt(calcTime);
            String sTime = "" + time;

            // Pads times to four digits, e.g. 905 becomes "0905" and 5 becomes "0005".
            while (sTime.length() < 4) sTime = "0" + sTime;

            request += "itdTime=" + sTime + "&";

            int date = DateTimeHelper.getDateAsInt(calcTime);

            request += "itdDate=" + date + "&";
        }

        // One-direction calculation is requested when no time was set, or when either the global
        // AppConfig flag or this request's own flag asks to hide trips before the calculation
        // time.
        if (calcTime <= 0 || AppConfig.getInstance().TripCalculation_DoNotShowTripsBeforeCalcTime || doNotShowTripsBeforeCalcTime) {
            request += "calcOneDirection=1&";
        }

        if (isArrivalTime) {
			request += "itdTripDateTimeDepArr=arr&";
        }

        // Origin and destination must be set here; a null value throws a NullPointerException
        // while the URL is built.
        request += origin.getParameterString("origin", URL_CHARSET_NAME);
        request += "&";
        request += destination.getParameterString("destination", URL_CHARSET_NAME);

        if (viaPoints != null) {
            // Each via repeats the same unnumbered keys with the point's ID; a positive
            // interchange duration adds dwellTimeMinutes plus computationType=SEQUENCE for that
            // via.
            if (useCompanionViaCalculationParameters) {
                for (int i = 0; i < viaPoints.size(); i++) {
                    String prefix = "via" + (i + 1);
                    request += "&";
                    request += "name_via=" + viaPoints.get(i).getPoint().getID();
                    request += "&";
                    request += "type_via=any";
                    request += "&";
                    if (viaPoints.get(i).getInterchangeDuration() > 0) {
                        request += "dwellTimeMinutes=" + viaPoints.get(i).getInterchangeDuration();
                        request += "&";
                        request += "computationType=SEQUENCE";
                    }
                }

            } else {
                // Numbered encoding: for two vias where the second has mot 5 and dwell 3, the loop
                // appends the via1 parameters, then the via2 parameters, then
                // "&mot_via2=5&dwellTime_via2=3".
                request += "&";
                request += "addViaPos=1";
                request += "&";
                request += "computationType=sequenceex";

                for (int i = 0; i < viaPoints.size(); i++) {
                    String prefix = "via" + (i + 1);
                    request += "&";
                    request += viaPoints.get(i).getPoint().getParameterString(prefix, URL_CHARSET_NAME);
                    if (viaPoints.get(i).getMot() != -1) {
                        request += "&";
                        request += "mot_" + prefix + "=" + viaPoints.get(i).getMot();
                    }
                    if (viaPoints.get(i).getInterchangeDuration() > 0) {
                        request += "&";
                        request += "dwellTime_" + prefix + "=" + viaPoints.get(i).getInterchangeDuration();
                    }
                }
            }
        }

        // Extra parameters from the base class come after all trip parameters, and the permanent
        // ones come last.
        String param = generateAdditionalParameterString();
        if (param != null && param.length() > 0) {
            request += "&";
            request += param;
        }

        if (getPermanentAdditionalParameterString() != null) {
            request += "&";
            request += getPermanentAdditionalParameterString();
        }

        return request;
    }

    public long getCalcTime() {
        return calcTime;
    }

    public Odv getDestination() {
        return destination;
    }

    public String getLastServerID() {
        return lastServerID;
    }

    public IHttpListener getListener() {
        return listener;
    }

    public int getNumberOfTrips() {
        return numberOfTrips;
    }

    public Odv getOrigin() {
        return origin;
    }

    public byte[] getResponse() {
        return response;
    }

    public ArrayList<Trip> getTrips() {
        return trips;
    }

    public boolean isDoNotShowTripsBeforeCalcTime() {
        return doNotShowTripsBeforeCalcTime;
    }

    public boolean isUseRealtime() {
        return useRealtime;
    }

    public void onAborted(HttpRequest request) {
        // The else branch passes the HTTP return code and the server ID on to the listener through
        // its own onAborted, with this request as the argument.
        if (isActive() && retries < 3) {
            retries++;
            String url = generateUrl();
            this.setActive(true);
            HttpRequest.request(url, this);
            if (this.listener instanceof IHttpStateListener) {
                IHttpStateListener sl = (IHttpStateListener) this.listener;
                sl.onRetry(request, retries - 1, 3);
            }

        } else {
            this.setReturnCode(request.getReturnCode());
            TripResponseHandler th = this.handler;
            if (th != null) {
                lastServerID = th.getServerID();
            } else {
                lastServerID = "unknown";
            }
            if (this.listener != null) {
                this.listener.onAborted(this);
            }
        }
    }

    public void onContentUpdate(HttpRequest request)
    {

    }

    public void onResponseReceived(HttpRequest request) {
        // Responses that arrive after the request was made inactive are dropped without parsing or
        // notifying the listener.
        if (!isActive()) {
            return;
        }

        this.handler = new TripResponseHandler(trips, this);
        this.handler.setLiveListener(this.getLiveListener());


        long t1 = System.currentTimeMillis();
        // The whole stream is read into memory before parsing, so the raw bytes stay available
        // through getResponse(); the measured time covers reading as well as parsing.
        this.response = HttpRequest.readStreamToArray(request.getInputStream());

        HttpRequest.parseXmlResponse(this.response, handler);

        // If the handler was aborted during parsing, neither the return code nor the listener is
        // updated.
        if (handler.isActive()) {
            long t2 = System.currentTimeMillis();
            Log.v("TripRequest", "Parsing took " + (t2 - t1) + "ms.");

            lastServerID = handler.getServerID();

            for (int i = 0; i < trips.size(); i++) {
                Trip trip = trips.get(i);
                trip.setSessionId(handler.getSessionID());
                trip.setRequestId(handler.getRequestID());
                // The result index is the trip's zero-based position in the list, which the
                // elevation-profile command later uses to pick a trip.
                trip.setResultIndex(i);
            }

            setReturnCode(request.getReturnCode());

            if (listener != null) {
                listener.onResponseReceived(this);
            }
        }
    }

    /**
     * The time and the arrival flag are always set together; true makes generateUrl() add
     * itdTripDateTimeDepArr=arr, so the time is read as an arrival time.
     */
    public void setCalcTime(long newCalcTime, boolean arrivalTime) {
        this.calcTime = newCalcTime;
        this.isArrivalTime = arrivalTime;
    }

    public void setDestination(Odv newDestination) {
        destination = newDestination;
    }

    public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime) {
        this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
    }

    public void setListener(IHttpListener listener) {
        this.listener = listener;
    }

    public void setNumberOfTrips(int newNumberOfTrips) {
        numberOfTrips = newNumberOfTrips;
    }

    public void setOrigin(Odv newOrigin) {
        origin = newOrigin;
    }

    public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters) {
        this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
    }

    public void setUseRealtime(boolean useRealtime) {
        this.useRealtime = useRealtime;
    }

    public void start() {
        String url = generateUrl();

        // Origin and destination are read for tracking before sending, so both must be non-null,
        // just as for generateUrl().
        StateManager.getInstance().trackEvent("TripRequest", "OriginType", origin.getType(), 1);
        String s = origin.getFullName() + " [" + origin.getType() + ";" + origin.getID() + "]";
        StateManager.getInstance().trackEvent("TripRequest", "Origin", s, 1);

        StateManager.getInstance().trackEvent("TripRequest", "DestinationType", destination.getType(), 1);
        s = destination.getFullName() + " [" + destination.getType() + ";" + destination.getID() + "]";
        StateManager.getInstance().trackEvent("TripRequest", "Destination", s, 1);

        String settings = ProfileManager.getInstance().getTripParameterString();
        StateManager.getInstance().trackEvent("TripRequest", "Settings", settings, 1);

        // Set active before sending so that onResponseReceived passes its isActive() check.
        setActive(true);
        HttpRequest.request(url, this);
    }

    /*
     * Starts the request with an already built request URL.
     */
    public void start(String requestUrl) {
        // Skips URL generation and the tracking events, so origin and destination need not be set.
        setActive(true);
        HttpRequest.request(requestUrl, this);
    }

    public String toDescriptiveString() {
        // Origin and destination must be non-null here as well.
        return "CalcTime: " + DateTimeHelper.getTimeStringHHMMSS(calcTime) + " orig: " + getOrigin()
                .getFullName() + " dest: " + getDestination().getFullName() + " parameters: " + getAdditionalParametersAsString();
    }
}
