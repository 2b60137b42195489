/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.mapGL;

public class Grid {
	private final float[][] vertices;
	private final int width;

	public Grid(int width, int height, boolean useFixedPoint) {
		this.width = width;
		vertices = new float[width * height][];
	}

	public void set(int i, int j, float x, float y, float z, float u, float v, float[] color) {
		vertices[j * width + i] = new float[] { x, y, z, u, v };
	}
}
