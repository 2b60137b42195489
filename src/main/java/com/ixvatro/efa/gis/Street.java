package com.ixvatro.efa.gis;

/**
 * A GIS line: a street or another line feature.
 */
public class Street extends GISObject {
}
