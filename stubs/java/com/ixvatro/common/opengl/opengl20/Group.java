/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.util.ArrayList;
import java.util.List;

public class Group extends Mesh {
	private final List<Mesh> children = new ArrayList<Mesh>();

	public void addChild(Mesh child) {
		children.add(child);
	}

	@Override
	public void draw(float[] parentMatrix, Shader shader, Camera camera, float[] lightVector) {
		for (Mesh m : children)
			m.draw(parentMatrix, shader, camera, lightVector);
	}
}
