package com.ixvatro.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A page shown by the OverlayController; it is told when it becomes the top page and when it
 * leaves the front. Subclasses refresh or release their content there.
 */
public class OverlayView extends LinearLayout {

	public OverlayView(Context context) {
		super(context);
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onComingToFront() {
	}

	public void onGoingInBackground() {
	}
}
