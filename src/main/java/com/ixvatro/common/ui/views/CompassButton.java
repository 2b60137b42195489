package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixvatro.efa.basic.Odv;

/**
 * Button with a small arrow on its left side pointing from the current position to the target,
 * turned against the device bearing; the text usually holds the distance.
 */
public class CompassButton extends Button {

	private Odv target;
	private Odv current;
	private float bearing;
	private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path arrow = new Path();

	public CompassButton(Context context) {
		super(context);
		init();
	}

	public CompassButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		arrowPaint.setStyle(Paint.Style.FILL);
	}

	public Odv getTarget() {
		return target;
	}

	public void setTarget(Odv target) {
		this.target = target;
		invalidate();
	}

	public void setCurrent(Odv current) {
		this.current = current;
		invalidate();
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without both points with valid coordinates in one map system there is no direction.
		if (target == null || current == null || current.distanceTo(target) <= 0) {
			return;
		}
		// Map x grows eastwards and y northwards; screen angles are clockwise from north.
		double dx = target.getCoordX() - current.getCoordX();
		double dy = target.getCoordY() - current.getCoordY();
		float angle = (float) Math.toDegrees(Math.atan2(dx, dy)) - bearing;

		float size = getHeight() / 4f;
		float cx = getPaddingLeft() / 2f + size;
		float cy = getHeight() / 2f;
		arrow.reset();
		arrow.moveTo(0, -size);
		arrow.lineTo(size * 0.6f, size);
		arrow.lineTo(0, size * 0.5f);
		arrow.lineTo(-size * 0.6f, size);
		arrow.close();

		arrowPaint.setColor(getCurrentTextColor());
		canvas.save();
		canvas.translate(cx, cy);
		canvas.rotate(angle);
		canvas.drawPath(arrow, arrowPaint);
		canvas.restore();
	}
}
