/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.efa.basic.Route;

public class RouteMesh extends Mesh {
	public RouteMesh(Route route, float width) {
	}
}
