package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;

/**
 * This view displays a single note as defined in transit EFA interface.
 */
public class DisruptionView extends MdvCustomView {
	/** Display a short disruption message. */
	private boolean isMinimized = true;
	/** Saves touch position to detect movement. */
	private float touchX, touchY;
	/** Set when the touch moved further than a single tap allows. */
	private boolean wasMoved = false;
	
	/** The note to display. */
	private Note note;
	private Paint textPaint;
	private Paint discreetPaint;
	
	// config stuff
	private final Context context;
	private final int colorBold;
	private final int colorDiscreet;
	private final float fontSizeBold;
	private final float fontSizeDiscreet;
	
	/**
	 * Reads colors and font sizes from the view's style attribute as a typed array: index 0 bold
	 * color, 1 discreet color, 2 bold size, 3 discreet size. Any index the style lacks falls back
	 * to red and to 20 or 16 pixels.
	 */
	public DisruptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		int style = attrs.getStyleAttribute();
		TypedArray ar = context.getResources().obtainTypedArray(style);
		this.colorBold = ar.getColor(0, Color.RED); 
		this.colorDiscreet = ar.getColor(1, Color.RED);
		this.fontSizeBold = ar.getDimension(2, 20);
		this.fontSizeDiscreet = ar.getDimension(3, 16);
		
		initPaint();
	}
	
	/**
	 * Builds the view in code from a style resource id, with the same index layout as the XML
	 * constructor. The note is set before initPaint, but both paints exist only once initPaint has
	 * run.
	 */
	public DisruptionView(Context context, Note note, int defStyle) {
		super(context, null, defStyle);
		this.context = context;
		
		TypedArray ar = context.getResources().obtainTypedArray(defStyle);
		this.colorBold = ar.getColor(0, Color.RED); 
		this.colorDiscreet = ar.getColor(1, Color.RED);
		this.fontSizeBold = ar.getDimension(2, 20);
		this.fontSizeDiscreet = ar.getDimension(3, 16);
		
		this.note = note;
		initPaint();
	}

    /**
     * Draw disruption note on canvas.
     * @param canvas            used to draw into
     * @param canvasWidth       used to determine, where the text needs to be wrapped
     */
    private int drawDisruption(Canvas canvas, int canvasWidth) {
        int x = getPaddingLeft();
        int y = getPaddingTop();

        try {
	        int offsetX = 0;
	        // Line height in pixels, e.g. ascent -15 and descent 4 give 19. The first baseline
	        // sits one line height below the top padding.
	        int normalFontHeight = (int) (-textPaint.ascent() + textPaint.descent()); 
	        y += normalFontHeight;
	        
	        // draw line icons and line names
	        ArrayList<String> usedLineNames = new ArrayList<String>();
	        for (int i = 0; i < note.getConcernedLines().size(); i++) {
		        Line line = (Line) note.getConcernedLines().get(i);
	        	// Each distinct line name is drawn only once, and lines without a name are
	        	// skipped.
	        	if (line.getName() != null && !usedLineNames.contains(line.getName())) {
					int lineNameWidth = (int) discreetPaint.measureText(line.getName());
					Bitmap icon = ImageHelper.getLineIcon(getContext(), line.getName(), null, line.getMotType());
					// With no icon, -5 cancels the 5-pixel gap that is added after an icon, so
					// only the name's width counts.
					int iconWidth = -5;
					if (icon != null)
					    iconWidth = icon.getWidth();
					
					// if next icon and text does not fit anymore, then draw it on next line
					if (offsetX + iconWidth + 5 + lineNameWidth > canvasWidth && iconWidth + 5 + lineNameWidth <= canvasWidth) {
						offsetX = 0;
						y += normalFontHeight;
					}		
	
					if (icon != null) {
						if (canvas != null) {
						    // vertically center the icon on the text line
	                        int iconY = (int) (y - normalFontHeight - (icon.getHeight()-normalFontHeight)/2 + textPaint.descent());
							canvas.drawBitmap(icon, x + offsetX, iconY, textPaint);
						}
						offsetX += icon.getWidth() + 5;
					}
					
					if (canvas != null)
						canvas.drawText(line.getName(), x + offsetX, y, discreetPaint);
					offsetX += lineNameWidth + 10;
					
					usedLineNames.add(line.getName());
	        	}
	        }
	        
	        // draw disruption header
	        String s = note.getHeader();
	        // The header is shortened only when body text exists. It keeps 50 characters when
	        // minimized and 80 when expanded, then "(...)" is appended.
	        if (isMinimized) {
	        	if (note.getText() != null && note.getText().length() > 0 && s.length() > 50) {
	        		s = s.substring(0, 50) + "(...)";
	        	}
	        } else {
	        	if (note.getText() != null && note.getText().length() > 0 && s.length() > 80) {
	        		s = s.substring(0, 80) + "(...)";
	        	}
	        }
	        // The first wrapped line starts after the icons, so its width is reduced by offsetX.
	        // Later lines get the full canvas width.
	        ArrayList<String> lines = TextHelper.wrapText(s, textPaint, canvasWidth - x - offsetX, canvasWidth);
			for (int i = 0; i < lines.size(); i++) {
				if (canvas != null)
					canvas.drawText(lines.get(i), x+offsetX, y, textPaint);
		
				// must append new line?
				if (i < lines.size()-1) {
					y += normalFontHeight;
					offsetX = 0;
				}
			}
		
			offsetX = 0;
			
			// draw disruption text (if any)
			if (!isMinimized) {
				y += normalFontHeight;
				// The body is HTML and is stripped to plain text. A null text here raises an error
				// that is caught below, which stops the layout early.
				String text = Html.fromHtml(note.getText()).toString();
				ArrayList<String> lines1 = TextHelper.wrapText(
						text, 
						discreetPaint,  
						canvasWidth - x - offsetX, canvasWidth);
				for (int i = 0; i < lines1.size(); i++) {
					if (canvas != null)
						canvas.drawText(lines1.get(i), x+offsetX, y, discreetPaint);
					if (i < lines1.size()-1) {
						y += normalFontHeight;
					}
				}
			}
			y += 10;
        } catch (Exception e) {
            MDVLogger.e("DisruptionView", e.getMessage(), e);
        }
        
        return y;
    }
    
	
	
	
	/* GETTER & SETTER */
    public Note getNote() {
        return note;
    }
    
	protected void initPaint() {
        this.textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(colorBold);
        textPaint.setTextSize(fontSizeBold);

        this.discreetPaint = new Paint();
        discreetPaint.setAntiAlias(true);
        discreetPaint.setColor(colorDiscreet);
        discreetPaint.setTextSize(fontSizeDiscreet);
    }
	
    public boolean isMinimized() {
        return isMinimized;
    }

    

	/* ANDROID METHODS */
    
	private int measureHeight(int measureSpec, int width) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
            result = drawDisruption(null, width) + 5;
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
            result = (int) textPaint.measureText(note.getHeader()) + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
	
	/**
	 * Called by the Android OS
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The right edge of the clip is used as the wrap width, so a partial clip changes where
		// text wraps.
		int canvasWidth = canvas.getClipBounds().right;
		drawDisruption(canvas, canvasWidth);
	}
	
	/**
	 * Called by the Android OS
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring fails if the note or its header is null. The exception is printed and the
		// default view measurement is used instead.
		try {
			int w = measureWidth(widthMeasureSpec);
			int h = measureHeight(heightMeasureSpec, w);
	        setMeasuredDimension(w, h);
		} catch (Exception ex) {
			ex.printStackTrace();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
			wasMoved = false;
		}
		// A tap toggles between short and full text. requestLayout is needed because the height
		// changes along with the content.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// single tap?
			if (!wasMoved) {
				isMinimized = !isMinimized;
				postInvalidate();
				requestLayout();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// determine if the touch was moved
			if (Math.abs(touchX - event.getX()) > 20 || Math.abs(touchY - event.getY()) > 20) {
				wasMoved = true;
			}
		}
		
		return super.onTouchEvent(event);
	}
	public void setMinimized(boolean isMinimized) {
		this.isMinimized = isMinimized;
	}
	public void setNote(Note note) {
		this.note = note;
	}
	
}
