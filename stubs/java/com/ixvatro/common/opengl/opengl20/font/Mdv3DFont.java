/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.opengl.opengl20.font;

import com.ixvatro.common.opengl.opengl20.Mesh;

public class Mdv3DFont extends Mesh {
	public Mdv3DFont(String text) {
	}
}
