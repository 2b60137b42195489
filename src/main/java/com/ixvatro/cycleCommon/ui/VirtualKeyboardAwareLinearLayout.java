/*
 * Shows or hides the child with id tab_buttons depending on how the layout's height changes
 * between measurements, so the tab bar disappears when the window shrinks a lot and returns when
 * it grows. hideTabbar and showTabbar animate the bar and set a flag that onMeasure honours, so an
 * explicit hide outlasts later height changes until showTabbar is called.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.ixvatro.cycleCommon.R;

public class VirtualKeyboardAwareLinearLayout extends LinearLayout {

	/**
	 * Forces the bar visible on the first measurement whose height differs from the current one.
	 */
	boolean firstCall = true;
	private boolean hidden = false;

	public VirtualKeyboardAwareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
		final View tabBar = findViewById(R.id.tab_buttons);
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		final int actualHeight = getHeight();
		// The hidden flag keeps the tab bar gone regardless of measured heights;
		// otherwise a large height drop (soft keyboard shown) hides it.
		final int workaroundFactor = 156;
		// The threshold is in pixels: with a current height of 1000, a proposed 900 keeps the bar
		// (844 < 900) while 700 hides it.
		if (actualHeight != proposedheight) {
			if (hidden) {
				tabBar.setVisibility(View.GONE);
			}
			else if (actualHeight < proposedheight || firstCall
					|| actualHeight - workaroundFactor < proposedheight) {
				if (tabBar != null) {
					tabBar.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (tabBar != null) {
					tabBar.setVisibility(View.GONE);
				}
			}
			firstCall = false;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Sets the flag first so that measurements during the 500 ms slide-out keep the bar gone; the
	 * bar becomes GONE only when the animation ends.
	 */
	public void hideTabbar() {
		hidden = true;
		final View tabBar = findViewById(R.id.tab_buttons);
		Animation hideAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_out_to_bottom);
		hideAnimation.setDuration(500);
		hideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tabBar.setVisibility(View.GONE);
			}
		});
		tabBar.setAnimation(hideAnimation);
		invalidate();
	}

	/**
	 * Clears the flag and makes the bar visible as the grow animation starts; setAnimation plus
	 * invalidate starts it on the next draw.
	 */
	public void showTabbar() {
		hidden = false;
		final View tabBar = findViewById(R.id.tab_buttons);
		Animation showAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.grow_from_bottom);
		showAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				tabBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		tabBar.setAnimation(showAnimation);
		invalidate();
	}
}
