package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvatro.common.map.MapSurfaceView;

/**
 * Scale bar in the bottom right corner, with the length in m or km that fits the zoom level.
 */
public class ScaleLayer extends RotatableLayer {

	/** bar length in metres for each zoom level */
	protected int[] scales = new int[0];
	protected Paint paint;
	protected float displayDensity;
	/** size of the bar's parts relative to a medium density screen */
	protected float sizeMultiplicator;

	public ScaleLayer(MapConfiguration mapConfig, Context context) {
		super(context, mapConfig);
		displayDensity = context.getResources().getDisplayMetrics().density;
		// Densities below 1 are raised to 1, so the bar's parts never shrink below their medium
		// density size: 0.75 gives 1, 2.0 gives 2.
		sizeMultiplicator = Math.max(1f, displayDensity);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2 * sizeMultiplicator);
		paint.setTextSize(12 * sizeMultiplicator);
		computeScales();
	}

	@Override
	public void setMapConfig(MapConfiguration mapConfig) {
		super.setMapConfig(mapConfig);
		computeScales();
	}

	/** picks for each zoom level the longest 1, 2 or 5 times 10^n metres under 100 dp */
	private void computeScales() {
		// The array gets one entry per level up to the highest configured one; levels missing in
		// between keep 0 and are not drawn. Without a configuration the array stays empty.
		int max = 0;
		if (mapConfig != null)
			for (Integer level : mapConfig.getZoomlevels().keySet())
				max = Math.max(max, level + 1);
		int[] s = new int[max];
		for (int i = 0; i < max; i++) {
			MapConfiguration.ZoomlevelConfiguration zl = mapConfig.getZoomlevel(i);
			if (zl == null)
				continue;
			// getPixelToWorldFactorX is read as screen pixels per metre, so this is the length in
			// metres of 100 dp, e.g. 0.5 px/m at multiplicator 1 gives 200 m.
			double metres = 100 * sizeMultiplicator / zl.getPixelToWorldFactorX();
			int best = 1;
			// Candidates rise from 1 m to 5 * 10^7 m and still fit an int; the last one not over
			// the limit wins. Below 1 m the bar stays 1 m and is longer than 100 dp.
			for (int m = 1; m <= 10000000; m *= 10)
				for (int f : new int[] { 1, 2, 5 })
					if (f * m <= metres)
						best = f * m;
			s[i] = best;
		}
		scales = s;
	}

	/** screen pixels per metre at the current zoom level */
	protected double getFactorX() {
		if (mapConfig == null || mapConfig.getZoomlevel(zoomlevel) == null)
			return 0;
		return mapConfig.getZoomlevel(zoomlevel).getPixelToWorldFactorX();
	}

	/** the configuration may have been loaded since; a level without a scale is not drawn */
	@Override
	public void draw(Canvas canvas, MapSurfaceView view) {
		// The scales are rebuilt when their count differs from the configuration's number of zoom
		// levels.
		if (mapConfig != null && scales.length != mapConfig.getNumberOfZoomlevels())
			computeScales();
		int level = view.getZoomlevel();
		if (level >= 0 && level < scales.length && scales[level] > 0)
			super.draw(canvas, view);
	}

	@Override
	public boolean isRotatable() {
		return false;
	}

	@Override
	public void drawLayer(Canvas canvas) {
		if (zoomlevel < 0 || zoomlevel >= scales.length || scales[zoomlevel] == 0)
			return;
		int x = getWidth() - 20;
		int y = (int) (getHeight() - 20 * sizeMultiplicator);
		// The bar is the scale's length in pixels, e.g. 200 m at 0.5 px/m is 100 px ending 20 px
		// from the right edge.
		int startX = (int) (x - scales[zoomlevel] * getFactorX());
		canvas.drawLine(startX, y, x, y, paint);
		canvas.drawLine(startX, y - 5 * sizeMultiplicator, startX, y + 5 * sizeMultiplicator, paint);
		canvas.drawLine(x, y - 5 * sizeMultiplicator, x, y + 5 * sizeMultiplicator, paint);
		int value = scales[zoomlevel];
		// Every value from 1000 up is a multiple of 1000, so the integer division loses nothing:
		// 2000 shows "2 km".
		String text = value < 1000 ? value + " m" : value / 1000 + " km";
		canvas.drawText(text, startX + 4, y - 4 * sizeMultiplicator, paint);
	}
}
