package com.ixvatro.common.ui.hud.hud2d;

/**
 * The 2D head-up display laid over the camera picture; its markers place themselves in its field
 * of view.
 */
public class HUD2D {

	/** the vertical field of view of the display in degrees */
	public static final float FIELD_OF_VIEW_Y = 45f;
}
