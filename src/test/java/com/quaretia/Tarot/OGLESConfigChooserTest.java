/*
 * Checks OGLESConfigChooser.chooseConfig against a fake EGL10 whose display holds hand-built
 * configs. Config stores eight attribute values in the order of ATTRIBUTES, and Display answers
 * eglGetConfigs and eglGetConfigAttrib from them while every other EGL method returns null, false
 * or 0. choose runs one chooser against such a display. The tests pin down which config wins among
 * several that qualify, and that nothing is chosen when none qualifies or the display has no
 * configs.
 */
package com.quaretia.Tarot;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/** The rules by which EglHelper's chooser (8-8-8-8, no depth or stencil asked) picks a config. */
public class OGLESConfigChooserTest {
	/** A config of a test display: r, g, b, a, depth, stencil, renderable type, surface type. */
	static class Config extends EGLConfig {
		/**
		 * Kept in the order of ATTRIBUTES, so values[i] answers ATTRIBUTES[i].
		 */
		final int[] values;

		Config(int... values) {
			this.values = values;
		}
	}

	static final int[] ATTRIBUTES = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
			EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_RENDERABLE_TYPE, EGL10.EGL_SURFACE_TYPE };

	/** An EGL whose display has these configs; the chooser calls nothing but the first two methods. */
	static class Display implements EGL10 {
		final Config[] configs;

		Display(Config... configs) {
			this.configs = configs;
		}

		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] num) {
			// Called first with a null array only to learn the count, then again with an array of
			// that size to be filled.
			if (out != null) System.arraycopy(configs, 0, out, 0, size);
			num[0] = configs.length;
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
			// An attribute missing from ATTRIBUTES leaves value[0] as it was.
			for (int i = 0; i < ATTRIBUTES.length; i++)
				if (ATTRIBUTES[i] == attribute) value[0] = ((Config) config).values[i];
			return true;
		}

		public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] c, int size, int[] num) { return false; }
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attributes) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attributes) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attributes) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attributes) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int which) { return null; }
		public EGLDisplay eglGetDisplay(Object display) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
		public String eglQueryString(EGLDisplay d, int name) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
	}

	static EGLConfig choose(Config... configs) {
		// The EGLDisplay can be null because Display never reads it.
		return new OGLESConfigChooser(8, 8, 8, 8, 0, 0).chooseConfig(new Display(configs), null);
	}

	@Test
	public void largestColourSumWinsThenSmallestDepthAndStencil() {
		// small's colour sum is 5+6+5+1 = 17 against 32 for the others, so it can't win; of deep
		// (depth 24, stencil 8) and shallow (16, 0), the one with less depth and stencil wins.
		Config small = new Config(5, 6, 5, 1, 0, 0, 1, 5);
		Config deep = new Config(8, 8, 8, 8, 24, 8, 1, 5);
		Config shallow = new Config(8, 8, 8, 8, 16, 0, 1, 5);
		// Depth 8 and stencil 8 against shallow's 16 and 0; its renderable and surface values, 5
		// and 1, differ from the others' 1 and 5, yet it is expected to qualify.
		Config shallowToo = new Config(8, 8, 8, 8, 8, 8, 5, 1);
		assertSame(shallow, choose(small, deep, shallow));
		// Among configs as shallow as each other, the last one wins.
		assertSame(shallowToo, choose(shallow, deep, shallowToo, small));
	}

	@Test
	public void noConfigWhenNoneQualifies() {
		// Each of these fails one requirement: alpha 0 instead of 8, red 10 instead of 8,
		// renderable type 4, surface type 4; every other value matches the configs that qualify.
		Config noAlpha = new Config(8, 8, 8, 0, 0, 0, 1, 5);
		Config tooRed = new Config(10, 8, 8, 8, 0, 0, 1, 5);
		Config notES = new Config(8, 8, 8, 8, 0, 0, 4, 5);
		Config noWindow = new Config(8, 8, 8, 8, 0, 0, 1, 4);
		assertNull(choose(noAlpha, tooRed, notES, noWindow));
		// A display with no configs, count 0, gives null as well.
		assertNull(choose());
	}
}
