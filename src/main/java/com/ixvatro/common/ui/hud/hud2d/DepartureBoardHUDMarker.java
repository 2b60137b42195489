/*
 * A HUD marker for a stop that, when a touch inside its area toggles it, draws an enlarged board
 * with the stop's name, distance and upcoming departures in place of the superclass marker. While
 * enlarged, a draw starts a departure request at most once every 20 seconds, and each response
 * replaces the list that later draws render.
 */
package com.ixvatro.common.ui.hud.hud2d;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;

import java.util.ArrayList;

public class DepartureBoardHUDMarker extends OdvHUDMarker implements IHttpListener {
	
	/**
	 * Stays null until the first response arrives; until then the board shows a waiting line.
	 */
	private ArrayList<Departure> departures = null;
	private int numberOfDepartures = 3;
	/**
	 * The value -1 makes the first enlarged draw request departures at once.
	 */
	private long lastDepartureUpdate = -1;
	private boolean isMaximized = false;

	public DepartureBoardHUDMarker(Odv odv) {
		super(odv);
	}

	@Override
	public void drawOnscreenMarker(Canvas canvas, int addOffsetX) {
		if (!isMaximized)
			super.drawOnscreenMarker(canvas, addOffsetX);
		else 
		{
			if (getCurrentOdv() == null || getOdv() == null)
				return;
			
			// A request starts only when 20000 ms have passed since the last one started, whether
			// or not that one succeeded.
			if (System.currentTimeMillis() - lastDepartureUpdate > 20000)
			{
				DepartureRequest dep = new DepartureRequest(getOdv(), this);
				// The limit is read when the request is built, so setNumberOfDepartures affects
				// only later requests.
				dep.getAdditionalParameters().put("limit", ""+numberOfDepartures);
				dep.getAdditionalParameters().put("deleteAssignedStops_dm", "0");
				dep.getAdditionalParameters().put("useProxFootSearch", "1");
				
				dep.start();
				
				lastDepartureUpdate = System.currentTimeMillis();
			}
			
			int distance = getCurrentOdv().distanceTo(getOdv());

			
			Paint paint;
			paint = normalPaint;
			
			
			String headerMessage = getOdv().getName();
			// Integer division: 2500 m shows as "2km", while exactly 1000 m still shows as
			// "1000m".
			if (distance > 1000)
				headerMessage += " (" + distance/1000 + "km)";
			else
				headerMessage+= " (" + distance + "m)";
			
			int textWidth = (int)paint.measureText(headerMessage);
			int textHeight = (int) (-paint.ascent() + paint.descent());
			
			int deltaYFromHorizon = (int) (90 - GlobalDataManager.getInstance().getRoll());
			
			// The difference between roll and 90 degrees is scaled by canvas height over
			// HUD2D.FIELD_OF_VIEW_Y, and its sign is flipped unless the pitch magnitude exceeds
			// 90.
			int moveYNormalizedTo90 = (int)(canvas.getHeight() / HUD2D.FIELD_OF_VIEW_Y * deltaYFromHorizon);
			
			if (!(Math.abs(GlobalDataManager.getInstance().getPitch()) > 90))
				moveYNormalizedTo90 = -moveYNormalizedTo90;
			
			int textOnScreenPosX = canvas.getWidth()/2 + addOffsetX - textWidth / 2;
			int textOnScreenPosY = canvas.getHeight()/2 + moveYNormalizedTo90 - textHeight*3;
			
			
			int top = textOnScreenPosY -textHeight -5;	
			int bottom;
			int x = textOnScreenPosX;
			// widest line of the board, starts with the header width
			int maxWidth = textWidth;
			
			
			if (departures==null){
				bottom = textOnScreenPosY + textHeight + 5;
				int left = textOnScreenPosX-5;
				int right = textOnScreenPosX + maxWidth + 5;
				getClickableArea().set(left,top,right,bottom);
				canvas.drawRect(getClickableArea(), backPaint);
				canvas.drawRect(getClickableArea(), borderPaint);
				canvas.drawText(headerMessage, x + textWidth / 2, textOnScreenPosY, paint);
				textOnScreenPosY +=  textHeight;
				canvas.drawText("Please wait...", x + maxWidth / 2, textOnScreenPosY, smallerPaint);
			} 
			else
			{
			
	
				// The box covers the header plus one line per departure: with 3 departures it runs
				// from one text height above the header baseline to three text heights below it,
				// with 5 px padding on each side.
				bottom = textOnScreenPosY + departures.size() * textHeight + 5;
				
				
				
					
				
				synchronized (departures) {
					// This first pass only measures each line with smallerPaint, widening the box
					// to fit the longest one.
					for (Departure departure : departures) {
						// Minutes until departure are truncated toward zero: 150000 ms ahead gives
						// 2.
						String departureLine =  (int)((departure.getPlannedDepartureTime() - System.currentTimeMillis()) / 60000) + "min  " + departure.getLineName() + " " + departure.getTowardsText();
						
						int width = (int)smallerPaint.measureText(departureLine);
						if (width > maxWidth)
							maxWidth = width;

				
					}
					
					int left = x-5;
					int right =x + maxWidth + 5;
					// The clickable area is recomputed on every draw, so touches are tested
					// against the last drawn box.
					getClickableArea().set(left,top,right,bottom);
					canvas.drawRect(getClickableArea(), backPaint);
					canvas.drawRect(getClickableArea(), borderPaint);
					canvas.drawBitmap(markerDown, (left + right - markerDown.getWidth()) / 2, bottom, paint);
					canvas.drawText(headerMessage, x + textWidth / 2, textOnScreenPosY, paint);
					textOnScreenPosY +=  textHeight;
					
					for (Departure departure : departures) {
						String departureLine =  (int)((departure.getPlannedDepartureTime() - System.currentTimeMillis()) / 60000) + "min " ;
						if (departureLine.length()==2) departureLine = " "+departureLine;
						departureLine+= "  " + departure.getLineName() + " " + departure.getTowardsText();
						
		
						int width = (int)smallerPaint.measureText(departureLine);
						
						canvas.drawText(departureLine, x + width / 2, textOnScreenPosY, smallerPaint);
				
						textOnScreenPosY +=  textHeight;
					}
				}
			}
				
		}
	}

	public int getNumberOfDepartures() {
		return numberOfDepartures;
	}
	
	@Override
	public boolean handleTouch(int x, int y) 
	{
		if (getClickableArea().contains(x, y)) {
			// Any touch inside the current area toggles between the marker and the board.
			isMaximized = !isMaximized;
			return true;
		}
		return false;
	}

	/**
	 * An aborted request leaves the previous list in place; the next attempt waits for the
	 * 20-second throttle.
	 */
	@Override
	public void onAborted(HttpRequest request) {

	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof DepartureRequest)
		{
			DepartureRequest departureRequest = (DepartureRequest) request;
			// Swaps the list reference; the previous list is locked during the swap, so a draw
			// that is iterating it finishes first.
			if (departures == null)
				departures = departureRequest.getDepartures();
			else
				synchronized (departures) {
					departures = departureRequest.getDepartures();
				}
			
		}

	}

	public void setNumberOfDepartures(int numberOfDepartures) {
		this.numberOfDepartures = numberOfDepartures;
	}

}
