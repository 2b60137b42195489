package com.ixvatro.efa.gis;

/**
 * A GIS area (polygon), e.g. a building or park outline.
 */
public class Area extends GISObject {
}
