/*
 * Keeps LineStatus items sorted as they are added and shows each one as a LineStatusView. add
 * walks the current items and inserts the new one before the first item it should come before,
 * falling back to appending at the end. The order is favourites first, then lower MOT type, then
 * line number, then line name. getLineNumberPart supplies that number and caches it per name.
 * getView builds or reuses a row view and hands it the two listeners stored here, so they should
 * be set before rows are produced.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;

public class LineStatusListAdapter extends ArrayAdapter<LineStatus> {
	/** Maps line name (e.g. S15) to integer value. Buffering. */
	private final HashMap<String, Integer> lineToNumber = new HashMap<String, Integer>();
	
	/** Listener, forwarded to all created views. */
	private View.OnClickListener listener = null;
	/** Listener, forwarded to all created views. */
	private LineStatusView.ToggleLineStatusListener toggleListener = null;
	
	public LineStatusListAdapter(Context context) {
		super(context, 0);
	}
	
	@Override
	public synchronized void add(LineStatus lineStatus) {
		boolean isAdded = false;
		// An item is inserted only where it sorts strictly earlier, so an item equal to existing
		// ones lands after them.
		for (int i = 0; i < getCount(); i++) {
			LineStatus ls = getItem(i);
			
			// first favorites
			if (lineStatus.isFavorite() && !ls.isFavorite()) {
				insert(lineStatus, i);
				isAdded = true;
				break;
			} else if (!lineStatus.isFavorite() && ls.isFavorite()) {
				continue;
			}
			
			// then MOT type
			if (lineStatus.getLine().getMotType() < ls.getLine().getMotType()) {
				insert(lineStatus, i);
				isAdded = true;
				break;
			} else if (lineStatus.getLine().getMotType() > ls.getLine().getMotType()) {
				continue;
			}
			
			// then line number / name
			int l1 = getLineNumberPart(lineStatus.getLine().getName());
			int l2 = getLineNumberPart(ls.getLine().getName());
			if (l1 != -1 && l2 != -1) {
				if (l1 < l2) {
					insert(lineStatus, i);
					isAdded = true;
					break;
				}
			} else if (l1 != -1 && l2 == -1) {
				insert(lineStatus, i);
				isAdded = true;
				break;
			} else if (l1 == -1 && l2 == -1) {
				if (lineStatus.getLine().getName().compareTo(ls.getLine().getName()) < 0) {
					insert(lineStatus, i);
					isAdded = true;
					break;
				}
			}
		}
		
		
		if (!isAdded)
			super.add(lineStatus);
	}
	
	/**
	 * A leading number is found by cutting characters off the end until the rest parses ("3A"
	 * gives 3). Failing that, characters are cut off the start ("S15" gives 15). A name with the
	 * number in the middle, such as "S15X", gets -1. Every result, including -1, is cached by
	 * name.
	 */
	protected int getLineNumberPart(String lineName) {
		// lookup buffered value
		if (lineToNumber.containsKey(lineName))
			return lineToNumber.get(lineName);
		
		// try to extract number from that string
		int n;
		String s = lineName;
		boolean done = false;
		// first parse a leading number
		n = -1;
		while (!done && s.length() > 0) {
			try {
				n = Integer.parseInt(s);
				done = true;
			} catch (NumberFormatException e) {
				s = s.substring(0, s.length()-1);
			}
		}
		
		// then a trailing number (e.g. "S15")
		if (!done) {
			s = lineName;
			while (!done && s.length() > 0) {
				try {
					n = Integer.parseInt(s);
					done = true;
				} catch (NumberFormatException e) {
					s = s.substring(1, s.length());
				}
			}
		}
		
		// buffer
		if (!done) 
			n = -1;
		lineToNumber.put(lineName, n);
		
		return n;
	}
	
	public View.OnClickListener getListener() {
		return listener;
	}
	
	public LineStatusView.ToggleLineStatusListener getToggleListener() {
		return toggleListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LineStatus ls = getItem(position);
		
		LineStatusView lsv;
		// Casting assumes any recycled view was created by this adapter.
		if (convertView == null)
			lsv = new LineStatusView(getContext());
		else
			lsv = (LineStatusView) convertView;
		
		lsv.setLineStatus(ls);
		lsv.setOnClickListener(listener);
		lsv.setToggleFavoriteListener(toggleListener);
		lsv.setPadding(5, 5, 5, 10);
		
		return lsv;
	}
	
	public void setToggleListener(LineStatusView.ToggleLineStatusListener toggleListener) {
		this.toggleListener = toggleListener;
	}
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
}
