/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

/**
 * Setters only store colour, position, scale and light flag; draw's body is empty.
 */
public class Mesh {
	protected float[] color = { 1, 1, 1 };
	protected float x, y, z;
	protected float scaleX = 1, scaleY = 1, scaleZ = 1;
	protected boolean useLight = true;

	public void setColor(float[] color) {
		this.color = color;
	}

	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setPositionY(float y) {
		this.y = y;
	}

	public void setScale(float x, float y, float z) {
		scaleX = x;
		scaleY = y;
		scaleZ = z;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public void setScaleZ(float scaleZ) {
		this.scaleZ = scaleZ;
	}

	public void setUseLight(boolean useLight) {
		this.useLight = useLight;
	}

	public void draw(float[] parentMatrix, Shader shader, Camera camera, float[] lightVector) {
	}
}
