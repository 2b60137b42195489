/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.opengl.opengl20.camera;

public class Camera {
	public void setPerspective(int width, int height, float near, float far) {
	}

	public void tick() {
	}
}
