package com.ixvatro.efa.ui.views.ticket;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Rounded rectangle in one colour, the background of a selected ticket.
 */
public class TicketBackgroundShape extends ShapeDrawable {

	private static final float RADIUS = 12f;

	public TicketBackgroundShape(int color) {
		// Eight radii, an x and y value for each of the four corners; with no inset and no inner
		// radii the shape is drawn filled.
		super(new RoundRectShape(new float[] { RADIUS, RADIUS, RADIUS, RADIUS, RADIUS, RADIUS, RADIUS, RADIUS }, null, null));
		getPaint().setColor(color);
	}
}
