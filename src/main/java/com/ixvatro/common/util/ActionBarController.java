package com.ixvatro.common.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Manages the action views (buttons, progress views) shown in the action container of a
 * self-made action bar inside the given parent view.
 */
public class ActionBarController {

	private final ViewGroup actionContainer;
	private int paddingLeft, paddingTop, paddingRight, paddingBottom;
	private int actionMargin = 0;

	/**
	 * @param parent view holding the action bar
	 * @param iconId id of the bar's icon view
	 * @param titleId id of the bar's title view, -1 if it has none
	 * @param actionContainerId id of the view group that takes the actions
	 */
	public ActionBarController(View parent, int iconId, int titleId, int actionContainerId) {
		actionContainer = parent == null ? null : (ViewGroup) parent.findViewById(actionContainerId);
	}

	/** Padding in pixels applied to each action added later. */
	public void setActionPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	/** Margin in pixels left of each action added later. */
	public void setActionMargin(int margin) {
		actionMargin = margin;
	}

	/** Adds the action with wrap-content width; atFront puts it before the existing actions. */
	public void addAction(View action, boolean atFront) {
		addAction(action, LinearLayout.LayoutParams.WRAP_CONTENT, atFront);
	}

	/** Adds the action with the given width (pixels or a LayoutParams constant). */
	public void addAction(View action, int width, boolean atFront) {
		if (actionContainer == null || action == null)
			return;
		if (action.getParent() instanceof ViewGroup)
			((ViewGroup) action.getParent()).removeView(action);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = actionMargin;
		action.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		if (atFront)
			actionContainer.addView(action, 0, params);
		else
			actionContainer.addView(action, params);
		actionContainer.setVisibility(View.VISIBLE);
	}

	public void removeAction(View action) {
		if (actionContainer != null && action != null)
			actionContainer.removeView(action);
	}

	/** Removes all actions. */
	public void clear() {
		if (actionContainer != null)
			actionContainer.removeAllViews();
	}

	/** Lays out and redraws the action bar. */
	public void refresh() {
		if (actionContainer != null) {
			actionContainer.requestLayout();
			actionContainer.invalidate();
		}
	}
}
