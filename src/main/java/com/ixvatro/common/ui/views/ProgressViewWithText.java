package com.ixvatro.common.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small spinning progress indicator followed by a text, e.g. for an action bar.
 */
public class ProgressViewWithText extends LinearLayout {

	private final TextView text;

	public ProgressViewWithText(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setIndeterminate(true);
		addView(progress);
		text = new TextView(context);
		text.setPadding(10, 0, 0, 0);
		addView(text);
	}

	public void setText(int resId) {
		text.setText(resId);
	}
}
