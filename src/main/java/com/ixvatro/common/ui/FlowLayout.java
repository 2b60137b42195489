package com.ixvatro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lays out its children in rows like words in a text, starting a new row when the next child does
 * not fit; rows start at the right edge when right aligned. Long texts can be split into one view
 * per word (clones of a template text view) so they wrap word by word.
 */
public class FlowLayout extends ViewGroup {

	private static final Object CLONE_TAG = new Object();

	private boolean rightAligned = false;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRightAligned(boolean rightAligned) {
		this.rightAligned = rightAligned;
		requestLayout();
	}

	/**
	 * Puts one copy of the template per word of the text in front of the template; the template
	 * itself stays where it is.
	 */
	public void addWordWrapForTextView(String text, TextView template) {
		if (text == null) {
			return;
		}
		int index = indexOfChild(template);
		if (index < 0) {
			index = getChildCount();
		}
		for (String word : text.trim().split("\\s+")) {
			if (word.length() == 0) {
				continue;
			}
			TextView clone = new TextView(getContext());
			clone.setTag(CLONE_TAG);
			clone.setText(word + " ");
			clone.setTextSize(TypedValue.COMPLEX_UNIT_PX, template.getTextSize());
			clone.setTextColor(template.getTextColors());
			clone.setTypeface(template.getTypeface());
			clone.setPadding(template.getPaddingLeft(), template.getPaddingTop(), 0, template.getPaddingBottom());
			addView(clone, index++, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void removeClonedViews() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i).getTag() == CLONE_TAG) {
				removeViewAt(i);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int rowWidth = 0, rowHeight = 0, usedWidth = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth == Integer.MAX_VALUE ? 0 : maxWidth),
					maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), heightMeasureSpec);
			int w = child.getMeasuredWidth();
			if (rowWidth > 0 && rowWidth + w > maxWidth) {
				height += rowHeight;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += w;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			usedWidth = Math.max(usedWidth, rowWidth);
		}
		height += rowHeight;
		int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
				: usedWidth + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				y += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			int left = rightAligned ? r - l - getPaddingRight() - x - w : getPaddingLeft() + x;
			child.layout(left, y, left + w, y + h);
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
