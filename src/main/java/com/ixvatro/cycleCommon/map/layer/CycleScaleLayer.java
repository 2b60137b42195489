/*
 * Draws the map scale bar in the lower right corner, with a thick outline in a chosen color (white
 * by default) beneath it. In the normal build it draws only the two outline lines and leaves the
 * bar and its label to ScaleLayer. In the fair build it draws the outline, bar, label and end
 * ticks itself.
 */
package com.ixvatro.cycleCommon.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.ScaleLayer;
import com.ixvatro.common.util.AppConfig;

public class CycleScaleLayer extends ScaleLayer {
	Paint outlinePaint = new Paint();
	int color = Color.WHITE;

	public CycleScaleLayer(MapConfiguration mapConfig, int color,
			Context context) {
		super(mapConfig, context);
		// The color is stored before initPaint runs, because initPaint reads it. The other
		// constructor keeps white.
		this.color = color;
		initPaint();
	}

	public CycleScaleLayer(MapConfiguration mapConfig, Context context) {
		super(mapConfig, context);
		initPaint();
	}

	private void initPaint() {
		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setColor(color);

		// Dense screens and the fair build get a 22 px outline stroke, about double the 11 px used
		// otherwise.
		if (displayDensity > 1.5f || AppConfig.getInstance().IsFairVersion) {
			outlinePaint.setStrokeWidth(22);
			outlinePaint.setTextSize(22);
		} else {
			outlinePaint.setStrokeWidth(11);
			outlinePaint.setTextSize(12);
		}

		// The fair build draws its own label in drawLayer, so it also thickens the inherited bar
		// paint and enlarges its text.
		if (AppConfig.getInstance().IsFairVersion) {
			paint.setStrokeWidth(5);
			paint.setTextSize(22);
		}
	}

	@Override
	public void drawLayer(Canvas canvas) {
		if (!AppConfig.getInstance().IsFairVersion) {
			// bottom right
			int x = getWidth() - 20;
			int y = (int) (getHeight() - 20 * sizeMultiplicator);

			// The bar runs leftward from x for the current zoom level's scale value times
			// getFactorX. The outline starts 5 px before the bar and ends 5 px after it.
			int startX = (int) (x - scales[zoomlevel] * getFactorX());
			//upper
			canvas.drawLine(startX - 5, y, x + 5, y, outlinePaint);
			//lower
			canvas.drawLine(startX - 5, y + 8 * sizeMultiplicator, x + 5, y + 8
					* sizeMultiplicator, outlinePaint);
			// The superclass draws the bar over the outline, so this call must come after the
			// outline lines.
			super.drawLayer(canvas);
		} else {
			// bottom right
			int x = getWidth() - 20;
			// This is a fixed 30 px offset, not scaled by sizeMultiplicator as in the other
			// branch.
			int y = (int) (getHeight() - 30);

			int startX = (int) (x - scales[zoomlevel] * getFactorX());
			//upper
			canvas.drawLine(startX - 5, y, x + 5, y, outlinePaint);
			//lower
			canvas.drawLine(startX - 5, y + 16, x + 5, y + 16, outlinePaint);
			String unit;
			startX = (int) (x - scales[zoomlevel] * getFactorX());
			canvas.drawLine(startX, y, x, y, paint);
			// Values under 1000 are shown in meters and larger ones are divided by 1000 and shown
			// in km; for example, 500 becomes "500 m".
			if (scales[zoomlevel] < 1000) {
				unit = "m";
			} else {
				unit = "km";
			}
			canvas.drawText((scales[zoomlevel] < 1000 ? scales[zoomlevel]
					: scales[zoomlevel] / 1000)
					+ " " + unit, startX + 4, y + 22, paint);
			//left
			canvas.drawLine(startX, y - 10, startX, y + 10, paint);
			//right
			canvas.drawLine(x, y - 10, x, y + 10, paint);
		}
	}
}
