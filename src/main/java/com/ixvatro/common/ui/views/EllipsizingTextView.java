package com.ixvatro.common.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that ends its last visible line with an ellipsis whenever the line count is limited.
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setMaxLines(int maxLines) {
		setEllipsize(maxLines == Integer.MAX_VALUE ? null : TextUtils.TruncateAt.END);
		super.setMaxLines(maxLines);
	}
}
