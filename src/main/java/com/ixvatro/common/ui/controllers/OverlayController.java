/*
 * Manages a stack of overlay views of which only the top one is attached to the overlay container,
 * sliding views in and out sideways on push and pop and animating the whole frame on show and
 * hide. Stack bookkeeping happens at once, while attaching and detaching views is posted to a
 * Handler, so the container catches up on a later loop turn. Views get onComingToFront when shown
 * and onGoingInBackground when covered or removed, and an optional listener hears when the frame
 * is shown or hidden. Popping the last view hides the frame and clears everything.
 */
package com.ixvatro.common.ui.controllers;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.OverlayView;

import java.util.ArrayList;

public class OverlayController {

	/**
	 * The last element is the visible top view.
	 */
	private final ArrayList<OverlayView> viewStack = new ArrayList<OverlayView>();

	private final Context context;
	
	private Animation leftInAnimation;
	private Animation leftOutAnimation;
	private Animation rightInAnimation;
	private Animation rightOutAnimation;

	private Animation showOverlayAnimation;
	private Animation hideOverlayAnimation;

	private final Handler handler;
	private final LinearLayout overlayFrame;

	private OverlayControllerListener listener = null;

	private final RelativeLayout overlayContainer;

	public OverlayController(Context context,
			LinearLayout overlayFrame, RelativeLayout overlayContainer, boolean hideWhenClickedOutsideOverlay) {

		this.context = context;
		// new Handler() binds to the calling thread's Looper, so the controller must be built on a
		// thread that has one, and all posted view work runs on that thread.
		handler = new Handler();
		this.overlayFrame = overlayFrame;
		
		if (hideWhenClickedOutsideOverlay)
			this.overlayFrame.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					hide(false);
				}
			});
		
		this.overlayContainer = overlayContainer;
		// swallow clicks so they don't reach the frame behind the overlay
		this.overlayContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		initDefaultAnimations();
	}
	
	public OverlayController(Context context,
			LinearLayout overlayFrame, RelativeLayout overlayContainer) {
		this(context, overlayFrame, overlayContainer, true);
	}

	/**
	 * Once the post runs, the container holds this single view in place of whatever it held
	 * before.
	 */
	private void addView(final OverlayView view) {

		handler.post(new Runnable() {
			public void run() {
				view.onComingToFront();
				overlayContainer.removeAllViews();
				overlayContainer.addView(view);
				overlayFrame.postInvalidate();
			}
		});

	}

	/**
	 * With a null onEnd the animation keeps any listener set earlier, because the Animation
	 * objects are shared fields reused across calls.
	 */
	protected void animate(View view, Animation anim, final Runnable onEnd) {
		if (onEnd!=null)
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					onEnd.run();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});
		view.startAnimation(anim);
	}

	/**
	 * Empties the stack and the container at once, without hiding the frame or notifying the
	 * listener.
	 */
	public void clearStack() {

		viewStack.clear();
		overlayContainer.removeAllViews();
		overlayFrame.postInvalidate();
	}

	public void detachView(OverlayView view) {

		if (viewStack.size() == 0) {
			return;
		}

		// Only the top view needs the animated pop; views further down are detached and dropped
		// from the stack list.
		if (viewStack.get(viewStack.size() - 1) == view)
			popView();
		else {
			// If the view is not on the stack the list is unchanged, but its removal from the
			// container is still posted.
			viewStack.remove(view);
			removeView(view);
		}

	}

	public OverlayControllerListener getListener() {
		return listener;
	}

	public boolean hasViews() {
		return viewStack.size() >0;
	}

	/**
	 * Only a visible frame animates and reports onOverlayHidden; when the frame is already hidden
	 * the views can still be cleared, but no listener is called.
	 */
	public void hide(final boolean removeAllViews) {
		if (overlayFrame.getVisibility() == View.VISIBLE) {

			if (viewStack.size() > 0) {
				OverlayView view = viewStack.get(viewStack.size() - 1);
				view.onGoingInBackground();
			}

			animate(overlayFrame, hideOverlayAnimation, new Runnable() {

				public void run() {
					// Runs when the hide animation ends, so callers see the frame as visible until
					// then.
					overlayFrame.setVisibility(View.GONE);
					if (removeAllViews) {
						overlayContainer.removeAllViews();
						viewStack.clear();
					}

					if (listener != null) {
						listener.onOverlayHidden(OverlayController.this);
					}
				}
			});
		}
		
		else
		{
			if (removeAllViews)
			{
				overlayContainer.removeAllViews();
				viewStack.clear();
			}
		}
		
		

	}

	protected void initDefaultAnimations() {
		showOverlayAnimation = AnimationUtils.loadAnimation(context,
				R.anim.down_in_animation);
		hideOverlayAnimation = AnimationUtils.loadAnimation(context,
				R.anim.up_out_animation);
		
		rightInAnimation = AnimationUtils.loadAnimation(context,
				R.anim.right_in_animation);
		
		rightOutAnimation = AnimationUtils.loadAnimation(context,
				R.anim.right_out_animation);
		leftInAnimation = AnimationUtils.loadAnimation(context,
				R.anim.left_in_animation);
		
		leftOutAnimation = AnimationUtils.loadAnimation(context,
				R.anim.left_out_animation);

	}

	public boolean isShowing() {
		return overlayFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * Example: with stack [A, B], B slides out to the right and is detached when its animation
	 * ends, while A is attached again and slides in from the left; with stack [A], popping hides
	 * the frame and clears it.
	 */
	public void popView() {
		OverlayView oldView = null;
		if (viewStack.size() > 0)
			oldView = viewStack.remove(viewStack.size() - 1);

		if (viewStack.size() > 0) {

			final OverlayView view = viewStack.get(viewStack.size() - 1);
			if (oldView!=null)
			{
				final OverlayView removedView = oldView;
				animate(oldView, rightOutAnimation, new Runnable() {
					
					@Override
					public void run() {
						removeView(removedView);
					}
				});
			}
					
			
			
			addView(view);
			animate(view, leftInAnimation, null);
		} else {
			hide(true);

		}
	}

	public void pushView(OverlayView view) {

		pushView(view, false);
	}

	public void pushView(OverlayView view, boolean clearPreviousViews) {
		// If the stack already holds views this shows the frame now; with an empty stack show()
		// does nothing, and the else branch below shows the frame after the first view is added.
		if (overlayFrame.getVisibility() == View.GONE) {
			show();
		}
		if (clearPreviousViews)
			viewStack.clear();

		viewStack.add(view);
		addView(view);
		// Example: pushing B onto [A] slides B in from the right and A out to the left, then
		// detaches A.
		if (viewStack.size() > 1) {
			animate(view, rightInAnimation, null);

			final OverlayView previous = viewStack.get(viewStack.size() - 2);
			animate(previous, leftOutAnimation, new Runnable() {

				@Override
				public void run() {
					removeView(previous);
				}
			});

		} else {
			show();
		}
	}

	/**
	 * Sends onComingToFront to the current top view again, without attaching or animating it.
	 */
	public void refreshView() {

		OverlayView currentView = null;

		if (viewStack.size() > 0) {
			currentView = viewStack.get(viewStack.size() - 1);
		}

		if (currentView != null)
			currentView.onComingToFront();
	}

	private void removeView(final OverlayView view) {

		handler.post(new Runnable() {
			public void run() {
				view.onGoingInBackground();
				overlayContainer.removeView(view);
				overlayFrame.postInvalidate();
			}
		});

	}

	/**
	 * Replaces only the frame's show and hide animations; the push and pop slides keep their
	 * defaults.
	 */
	public void setAnimations(int showOverlayAnimationId,
			int hideOverlayAnimationId) {
		showOverlayAnimation = AnimationUtils.loadAnimation(context,
				showOverlayAnimationId);
		hideOverlayAnimation = AnimationUtils.loadAnimation(context,
				hideOverlayAnimationId);
	}

	public void setListener(OverlayControllerListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing while the stack is empty; the animation starts before the frame becomes
	 * visible.
	 */
	public void show() {
		if (viewStack.size() > 0) {
			overlayFrame.startAnimation(showOverlayAnimation);

			overlayFrame.setVisibility(View.VISIBLE);

			if (viewStack.size() > 0) {
				OverlayView view = viewStack.get(viewStack.size() - 1);
				view.onComingToFront();
			}

			if (listener != null)
				listener.onOverlayShowing(this);
		}
	}

	public interface OverlayControllerListener {
		void onOverlayHidden(OverlayController overlayController);

		void onOverlayShowing(OverlayController overlayController);
	}

}
