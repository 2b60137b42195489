/*
 * Shows a text at full opacity for one second, then fades it out over half a second and hides the
 * view. Each setFadeOutText call cancels any pending or running fade, makes the view visible, sets
 * the text and schedules the fade again, so quick successive calls keep the newest text on screen
 * for the full delay. init builds the shared fade animation and the Runnable that starts it, and
 * every constructor runs it before setFadeOutText can use them.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class FadeOutTextView extends TextView {

	/**
	 * Both values are in milliseconds: the text stays 1000 ms before the 500 ms fade starts.
	 */
	private static final int FADE_OUT_EFFECT_DELAY = 1000;
	private static final int FADE_OUT_ANIMATION_DURATION = 500;

	AlphaAnimation fadeOut = null;

	Handler delayHandler = new Handler();
	Runnable animationRunnable = null;

	public FadeOutTextView(Context context) {
		super(context);
		init();
	}

	public FadeOutTextView(Context context, AttributeSet as) {
		super(context, as);
		init();
	}

	public FadeOutTextView(Context context, AttributeSet as, int style) {
		super(context, as, style);
		init();
	}

	public void setFadeOutText(String text) {
		// Removing the pending Runnable first means only one fade is ever queued per view.
		delayHandler.removeCallbacks(animationRunnable);
		// Stops a fade that is already running so the new text shows at full alpha.
		clearAnimation();
		setVisibility(View.VISIBLE);
		setText(text);
		delayHandler.postDelayed(animationRunnable, FADE_OUT_EFFECT_DELAY);
	}
	
	public void setFadeOutText(int resid) {
		delayHandler.removeCallbacks(animationRunnable);
		clearAnimation();
		setVisibility(View.VISIBLE);
		setText(resid);
		delayHandler.postDelayed(animationRunnable, FADE_OUT_EFFECT_DELAY);
	}

	protected void init() {
		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(FADE_OUT_ANIMATION_DURATION);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Without fill-after, the view returns to full alpha when the animation ends, so
				// hiding it keeps the text gone.
				setVisibility(View.INVISIBLE);
			}
		});

		animationRunnable = new Runnable() {
			@Override
			public void run() {
				startAnimation(fadeOut);
			}
		};
	}
}
