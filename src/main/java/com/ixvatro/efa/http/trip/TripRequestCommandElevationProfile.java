/*
 * Reuses the TripRequest transport to fetch the elevation profile of one trip result from an
 * earlier trip response, named by its session ID, request ID and zero-based result index. The
 * implicit call to the parent's no-argument constructor sets the base URL. generateUrl() builds a
 * command URL with image sizes instead of the trip parameters. onResponseReceived parses the reply
 * with an ElevationRequestResponseHandler into elevationData and then notifies the listener.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;

import org.xml.sax.helpers.DefaultHandler;

public class TripRequestCommandElevationProfile extends TripRequest {
    private final String sessionId;
    private final String requestId;
    private final int index;

    /**
     * A negative value, set through setSize, leaves the matching image parameter out of the URL.
     */
    private int imageWidth = 345;
    private int imageHeight = 400;
    private int imageWidthScaled = 345;
    private int imageHeightScaled = 42;

    private ElevationData elevationData = new ElevationData();

    public TripRequestCommandElevationProfile(String sessionId,
                                              String requestId,
                                              int index) {

        this.sessionId = sessionId;
        this.requestId = requestId;
        this.index = index;

    }

    public String generateUrl() {
        String request = getBaseUrl();

        if (!request.endsWith("/")) request += "/";

        request += "XML_TRIP_REQUEST2?";
        request += "sessionID=" + this.sessionId;
        request += "&requestID=" + this.requestId;
        // %3A is a URL-encoded colon; the index is raised by one, so result index 0 sends
        // "ElevationMultiTripProfile:1".
        request += "&command=ElevationMultiTripProfile%3A" + (this.index + 1);
        request += "&imageFormat=PNG";
        if (imageWidth >= 0) request += "&imageWidth=" + imageWidth;
        if (imageHeight >= 0) request += "&imageHeight=" + imageHeight;
        if (imageWidthScaled >= 0) request += "&imageWidth0=" + imageWidthScaled;
        if (imageHeightScaled >= 0) request += "&imageHeight0=" + imageHeightScaled;
        request += "&addYAxis=1";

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

    public ElevationData getElevationData() {
        return elevationData;
    }

    /**
     * Unlike the parent, it has no isActive() check, so a response is parsed and passed to the
     * listener even after an abort.
     */
    public void onResponseReceived(HttpRequest request) {
        DefaultHandler handler = new ElevationRequestResponseHandler(this.elevationData);

        byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
        HttpRequest.parseXmlResponse(response, handler);

        setReturnCode(request.getReturnCode());

        if (getListener() != null) {
            getListener().onResponseReceived(this);
        }
    }

    public void setElevationData(ElevationData elevationData) {
        this.elevationData = elevationData;
    }

    public void setSize(int width, int height, int thumbWidth, int thumbHeight) {
        this.imageWidth = width;
        this.imageHeight = height;
        this.imageWidthScaled = thumbWidth;
        this.imageHeightScaled = thumbHeight;
    }

    /**
     * Skips the parent's tracking of origin and destination, which this request never sets.
     */
    public void start() {
        String url = generateUrl();
        setActive(true);
        HttpRequest.request(url, this);
    }
}
