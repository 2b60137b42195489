package com.ixvatro.common.ui.views.tutor;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup that drops down below its anchor, aligned to the anchor's right edge; a touch outside
 * closes it.
 */
public class CustomPopupWindow extends PopupWindow {

	protected final View anchor;
	private int marginTop = 0;
	private int marginRight = 0;

	public CustomPopupWindow(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setMargins(int top, int right) {
		this.marginTop = top;
		this.marginRight = right;
	}

	public void showDropDown() {
		View content = getContentView();
		int width = 0;
		if (content != null) {
			content.measure(View.MeasureSpec.makeMeasureSpec(anchor.getRootView().getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			width = content.getMeasuredWidth();
		}
		showAsDropDown(anchor, anchor.getWidth() - width - marginRight, marginTop);
	}
}
