package com.ixvatro.common.map.tooltip;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One clickable line of text in a TooltipWithClickableItems.
 */
public class TooltipItem {

	private static final int PADDING = 10;

	private final String text;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** where the item was drawn last, for hit testing */
	private final Rect bounds = new Rect();

	public TooltipItem(String text) {
		this.text = text;
	}

	/** the paint the item is measured and drawn with */
	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public int getWidth() {
		return (int) paint.measureText(text);
	}

	public int getHeight() {
		return (int) (-paint.ascent() + paint.descent()) + 2 * PADDING;
	}

	/**
	 * Draws the item with its top left corner at x,y.
	 * @return the y below the item
	 */
	public int draw(Canvas canvas, int x, int y) {
		int height = getHeight();
		canvas.drawText(text, x, y + PADDING - paint.ascent(), paint);
		bounds.set(x - PADDING, y, x + getWidth() + PADDING, y + height);
		return y + height;
	}

	/** true, if the position lies on the item as last drawn */
	public boolean onClicked(int x, int y) {
		return bounds.contains(x, y);
	}
}
