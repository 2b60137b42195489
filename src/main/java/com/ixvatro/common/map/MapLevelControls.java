/*
 * Shows a vertical column of levels between a "+" button and a "-" button, with the current level
 * marked, and reports button-driven changes to an optional listener. setRange rebuilds every child
 * view, and setLevel calls it again with the stored bounds, so each level change redraws the whole
 * column.
 */
package com.ixvatro.common.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MapLevelControls extends LinearLayout {
	
	public interface MapLevelControlListener {
		public void onLevelChanged(int newLevel);
	}

	private MapLevelControlListener listener = null;
	
	private int minLevel;
	private int maxLevel;
	
	private int level;
	
	public MapLevelControls(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);	
	}
	
	public MapLevelControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	public MapLevelControlListener getListener() {
		return listener;
	}

	/**
	 * Calling this before setRange builds a column from the default bounds 0 to 0.
	 */
	public void setLevel(int level) {
		this.level = level;
		this.setRange(minLevel, maxLevel);
	}

	public void setListener(MapLevelControlListener listener) {
		this.listener = listener;
	}
	
	public void setRange( final int minLevel, final int maxLevel ) {
		this.removeAllViews();
		
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		
		Button plus = new Button( this.getContext() );
		plus.setText("+");
		plus.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks at the top level do nothing; otherwise setLevel redraws first and the
				// listener then receives the new level.
				if ( level < maxLevel ) {
					setLevel(level+1);
					if ( listener != null ) listener.onLevelChanged( level );
				}
			}
		});
		
		this.addView(plus);
		
		// Levels run from maxLevel down to minLevel; with range 1 to 3 and level 2 the column
		// reads +, 3, > 2, 1, -. Level 0 is labelled EG.
		for ( int i=maxLevel; i >= minLevel; --i ) {
			TextView tv = new TextView( this.getContext() );
			tv.setLayoutParams( 
					new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
			tv.setGravity( Gravity.CENTER_HORIZONTAL );
			String s = "" + i;
			if ( i == 0 ) s = "EG";
			tv.setText(s);
			if ( level == i ) tv.setText("> "+s);
			this.addView(tv);
		}
		
		Button minus = new Button( this.getContext() );
		minus.setText("-");
		minus.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( level > minLevel ) {
					setLevel(level-1);
					if ( listener != null ) listener.onLevelChanged( level );
				}
			}
		});
		
		this.addView(minus);
	}
}
