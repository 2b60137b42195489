/*
 * Callback receiving an updated map configuration and its saved XML.
 */
package com.ixvatro.cycleCommon.model;

import com.ixvatro.common.map.layer.MapConfiguration;

public interface MapConfigListener {
	void mapConfigUpdated(MapConfiguration newConfig, String savedXML);
}
