/*
 * Shows a download percentage as white bold text centered over the view's background. setProgress
 * turns byte counts into a whole percent, measures the text, and asks for a redraw that onDraw
 * paints. startAnimation and stopAnimation swap the background between the rotating progress
 * animation and the static no-progress drawable.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;

public class CyclePathDownloadProgressView extends ImageView {


	private String textProgress;
	private int textHeight;
	Paint paint = new Paint();

	public CyclePathDownloadProgressView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CyclePathDownloadProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CyclePathDownloadProgressView(Context context) {
		super(context);
		init();
	}

	public void setProgress(long currentProgress, long maxProgress) {


        // Float division, then the cast truncates: 250 of 1000 gives "25", and 999 of 1000 gives
        // 99.9, shown as "99". With maxProgress 0, the float result is Infinity or NaN, which
        // casts to Integer.MAX_VALUE or 0.
        final int percentage = (int) ((float) currentProgress / (float) maxProgress * 100F);
        this.textProgress = String.valueOf(percentage);

        Rect bounds = new Rect();
        paint.getTextBounds(textProgress, 0 , textProgress.length(), bounds);
        // The glyph height is kept for onDraw. Align.CENTER only centers horizontally, so the
        // baseline is moved down by half this height to center the text vertically.
        this.textHeight = Math.abs(bounds.top - bounds.bottom);
		postInvalidate();
	}

	public void startAnimation() {
		this.setBackgroundResource(R.anim.progressbar_rotation);
		// The check runs only start() when the inflated background is an AnimationDrawable, so the
		// cast cannot fail.
		if (this.getBackground() instanceof AnimationDrawable) {
			AnimationDrawable iv = (AnimationDrawable) getBackground();
			iv.start();
		}
	}

	public void stopAnimation() {
		if (this.getBackground() instanceof AnimationDrawable) {
			AnimationDrawable iv = (AnimationDrawable) getBackground();
			iv.stop();
		}
		this.setBackgroundResource(R.drawable.progressbar_no_progress);
	}

	private void init() {
		//init text
        final float px = UIHelper.convertDpToPixel(16, getContext());
		paint.setTextSize(px);
		paint.setTextAlign(Align.CENTER);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setColor(Color.WHITE);

		this.setScaleType(ScaleType.CENTER);

		this.setBackgroundResource(R.drawable.progressbar_no_progress);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until setProgress has been called at least once.
		if (this.textProgress != null && textHeight != 0){
			canvas.drawText(this.textProgress, getWidth() / 2, (getHeight() / 2) + (this.textHeight / 2), paint);
			}
	}

}
