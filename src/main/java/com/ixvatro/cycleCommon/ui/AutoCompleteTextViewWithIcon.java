/*
 * Auto-complete text box that shows one right-hand icon at a time: a clear button, an error
 * marker, or a spinning waiting icon that onDraw paints itself. shownDrawable records which icon
 * is up, with -1 for none, and animationIsRunning gates the spinner. waitingIconRunnable reposts
 * itself on handler every 100 ms while that flag is set, turning the spinner 30 degrees per tick
 * and requesting a redraw. Text changes, touches at the right edge, focus loss and window attach
 * or detach all update these two fields together. Callers start the spinner with showWaitingIcon
 * and end it with hideWaitingIcon, or replace it with showWarningIcon.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.routing.OdvListAdapterWithFiltering;

public class AutoCompleteTextViewWithIcon extends AutoCompleteTextView {

    /**
     * While true, the text watcher and setClearButtonVisibility leave the icon alone, and touches
     * on the icon area fall through to normal handling.
     */
    boolean animationIsRunning = false;
    /**
     * Drawable resource id currently shown on the right, or -1; onTouchEvent treats only positive
     * values as a tappable icon.
     */
    int shownDrawable = -1;
    /**
     * Spinner angle, stepping 0, 30, …, 330 and wrapping back to 0 through modulo 360.
     */
    int rotationDegrees = 0;
    private Bitmap waitingIcon;
    /**
     * pivotX and pivotY are both half the bitmap height, so the spinner turns about its centre
     * when the bitmap is square.
     */
    private float pivotX;
    private float pivotY;
    private RectF spinnerRect;
    /**
     * Intrinsic width of the clear drawable; it sizes the touch zone at the right edge in
     * onTouchEvent.
     */
    private int iconWidth;
    private TextBoxListener listener;
    Matrix matrix = new Matrix();
    Handler handler = new Handler();
    
    public interface TextBoxListener {
        void onTextChanged(AutoCompleteTextView box, String str);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public int getDropDownHeight() {
    	// ensure this value is >= 100
        return Math.max(100, super.getDropDownHeight());
    }
    
    public void hideWaitingIcon() {
    	// A pending warning is consumed by the first call: only the message is cleared, and the
    	// icon and animation flag are left as they are. A later call does the reset below.
    	if (warningMessage != null && warningMessage.length() > 0) {
    		warningMessage = "";
    	} else {
	        animationIsRunning = false;
	        handler.removeCallbacks(waitingIconRunnable);
	        // Once the spinner stops, the clear button returns only if there is text to clear.
	        if (getText().length() > 0) {
	            shownDrawable = R.drawable.textbox_clear;
	            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.textbox_clear,0);
	        } else {
	            shownDrawable = -1;
	            setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
	
	        }
    	}
    }
    
    private void init(Context context) {
        // Called from every constructor; it loads the sizes and the bitmap that onDraw and
        // onTouchEvent rely on.
        iconWidth = context.getResources().getDrawable(R.drawable.textbox_clear).getIntrinsicWidth();
        waitingIcon = BitmapFactory.decodeResource(getResources(), R.drawable.textbox_waiting_1);
        pivotX = pivotY = waitingIcon.getHeight()/2;
        // Rectangle at the origin with the bitmap's own size; onDraw translates the canvas so it
        // lands at the right edge.
        spinnerRect = new RectF(0,0,waitingIcon.getWidth(), waitingIcon.getHeight());
        addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	            if (listener!=null) {
	                listener.onTextChanged(AutoCompleteTextViewWithIcon.this, AutoCompleteTextViewWithIcon.this.getText().toString());
	            }
	            // When the flag is false, the clear button follows the text: shown when non-empty,
	            // removed when empty, and untouched while the spinner runs. When the flag is true,
	            // this watcher only notifies the listener.
	            if (!AppConfig.getInstance().AutoCompleteTextView_ClearButton_Visible_OnFocus) {
		            if ( (AutoCompleteTextViewWithIcon.this.getText().length()>0) && (!animationIsRunning) ) {
		                shownDrawable = R.drawable.textbox_clear;
		                setCompoundDrawablesWithIntrinsicBounds(0,0,shownDrawable,0);
		            } else if ((AutoCompleteTextViewWithIcon.this.getText().length()==0) && (!animationIsRunning) ) {
		                shownDrawable = -1;
		                setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		            }
	            }
	        }
	
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {
	        }
	
	        public void onTextChanged(CharSequence s, int start,
	                int before, int count) {
	        }
	    });
	    
        setDropDownWidth(ViewGroup.LayoutParams.FILL_PARENT);
    }

    public void setListener(TextBoxListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismissDropDown() {
    	// An exception from the popup is printed and swallowed, so callers continue as if the
    	// drop-down had been dismissed; showDropDown does the same.
    	try {
	    	super.dismissDropDown();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void showDropDown() {
    	try {
	    	super.showDropDown();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animationIsRunning) {
            canvas.save();
            // For example, with width 400, right padding 10 and a 32 px bitmap, x = 400-10-32-5 =
            // 353; with height 60, y = 30-16 = 14, which centres it vertically.
            canvas.translate(getWidth()-getPaddingRight()-waitingIcon.getWidth()-5, (getHeight())/2-(waitingIcon.getHeight())/2);
            // Rotation happens in the translated frame, so the pivot is measured from the bitmap's
            // top-left corner.
            canvas.rotate(rotationDegrees, pivotX, pivotY);
            canvas.drawBitmap(waitingIcon, null, spinnerRect, this.getPaint());
            canvas.restore();
        }
    }
    
    public void setIgnoreNextTextChange(boolean ignoreNextTextChange) {
    	// Requires the adapter to be an OdvListAdapterWithFiltering; any other adapter type throws
    	// ClassCastException at this cast.
    	OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) this.getAdapter();
    	adapter.setIgnoreNextTextChange(ignoreNextTextChange);
    }
    
    /**
     * Text of the current warning, empty when there is none; showWarningIcon sets it, and
     * hideWaitingIcon or a tap on the error icon clears it.
     */
    private String warningMessage = ""; 
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        boolean isTouchOnClearButton = false;
        // The touch zone is the rightmost iconWidth+20 px; for example, with iconWidth 40 and
        // width 400, any x above 340 counts.
        if (event.getX() > (this.getWidth() - iconWidth - 20) ) {
            isTouchOnClearButton = true;
        } 

        // Only a press in that zone, while focused, with an icon shown and no spinner, is consumed
        // here; every other event goes to the normal handling.
        if (this.hasFocus() && shownDrawable > 0 && event.getAction() == MotionEvent.ACTION_DOWN && isTouchOnClearButton && !animationIsRunning) {
        	if (shownDrawable == R.drawable.textbox_clear) {
	            handled = true;
	            // Clearing the text fires afterTextChanged, which notifies the listener and, with
	            // the config flag off, removes the icon.
	            this.setText("");
        	} else if (shownDrawable == R.drawable.error_notify) {
	            handled = true;
        		warningMessage = null;
	            if (this.getText().length() > 0) {
	                shownDrawable = R.drawable.textbox_clear;
	                setCompoundDrawablesWithIntrinsicBounds(0,0,shownDrawable,0);
	            } else {
	                shownDrawable = -1;
	                setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
	            }
        	} else { 
        		// Any other shown icon swallows the press without acting.
        		handled = true;
        	}
        } else {
        	handled = super.onTouchEvent(event);
        }
        return handled;
}

    public void showWaitingIcon() {
        // The guard keeps a second runnable from being posted, which would double the spin rate.
        if (!animationIsRunning) {
            animationIsRunning = true;
            handler.post(waitingIconRunnable);
        }
    }

    public void showWarningIcon(String msg) {
    	warningMessage  = msg;
    	// Stopping the loop first keeps the next tick from overwriting the error icon with the
    	// spinner.
    	if (animationIsRunning)
    	{
	        animationIsRunning = false;
	        handler.removeCallbacks(waitingIconRunnable);
    	}
        shownDrawable = R.drawable.error_notify;
        setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.error_notify,0);
    }

    Runnable waitingIconRunnable = new Runnable() {
        public void run() {
            // Once the flag is cleared, run returns without reposting, and that is what ends the
            // loop.
            if (animationIsRunning) {
                shownDrawable = R.drawable.textbox_waiting_1;
                // Removing the compound drawables leaves the right edge free for the spinner
                // painted in onDraw; for example, an angle of 330 becomes (330+30)%360 = 0.
                setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                postInvalidate();
                rotationDegrees = (rotationDegrees+30)%360;
                handler.postDelayed(this, 100);
            }
        }
    };
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animationIsRunning) {
            // Removing before posting leaves exactly one pending tick when the view returns to a
            // window with the spinner still flagged.
            handler.removeCallbacks(waitingIconRunnable);
            handler.post(waitingIconRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks are dropped while the view is off-window; animationIsRunning is kept, so
        // onAttachedToWindow resumes the spin.
        handler.removeCallbacks(waitingIconRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    	// Losing focus always hides the icon, including an error marker; gaining focus changes
    	// nothing here.
    	if (!focused) {
    		setClearButtonVisibility(false);
    	}
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
    
	public void setClearButtonVisibility(boolean isButtonVisible) {
		if (isButtonVisible) {
            // Showing is skipped when the text is empty or the spinner runs, and the current icon
            // is then left unchanged.
            if (this.getText().length() > 0 && !animationIsRunning) {
                shownDrawable = R.drawable.textbox_clear;
                setCompoundDrawablesWithIntrinsicBounds(0,0,shownDrawable,0);
            }
		} else {
    		shownDrawable = -1;
			setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		}
	}
	
    public AutoCompleteTextViewWithIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AutoCompleteTextViewWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutoCompleteTextViewWithIcon(Context context) {
        super(context);
        init(context);
    }
    
}
