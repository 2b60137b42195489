/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.mapGL;

import android.content.Context;

import java.util.ArrayList;

public class TileGLRenderer {
	private ArrayList<GLSprite> sprites;
	private boolean useVerts;
	private boolean useHardwareBuffers;

	public TileGLRenderer(Context context) {
	}

	public void setSprites(ArrayList<GLSprite> sprites) {
		this.sprites = sprites;
	}

	public void setVertMode(boolean useVerts, boolean useHardwareBuffers) {
		this.useVerts = useVerts;
		this.useHardwareBuffers = useHardwareBuffers;
	}
}
