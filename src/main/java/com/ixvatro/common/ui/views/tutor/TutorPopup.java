package com.ixvatro.common.ui.views.tutor;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Hint popup below an anchor; views added to it are stacked vertically on a dark background.
 */
public class TutorPopup extends CustomPopupWindow {

	private final LinearLayout container;

	public TutorPopup(View anchor) {
		super(anchor);
		container = new LinearLayout(anchor.getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(0xee333333);
		container.setPadding(10, 10, 10, 10);
		setContentView(container);
	}

	public void addView(View view) {
		container.addView(view);
	}

	public void show() {
		showDropDown();
	}
}
