/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.opengl.opengl20;

public class Shader {
	public static void setViewPort(int width, int height) {
	}

	public void init(String vertexShaderCode, String fragmentShaderCode) {
	}

	public void use() {
	}

	public void clearView() {
	}
}
