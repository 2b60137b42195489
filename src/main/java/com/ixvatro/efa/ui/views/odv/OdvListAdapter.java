/*
 * Adapts a list of Odv entries for an Android list. Entries whose type is "unknown" are dropped.
 * Unless the app config asks for server order, add() places each entry by match quality and name,
 * while addUnfiltered() always appends. getView() builds or reuses an OdvView per row and attaches
 * the shared click listener to normal rows only. isEnabled() disables header rows.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

public class OdvListAdapter extends ArrayAdapter<Odv> {

	private View.OnClickListener listener=null; 

	public OdvListAdapter(Context context) {
		super(context,0);
	}
	
	@Override
	public void add(Odv o) {
		if(o==null)
			return;
		
		// Null and "unknown" entries never reach the list, in both add paths.
		if(o.getType().equals("unknown"))
			return;
		
		if(!"SERVER_ORDER".equalsIgnoreCase(AppConfig.getInstance().OdvSuggest_SortedBy)) {
			//keep the list sorted by match quality (descending), then by name
			boolean done=false;
			// A linear scan inserts before the first item that ranks lower. For qualities [900,
			// 500], a new 700 entry goes in at index 1. With equal quality and equal name it lands
			// after the existing ones.
			for(int i=0;i<getCount();i++) {
				Odv v=getItem(i);
				if(o.getMatchQuality()>v.getMatchQuality() ||
				  (o.getMatchQuality()==v.getMatchQuality() && o.getName().compareTo(v.getName())<0)) {
					insert(o, i);
					done=true;
					break;
				}
			}
			if(!done)
				super.add(o);
			return;
		}
		
		super.add(o);
	}
	
	/**
	 * Skips the sort order, so a caller can keep its own order, such as header rows followed by
	 * their entries.
	 */
	public void addUnfiltered(Odv o) {
		if(o==null)
			return;
		
		if(o.getType().equals("unknown"))
			return;
		
		super.add(o);
	}
	
	/**
	 * Returning false makes the list ask isEnabled() for each row, which lets header rows be
	 * disabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	public View.OnClickListener getListener() {
		return listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    final Odv o = getItem(position);
	    
	    View v = null;
	    if (convertView == null) {
	    	OdvView odvView = new OdvView(getContext(), R.layout.odv_view);
	    	v = odvView;
	    	odvView.setOdv(o);
	    	odvView.setPadding(0, 5, 0, 5);
	    	// A new view for a header or "DeleteLastOdvs" row is simply left without a listener.
	    	// Only recycled views need an explicit reset.
	    	if(!o.getType().equals(Odv.TYPE_HEADER) && !o.getType().equals("DeleteLastOdvs"))
	    		odvView.setOnClickListener(listener);
	    }
	    else {
	    	((OdvView)convertView).setOdv(o);
	    	// A recycled view gets the listener for normal rows and has it cleared for header
	    	// and "DeleteLastOdvs" rows.
	    	if(!o.getType().equals(Odv.TYPE_HEADER) && !o.getType().equals("DeleteLastOdvs"))
	    		convertView.setOnClickListener(listener);
	    	else {
	    		convertView.setOnClickListener(null);
	    		convertView.setClickable(false);
	    	}
	    	convertView.setPadding(0, 5, 0, 5);
	    	convertView.requestLayout();
	    	v = convertView;
	    }
	    
	    return v;
	}
	
	@Override
	public boolean isEnabled(int position) {
	    // Positions out of range count as disabled rather than throwing.
	    if (position >= 0 && position < getCount()) {
	    	Odv o = getItem(position);
	    	if(!o.getType().equals(Odv.TYPE_HEADER))
	    		return true;
	    }
	    
	    return false;
	}
	
	public void setViewOnClickListener(View.OnClickListener l) {
		listener = l;
	}

}
