/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.mapGL;

public class GLSprite {
}
