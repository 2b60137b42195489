/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.opengl.opengl20;

public class Skybox extends Mesh {
	public Skybox(float width, float height, float depth) {
	}
}
