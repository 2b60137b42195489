package com.ixvatro.common.ui.hud.hud2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

/**
 * A marker of the 2D head-up display: the name of a place and its distance from the current
 * position in a box, with a pointer down to the place, at the height the device's roll gives.
 */
public class OdvHUDMarker {

	private final Odv odv;
	private final Rect clickableArea = new Rect();
	protected final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Paint smallerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Paint backPaint = new Paint();
	protected final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** the pointer drawn under the box */
	protected final Bitmap markerDown;

	public OdvHUDMarker(Odv odv) {
		this.odv = odv;
		normalPaint.setColor(Color.WHITE);
		normalPaint.setTextSize(22);
		normalPaint.setTextAlign(Paint.Align.CENTER);
		smallerPaint.setColor(Color.WHITE);
		smallerPaint.setTextSize(17);
		smallerPaint.setTextAlign(Paint.Align.CENTER);
		backPaint.setColor(0xAA000000);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
		markerDown = Bitmap.createBitmap(20, 12, Bitmap.Config.ARGB_8888);
		Path p = new Path();
		p.moveTo(0, 0);
		p.lineTo(20, 0);
		p.lineTo(10, 12);
		p.close();
		new Canvas(markerDown).drawPath(p, backPaint);
	}

	public Odv getOdv() {
		return odv;
	}

	public Odv getCurrentOdv() {
		return GlobalDataManager.getInstance().getCurrentOdv();
	}

	/** the area of the marker as last drawn */
	public Rect getClickableArea() {
		return clickableArea;
	}

	/**
	 * Draws the marker.
	 * @param addOffsetX horizontal offset from the screen center, from the direction of the place
	 */
	public void drawOnscreenMarker(Canvas canvas, int addOffsetX) {
		if (getCurrentOdv() == null || odv == null)
			return;
		int distance = getCurrentOdv().distanceTo(odv);
		String text = odv.getName() + (distance < 0 ? "" : distance > 1000 ? " (" + distance / 1000 + "km)" : " (" + distance + "m)");
		int textWidth = (int) normalPaint.measureText(text);
		int textHeight = (int) (-normalPaint.ascent() + normalPaint.descent());
		int deltaYFromHorizon = (int) (90 - GlobalDataManager.getInstance().getRoll());
		int moveY = (int) (canvas.getHeight() / HUD2D.FIELD_OF_VIEW_Y * deltaYFromHorizon);
		if (!(Math.abs(GlobalDataManager.getInstance().getPitch()) > 90))
			moveY = -moveY;
		int x = canvas.getWidth() / 2 + addOffsetX - textWidth / 2;
		int y = canvas.getHeight() / 2 + moveY;
		clickableArea.set(x - 5, y - textHeight - 5, x + textWidth + 5, y + 5 + (int) normalPaint.descent());
		canvas.drawRect(clickableArea, backPaint);
		canvas.drawRect(clickableArea, borderPaint);
		canvas.drawBitmap(markerDown, (clickableArea.left + clickableArea.right - markerDown.getWidth()) / 2,
				clickableArea.bottom, normalPaint);
		canvas.drawText(text, x + textWidth / 2, y, normalPaint);
	}

	/** @return true, if the touch hit the marker */
	public boolean handleTouch(int x, int y) {
		return clickableArea.contains(x, y);
	}
}
