/*
 * Draws a clickable section header. On top of the normal text it draws a white one-pixel vertical
 * line near the right edge, and a "+" or "-" marker in the strip to the right of that line. The
 * marker is "-" when the checked flag is set; setChecked changes the flag and asks for a redraw.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CyclePathDetailsSectionHeader extends TextView {

	boolean checked = false;

	Paint paint = null;
	String checkedString = null;

	public CyclePathDetailsSectionHeader(Context context) {
		super(context);
		init();
	}

	public CyclePathDetailsSectionHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CyclePathDetailsSectionHeader(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.setClickable(true);

		paint = new Paint();

		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);

		// The marker uses the view's text size as it is at construction; a later size change on
		// the view does not reach this paint.
		paint.setTextSize(this.getTextSize());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The right strip is the view height plus 20 pixels wide. For a 300x40 view, the line is
		// at x = 240 and the strip is 60 wide.
		int separatorOffset = this.getHeight() + 20;
		
		//Draw a separator
		canvas.drawRect(this.getWidth() - separatorOffset, 0,
				this.getWidth() - separatorOffset + 1, this.getHeight(), paint);

		if (checked)
			checkedString = "-";
		else
			checkedString = "+";

		int y = this.getHeight();

		float txtWidth = paint.measureText(checkedString, 0,
				checkedString.length());

		float txtHeight = paint.getFontMetricsInt().descent
				- paint.getFontMetricsInt().ascent;

		// The marker is centered in the strip. For the 300x40 example, x = 300 - 30 - txtWidth /
		// 2. The integer division drops half a pixel when the offset is odd.
		int x = (int) (this.getWidth() - separatorOffset / 2 - (txtWidth / 2));

		y = (int) (this.getHeight() / 2 + (txtHeight / 2));

		canvas.drawText(checkedString, x, y, paint);

	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		postInvalidate();
	}

}
