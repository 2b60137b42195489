/*
 * Default trip-info hook whose refreshTripInfo leaves the given view unchanged.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.widget.ImageView;

import com.ixvatro.efa.basic.Trip;

public class TripViewCustomizer {

    public void refreshTripInfo(ImageView view, Trip trip, Context context)
    {}
}
