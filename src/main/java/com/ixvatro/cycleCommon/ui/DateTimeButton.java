/*
 * Draws a date and time over the button's image from one shared Calendar. Construction schedules a
 * ten-second refresh that resets the calendar to the current time and redraws, repeating until
 * setDateTime or setCalendar marks the date as manually set. onDraw picks drawTime or drawDate by
 * showTime; each centers a small white line near the top and a larger black line near the bottom.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.cycleCommon.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeButton extends ImageButton
{
	Paint paint = new Paint();
	private boolean dateManuallySet;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
	boolean showTime = true;
	
	Calendar calendar = Calendar.getInstance();

	public DateTimeButton(final Context context)
	{
		super(context);
		init();
	}

	public DateTimeButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DateTimeButton(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * month is 0-based as in Calendar; hour is the hour of day, 0 to 23.
	 */
	public void setDateTime(int year,int month,int day,int hour,int minutes){
		dateManuallySet = true;
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY,hour);
		calendar.set(Calendar.MINUTE,minutes);
		// postInvalidate allows calls from any thread; seconds and milliseconds keep their
		// previous values.
		postInvalidate();
	}
	
	public void dateManuallySet(boolean set){
		this.dateManuallySet = set;
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		// Set after super.onDraw, so the anti-aliasing and bitmap filtering apply to the text
		// drawn next, not to the button's image.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if(showTime){
			drawTime(canvas);
		}
		else{
			drawDate(canvas);
		}
	}

	private void drawTime(Canvas canvas)
	{
		String month = dateFormat.format(calendar.getTime());
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		String date = day + ". " + month;
		
		paint.setColor(Color.WHITE);
		paint.setTextSize(20);
		paint.setTypeface(Typeface.DEFAULT);
		// getWidth() / 2 is integer division: a width of 101 and a text width of 40 give x = 50 -
		// 20 = 30.
		float x = getWidth() / 2 - paint.measureText(date) / 2;
		canvas.drawText(date, x, 17, paint);
		
		paint.setColor(Color.BLACK);
		paint.setTextSize(25);
		
		String time = DateTimeHelper.getTimeString(calendar.getTimeInMillis(), getContext().getString(R.string.timeformat));
		x = getWidth() / 2 - paint.measureText(time) / 2;
		canvas.drawText(time, x, getHeight() - 7, paint);
	}

	private void drawDate(Canvas canvas)
	{
		String month = dateFormat.format(calendar.getTime());
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		
		paint.setColor(Color.WHITE);
		paint.setTextSize(20);
		paint.setTypeface(Typeface.DEFAULT);
		float x = getWidth() / 2 - paint.measureText(month) / 2;
		canvas.drawText(month, x, 17, paint);
		
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		x = getWidth() / 2 - paint.measureText(day) / 2;
		canvas.drawText(day, x, getHeight() - 7, paint);
	}

	private void init()
	{
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		Handler handler = new Handler();
		// The Handler uses the looper of the thread running the constructor.
		handler.postDelayed(new ChangeDisplayedData(), 10000);
	}
	
	public Calendar getCalendar(){
		return calendar;
	}
	
	public void setCalendar(Calendar cal){
		dateManuallySet = true;
		// The object is kept as given, so the caller's later changes show on the next draw, and
		// getCalendar returns this same object.
		this.calendar = cal;
		postInvalidate();
	}

	// Refreshes the shown time periodically until a date is set manually.
	class ChangeDisplayedData implements Runnable
	{
		@Override
		public void run()
		{
			// Once a run sees the manual flag it stops rescheduling, so clearing the flag later
			// with dateManuallySet(false) does not restart the refresh.
			if(!dateManuallySet){
				calendar = Calendar.getInstance();
				Handler handler = new Handler();
				handler.postDelayed(this, 10000);
			}
			postInvalidate();
		}
	}
}
