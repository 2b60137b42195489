/*
 * Shows a parking object's attributes as a map tooltip. The constructor starts a request with this
 * tooltip as its listener. On a response, refreshDescription rebuilds the text, and setDescription
 * rewraps it and resizes the bubble. Sizing reuses drawDescription with a null canvas as a
 * measuring pass that stores its results in fields.
 */
package com.ixvatro.common.map.tooltip;

import android.graphics.Canvas;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.parking.ParkObjectRequest;

public class ParkingObjectTooltip extends Tooltip implements IHttpListener {
	
	private boolean isDynamicInfoLoaded = false; 
	/**
	 * Set only by the null-canvas pass. The width is only ever raised, so it keeps the widest
	 * result seen.
	 */
	private int determinedHeight;
	private int determinedWidth;

	public ParkingObjectTooltip(Odv parkingObject, int maxWidth) {
		super(maxWidth);
		this.parkingObject = parkingObject;
		ParkObjectRequest por = new ParkObjectRequest(parkingObject, this);
		por.start();
	}

	private Odv parkingObject = null;

	public Odv getParkingObject() {
		return parkingObject;
	}

	@Override
	public void onAborted(HttpRequest req) {
	}

	@Override
	public void onContentUpdate(HttpRequest req) {
	}

	@Override
	public void onResponseReceived(HttpRequest req) {
		refreshDescription();
	}

	protected void refreshDescription() {

		String desc = "";

		if (parkingObject.getAttributes().containsKey("NumberOfParkingPlaces")) {
			desc += I18n.get("Parking.NumberOfAvailableSlots") + ": "
					+ parkingObject.getAttributes().get("NumberOfParkingPlaces") + "\n";
		}
		if (parkingObject.getAttributes().containsKey("PARKING_RT_FREE")) {
			desc += I18n.get("Parking.NumberOfFreeSlots") + ": "
					+ parkingObject.getAttributes().get("PARKING_RT_FREE") + "\n";
		}
		if (parkingObject.getAttributes().containsKey("PARKING_RT_OCC")) {
			desc += I18n.get("Parking.OCC") + ": " + parkingObject.getAttributes().get("PARKING_RT_OCC") + "%\n";
		}
		if (parkingObject.getAttributes().containsKey("PARKING_RT_OCC_TREND")) {
			// The trend value is appended to a key prefix to look up its translation, so it must
			// be a String or the cast throws.
			String s = I18n.get("Parking.OCCTrend."
					+ (String) parkingObject.getAttributes()
							.get("PARKING_RT_OCC_TREND"));
			desc += I18n.get("Parking.OCCTrend") + ": " + s + "\n";
		}

		// If no known attribute is present, the text stays empty and a fallback message replaces
		// it.
		if (desc.length()==0) {
			desc = I18n.get("Parking.NoInformationAvailable");
		}
		
		setDescription(desc);
	}
	
	@Override
	protected void drawDescription(Canvas canvas,int x, int y) {
		try {
			int actualHeight= (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
			y += actualHeight;
			// An empty list or empty first line counts as no content and is replaced by a
			// placeholder, which rewraps and remeasures through setDescription.
			if (descriptionLines != null && descriptionLines.size() != 0 && !descriptionLines.get(0).equals("")) {
				for (int i = 0; i < descriptionLines.size(); i++) {
					if (canvas != null) {
						canvas.drawText(descriptionLines.get(i), x, y,
								descriptionPaint);
					}
					if (canvas == null) {
						// The measured width is the widest line plus the start x, but never less
						// than the current bubble width.
						int actualWidth = (int)(descriptionPaint.measureText(descriptionLines.get(i)) + x);
						if (actualWidth > determinedWidth) {
							determinedWidth = actualWidth;
						}
						
						if (width > determinedWidth) {
							determinedWidth = width;
						}
					}
					y += actualHeight;
				}
			} else {
				if (!isDynamicInfoLoaded) {
					setDescription(I18n.get("PleaseWait"));
				} else {
					setDescription(parkingObject.getName());
				}
			}
			// With a 30 px line height and 3 lines, y ends at 120, one line height more than the
			// lines alone.
			if (canvas == null) {
				determinedHeight = y;
			}
		} catch (Exception e) {
			MDVLogger.e("DeparturesTooltip", e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	protected void determineDescriptionDimensions() {
	
		if (isRightToLeft){
			// Measuring does not depend on alignment; only this pass records the width and height.
			drawDescription(null, 0, 0);
		} else {
			drawDescription(null, 0, 0);
		}
		
		// The measured description height is added to the header height, while the width is
		// replaced outright.
		height = height + determinedHeight;
		width = determinedWidth;
	}

}
