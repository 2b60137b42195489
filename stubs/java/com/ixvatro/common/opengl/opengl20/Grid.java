/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.opengl.opengl20;

public class Grid extends Mesh {
	public Grid(int width, int height) {
	}
}
