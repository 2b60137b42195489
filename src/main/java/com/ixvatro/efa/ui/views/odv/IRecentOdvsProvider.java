/*
 * Declares how a source of recent and favourite Odv entries is updated, cleared and read back as
 * lists.
 */
package com.ixvatro.efa.ui.views.odv;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;

import java.util.ArrayList;

public interface IRecentOdvsProvider {
	
	public void updateLastOdv(Odv o);
	public void updateFavouriteOdv(Odv o, boolean deleteIfExisting);
	public void removeLastOdvs();
	public ArrayList<Odv> getLastOdvs();
	public ArrayList<FavoriteOdv> getFavouriteOdvs();

}
