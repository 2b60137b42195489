/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.mapGL;

import android.content.Context;
import android.view.View;

import com.ixvatro.common.map.layer.MapConfiguration;

public class MapGLView extends View {
	private final MapConfiguration config;
	private TileGLRenderer renderer;
	private double centerX;
	private double centerY;
	private int zoomlevel;

	public MapGLView(Context context, MapConfiguration config) {
		super(context);
		this.config = config;
	}

	public void setRenderer(TileGLRenderer renderer) {
		this.renderer = renderer;
	}

	public void setViewport(double x, double y, int zoomlevel) {
		centerX = x;
		centerY = y;
		this.zoomlevel = zoomlevel;
		postInvalidate();
	}

	public void zoomIn() {
		zoomlevel++;
		postInvalidate();
	}

	public void zoomOut() {
		zoomlevel--;
		postInvalidate();
	}
}
