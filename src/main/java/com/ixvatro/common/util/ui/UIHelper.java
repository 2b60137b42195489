package com.ixvatro.common.util.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Small helpers for building views in code.
 */
public class UIHelper {

	/** When set, views built in code mark their bounds with colours. */
	public static boolean UI_DEBUGGING_ENABLED = false;

	private static final float CONTAINER_PADDING_DP = 10f;

	public static float convertDpToPixel(float dp, Context context) {
		// Example: 10 dp at density 2.0 gives 20.0 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static int convertDpToPixelAsInt(float dp, Context context) {
		// Rounds to the nearest pixel, so 1.5 px becomes 2.
		return Math.round(convertDpToPixel(dp, context));
	}

	/** Padding in pixels between a container's edge and its content. */
	public static float getContainerPadding(Context context) {
		return convertDpToPixel(CONTAINER_PADDING_DP, context);
	}

	/** An id that no view in the hierarchy of the given view uses yet. */
	public static int findUnusedId(View view) {
		View root = view.getRootView();
		// Counts upward until neither the root's hierarchy nor the view's own subtree holds the
		// id. The id is free only at the time of the call, so two calls before it is assigned
		// return the same value.
		int id = 0x00FFFFF0;
		while (root.findViewById(id) != null || view.findViewById(id) != null)
			id++;
		return id;
	}

	/** A thin horizontal line spanning the parent's width. */
	public static View generateSeparatorView(Context context) {
		View separator = new View(context);
		separator.setBackgroundColor(Color.LTGRAY);
		separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				Math.max(1, convertDpToPixelAsInt(1, context))));
		return separator;
	}

	public static LinearLayout.LayoutParams generateLLParamsWrapContentMatchParent() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	public static LinearLayout.LayoutParams generateLLParamsMatchParentWrapContent() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
}
