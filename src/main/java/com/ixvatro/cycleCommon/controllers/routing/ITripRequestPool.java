/*
 * Declares a trip request source that takes a listener, departure time, arrival flag and
 * positioned stops, sends requests from parameter maps, tracks the current URL and can abort.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.efa.basic.Odv;

import java.util.Map;

public interface ITripRequestPool {
    void setCallback(ITripRequestListener callback);

    public void request(Map<String, String> params);
    public Long getDepartureTime();
    public boolean isArrival();
    public void setDepartureTime(long time);
    public void setIsArrival(boolean isArrival);
    public void addStop(Odv odv, int position, long id);
    public void clearStops();

    public String getCurrentRequestURL();
    public void setCurrentRequestURL(String url);

    public void abort();
}
