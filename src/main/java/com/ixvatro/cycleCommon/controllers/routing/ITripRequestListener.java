/*
 * Declares callbacks a trip request reports through: errors, calculation start, calculated trips,
 * and each request's start.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

public interface ITripRequestListener {
    void onError(String errorMessage);
    void onTripCalculationStarted();
    void onNewTripsCalculated(List<Trip> trips);
    void onRequestStarted(long id, Odv from, Odv to);
}
