/*
 * Draws a grid of category icons over an image button, with each icon faded or full according to
 * whether its map category is shown. onMeasure reloads the icons from a resource array and scales
 * each one to a quarter of the inner width. It keeps the alpha values already set, adding 255 for
 * any new icon. onDraw lays the icons out in two rows, and setShownCategories replaces the alphas
 * and requests a redraw. Access to alphas is locked on the list itself, so setShownCategories can
 * swap the values while onDraw reads them.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ixvatro.cycleCommon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class POIsButton extends ImageButton {

	List<BitmapDrawable> drawables = new ArrayList<BitmapDrawable>();
	List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * One alpha per icon, same order as the drawables; onDraw reads alphas.get(i) for every
	 * bitmap, so it must be at least as long as bitmaps.
	 */
	List<Integer> alphas = Collections.synchronizedList(new ArrayList<Integer>());
	
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int height;
	private int x;
	private int y;
	private int scaleFactor;

	public POIsButton(Context context) {
		super(context);
		init();
	}

	public POIsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public POIsButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		TypedArray a = getContext().getResources().obtainTypedArray(R.array.map_poi_selection_icons);
		for(int i = 0; i < a.length(); i++) {
			drawables.add((BitmapDrawable) a.getDrawable(i));
			alphas.add(255);
		}
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (alphas) {
			height = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
			x = getPaddingLeft();
			// Subtracting one icon size from half the inner height centres two rows of icons.
			// Example: inner height 100 and icon size 20 put the rows at 30 and 51, plus top
			// padding.
			y = (height / 2) - scaleFactor + getPaddingTop();

			// Draw the icons, four per row
			for (int i = 0; i < bitmaps.size(); i++) {
				int alpha = alphas.get(i);
				paint.setAlpha(alpha);
				canvas.drawBitmap(bitmaps.get(i), x, y, paint);
				x = x + bitmaps.get(i).getWidth() + 1;
				// Wraps once, after the fourth icon; any icons after the eighth continue on the
				// second row.
				if (i == 3) {
					x = getPaddingLeft();
					y = y + bitmaps.get(i).getHeight() + 1;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		// A quarter of the inner width, so four icons fit per row. Example: a width of 200 gives
		// 50-pixel icons.
		scaleFactor = width / 4;

		// re-scale the icons, the width is
		// what matters here
		bitmaps.clear();
		// Measuring keeps the alphas set by setShownCategories.
		List<Integer> previousAlphas;
		synchronized (alphas) {
			previousAlphas = new ArrayList<Integer>(alphas);
			alphas.clear();
		}
		drawables.clear();

		TypedArray a = getContext().getResources().obtainTypedArray(R.array.map_poi_selection_icons);
		for(int i = 0; i < a.length(); i++) {
			drawables.add((BitmapDrawable) a.getDrawable(i));
			// Keeps the alpha at the same index when one exists, otherwise starts the icon fully
			// opaque.
			alphas.add(i < previousAlphas.size() ? previousAlphas.get(i) : 255);
		}
		a.recycle();
		
		for (BitmapDrawable bitmap : drawables) {
			Bitmap b = Bitmap.createScaledBitmap(bitmap.getBitmap(),
					scaleFactor, scaleFactor, false);
			bitmaps.add(b);
		}

	}

	/**
	 * Sets which categories are shown in the map; icons of hidden
	 * categories are drawn faded.
	 * 
	 * @param shownCategories
	 *            one flag per category icon
	 */
	public void setShownCategories(boolean[] shownCategories) {
		synchronized (alphas) {
			alphas.clear();
			// The array should have a flag for every icon, since a shorter list makes onDraw read
			// past its end.
			for (int i = 0; i < shownCategories.length; i++) {
				if (shownCategories[i])
					alphas.add(255);
				else
					alphas.add(96);
			}
		}
	    postInvalidate();
	}
}
