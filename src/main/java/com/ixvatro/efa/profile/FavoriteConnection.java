/*
 * Extends Connection with a user label and a pinned flag; the label is set at construction and
 * pinned starts false.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/**
 * Stores a connection between two odvs
 *
 */
public class FavoriteConnection extends Connection
{
	private String label;
	/**
	 * Not a constructor argument; only setPinned changes it.
	 */
	private boolean isPinned = false;
	
	public FavoriteConnection(Odv origin, Odv destination, String label)
	{
		super(origin, destination);
		
		this.setLabel(label);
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
