package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;

import java.util.ArrayList;

/**
 * This view displays only a provider and if there is any note.
 */
public class ProviderDisruptionView extends MdvCustomView {
	/** List of notes belonging to this provider. */
	private ArrayList<Note> notes = null;
	/** The provider belonging to this view. */
	private Provider provider = null;
	
	// configurations & set in constructor
	private Paint textPaint;
	private Paint discreetPaint;
	private final Context context;
	private final int colorBold;
	private final int colorDiscreet;
	private final float fontSizeBold;
	private final float fontSizeDiscreet;
	
	/**
	 * Same style index layout as DisruptionView: 0 and 1 are colors, 2 and 3 are text sizes, with
	 * fallbacks of red, 20 and 16.
	 */
	public ProviderDisruptionView(Context context, AttributeSet attrs) {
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
	
	public ProviderDisruptionView(Context context, Provider provider, ArrayList<Note> notes, int defStyle) {
		super(context, null, defStyle);
		this.context = context;
		this.provider = provider;
		this.notes = notes;

		TypedArray ar = context.getResources().obtainTypedArray(defStyle);
		this.colorBold = ar.getColor(0, Color.RED); 
		this.colorDiscreet = ar.getColor(1, Color.RED);
		this.fontSizeBold = ar.getDimension(2, 20);
		this.fontSizeDiscreet = ar.getDimension(3, 16);
		
		initPaint();
	}

    /**
     * Draw provider name and number of disruptions on canvas.
     * @param canvas            used to draw into
     * @param width             used to determine, where the text needs to be wrapped
     */
    private int drawProviderDisruption(Canvas canvas, int width) {
		int x = getPaddingLeft();
		int y = getPaddingTop();

		try {
			// draw provider name
			int normalFontHeight = (int) (-textPaint.ascent() + textPaint.descent()); 
		
			ArrayList<String> lines = TextHelper.wrapText(
				provider.getName(), 
				textPaint, 
				width
			);
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				y += normalFontHeight;
				if (canvas != null)
					canvas.drawText(line, x, y, textPaint);
			}
			
			// draw number of disruptions
			String notesText = notes.size() + " " + I18n.get("Disruptions");
		    // The discreet text still moves by the bold line height, so the row spacing stays
		    // even.
		    lines = TextHelper.wrapText(
		            notesText,
		            discreetPaint,  
		            width
		    );
		    for (int i = 0; i < lines.size(); i++) {
		        String line = lines.get(i);
		        y += normalFontHeight;
		        if (canvas != null)
		            canvas.drawText(line, x, y, discreetPaint);
		    }
			y += getPaddingBottom();
		} catch (Exception e) {
			MDVLogger.e("ProviderDisruptionView", e.getMessage(), e);
		}
		
		return y;
    }
    
	
	
	
	/* GETTER & SETTER */
	public Provider getProvider() {
		return this.provider;
	}
    
	private void initPaint() {
		this.textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(colorBold);
		textPaint.setTextSize(fontSizeBold);

		this.discreetPaint = new Paint();
		discreetPaint.setAntiAlias(true);
		discreetPaint.setColor(colorDiscreet);
		discreetPaint.setTextSize(fontSizeDiscreet);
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
        	result = drawProviderDisruption(null, width) + 5;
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
            result = (int) textPaint.measureText(provider.getName()) + getPaddingLeft() + getPaddingRight();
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
		int canvasWidth = canvas.getClipBounds().right;
		drawProviderDisruption(canvas, canvasWidth);
	}
	
	/**
	 * Called by the Android OS
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int w = measureWidth(widthMeasureSpec);
			int h = measureHeight(heightMeasureSpec, w);
	        setMeasuredDimension(w, h);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }	
	
	/**
	 * Does not invalidate or request layout. The caller has to trigger a redraw when the count
	 * changes the height.
	 */
	public void setProvider(Provider p, ArrayList<Note> notes) {
		this.provider = p;
		this.notes = notes;
	}
}
