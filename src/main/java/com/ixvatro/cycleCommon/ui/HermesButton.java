package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose pressed look follows the activated flag instead of touch.
 */
public class HermesButton extends Button {

	private boolean isActiviated = false;

	public HermesButton(Context context) {
		super(context);
	}
	
	public HermesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HermesButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Touch no longer changes the pressed look; only setActivated does.
	 */
	@Override
	public boolean isPressed() {
		return isActiviated;
	};
	
	/**
	 * The flag is kept locally and not passed to the superclass; it sets the pressed look.
	 */
	@Override
	public void setActivated(boolean activated) {
		isActiviated = activated;
		super.setPressed(activated);
	};

	/**
	 * Touch asks for the pressed look too; it keeps following the activated flag.
	 */
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(isActiviated);
	}
	
}
