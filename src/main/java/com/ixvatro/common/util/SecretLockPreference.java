package com.ixvatro.common.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * this Preference expects you to click on it in a certain pattern
 * (with certain pauses between the clicks) in order to unlock it.
 */
public class SecretLockPreference extends Preference {
	//pairs of (minimum, maximum) allowed pause before each click in ms
	private final long[] secret = {0, 0, 500, 2000, 0, 500, 500, 2000};
	private int step = 0;
	private long lastClick = 0;
	private UnlockListener listener = null;
	
	public SecretLockPreference(Context c) {
		super(c);
	}

	public SecretLockPreference(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	
	public SecretLockPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UnlockListener getListener() {
		return listener;
	}

	@Override
	protected void onClick(){
		//if last click too long ago or the pattern is complete -> restart the pattern
		if (lastClick == 0 || System.currentTimeMillis()-lastClick>10000 || step>=secret.length){
			lastClick = System.currentTimeMillis();
			step = 0;
		}
		
		long dur = System.currentTimeMillis()-lastClick;
		lastClick = System.currentTimeMillis();
		
		// Both bounds are inclusive; step always points at the minimum of a pair.
		boolean ok = secret[step]<=dur && dur<=secret[step+1];
		
		if (ok){
			step +=2;
			// Unlocks after all four pairs have been matched; the next click starts a new attempt.
			if (step>=secret.length && listener != null){
				listener.onUnlocked();
			}
		} else {
			// Any wrong pause resets the attempt completely, and the next click counts as the
			// first one.
			lastClick = 0;
			step = 0;
			if (listener!=null){
				listener.onError();
			}
		}
	}

	public void setListener(UnlockListener listener) {
		this.listener = listener;
	}

	public interface UnlockListener {
		public void onError();
		public void onUnlocked();
	}
}
