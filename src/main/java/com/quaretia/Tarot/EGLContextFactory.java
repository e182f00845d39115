/*
 * Builds the EGL context the renderer draws with, asking the display for a client version 1
 * context that shares no objects with any other context.
 */
package com.quaretia.Tarot;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates the OpenGL ES 1.x context that the renderer draws with (its config asks for the
 * OpenGL ES renderable type, and it draws with GL10).
 */
public class EGLContextFactory {
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		// Attributes come in key and value pairs, and the list must end with EGL_NONE.
		int[] attribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE };
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
	}
}
