/*
 * An Odv point on a cycle path with an extra id and URL, whose description is always empty and is
 * flagged as interactive. getName never returns null, and getCoords renders the coordinates as
 * "x,y". copy duplicates the inherited Odv fields into a new point but leaves id and url at their
 * defaults.
 */
package com.ixvatro.cycleCommon.model;

import com.ixvatro.efa.basic.Odv;

public class CyclePathPoint extends Odv {
	
	long id = -1;
	String url = "";
	
	public CyclePathPoint() {
		
	}


	public CyclePathPoint(long id) {
		this.id = id;
	}
	
	@Override
	public String getDescription() {
		return "";
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	@Override
	public boolean descriptionIsInteractive() {
		return true;
	}

	public String getCoords() {
		return ""+coordX+","+coordY;
	}
	/* (non-Javadoc)
	 * @see com.ixvatro.efa.basic.Odv#getName()
	 */
	@Override
	public String getName() {
		// Maps a null name to "", so callers can concatenate or compare without a null check.
		return super.getName()==null ? "":super.getName();
	}

	@Override
	public Odv copy() {
		CyclePathPoint retVal =  new CyclePathPoint();
		retVal.setCoordX(this.getCoordX());
		retVal.setCoordY(this.getCoordY());
		retVal.setID(this.getID());
		retVal.setMapName(this.getMapName());
		retVal.setName(this.getName());
		retVal.setOmc(this.getOmc());
		retVal.setPlaceID(this.getPlaceID());
		retVal.setPlaceName(this.getPlaceName());
		retVal.setPoolIndex(this.getPoolIndex());
		retVal.setPlannedTime(this.getPlannedTime());
		retVal.setType(this.getType());
		return retVal;
	}
}
