package com.ixvatro.common.map.layer;

/**
 * A layer of a map view.
 */
public interface ILayer {

	/** set while the map is dragged, so a layer can skip expensive work */
	public void setMoving(boolean moving);
}
