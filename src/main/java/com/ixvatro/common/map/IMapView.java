/*
 * Declares what other map code may ask of a map view: its zoom level, configuration, rotation and
 * layers, whether it has moved, and commands to pan by pixels or coordinates, fling, zoom and
 * request a redraw.
 */
package com.ixvatro.common.map;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;

import java.util.List;

public interface IMapView {

	public int getZoomlevel();
	
	public MapConfiguration getConfig();

	public boolean hasMoved();
	
	public void setHasMoved( boolean hasMoved );
	
	public boolean isMapRotationEnabled();
	
	public float getRotation();
	
	public void setMoving( boolean moving );
	
	public void setScaleFactor( double scaleFactor );
	
	public void moveViewByPixels( double x, double y );
	
	public void moveView( double longitude, double latitude );
	
	public void fling( float vx, float vy );
	
	public void postInvalidate();
	
	public void zoomOut();
	
	public void zoomIn();
	
	public void zoomInToLocation( float longitude, float latitude );

	public List<RotatableLayer> getLayers();
}
