/*
 * Contract between a GL surface host and its renderer: EGL config, setup, resizing, drawing.
 */
package com.quaretia.Tarot;

import javax.microedition.khronos.opengles.GL10;

public interface Renderer
{
	public int [] getConfigSpec();
	public void surfaceCreated(GL10 gl);
	public void sizeChanged(GL10 gl, int width, int height);
	public boolean drawFrame(GL10 gl);
}
