/*
 * Extends Odv with a user label and a pinned flag. Both copy constructors copy the same ten
 * location fields. Copying a FavoriteOdv carries its label over, while a plain Odv gets its name
 * as the label. Pinned is never copied and always starts false.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

public class FavoriteOdv extends Odv
{
	private String label;
	private boolean isPinned = false;
	
	public FavoriteOdv()
	{
		super();
		this.isPinned = false;
		this.label = null;
	}
	
	public FavoriteOdv(FavoriteOdv odv)
	{
		super();
		
		this.setCoords(odv.getCoordX(), odv.getCoordY());
		this.setID(odv.getID());
		this.setMapName(odv.getMapName());
		this.setName(odv.getName());
		this.setOmc(odv.getOmc());
		this.setPlaceID(odv.getPlaceID());
		this.setPlaceName(odv.getPlaceName());
		this.setPoolIndex(odv.getPoolIndex());
		this.setStatelessID(odv.getStatelessID());
		this.setType(odv.getType());
		this.setLabel(odv.getLabel());
	}

	/**
	 * The label comes from the source's name, so an Odv named "Main St" becomes a favorite
	 * labelled "Main St" until setLabel changes it.
	 */
	public FavoriteOdv(Odv odv)
	{
		super();
		
		this.setCoords(odv.getCoordX(), odv.getCoordY());
		this.setID(odv.getID());
		this.setMapName(odv.getMapName());
		this.setName(odv.getName());
		this.setOmc(odv.getOmc());
		this.setPlaceID(odv.getPlaceID());
		this.setPlaceName(odv.getPlaceName());
		this.setPoolIndex(odv.getPoolIndex());
		this.setStatelessID(odv.getStatelessID());
		this.setType(odv.getType());
		this.setLabel(odv.getName());
	}
	
	public String getLabel()
	{
		return this.label;
	}
	
	public boolean isPinned() {
		return this.isPinned;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setPinned(boolean isPinned) {
		this.isPinned = isPinned;
	}
}
