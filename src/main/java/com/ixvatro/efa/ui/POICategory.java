package com.ixvatro.efa.ui;

/**
 * A POI category of the map (index, name, drawing classes, visibility). The same category as the
 * cycle app's com.ixvatro.cycleCommon.util.POICategory, taken over from there.
 */
public class POICategory extends com.ixvatro.cycleCommon.util.POICategory {
}
