/*
 * Spins the image continuously while the reported progress is below the total, and stops the spin
 * once it is reached. The rotation is created only once per run, so repeated setProgress calls do
 * not restart it. Detaching from the window also stops it.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Quick progress view for inserting into some layout
 */
public class ProgressView extends ImageView {

	private RotateAnimation rotateAnimation;

	public ProgressView(Context context) {
		super(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Display the progress view animated or not, depending on current and total
	 * progress
	 */
	public void setProgress(long progress, long total) {
		this.postInvalidate();

		if (progress < total) {
			// A null field means no spin is running, so further progress updates leave the current
			// animation alone.
			if (rotateAnimation == null) {
				// rotate animation
				rotateAnimation = new RotateAnimation(0f, 355f, 1, 0.5f, 1, 0.5f);
				rotateAnimation.setDuration(1000);
				rotateAnimation.setInterpolator(new LinearInterpolator());
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				rotateAnimation.setFillAfter(true);

				startAnimation(rotateAnimation);
			}
		} else {
			if (rotateAnimation != null) {
				// Clearing the field allows the next setProgress below total to start a fresh
				// rotation.
				clearAnimation();
				rotateAnimation = null;
			}
		}
	}
	
	public void setDrawable(int resId) {
		// Sets the background, not the image content.
		this.setBackgroundResource(resId);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (rotateAnimation != null) {
			clearAnimation();
			rotateAnimation = null;
		}
	}
}
