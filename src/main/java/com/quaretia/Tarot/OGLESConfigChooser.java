/*
 * Picks one EGL framebuffer configuration from every configuration the display offers. It keeps
 * configs whose renderable and surface type masks have bit 0 set and whose red, green, blue and
 * alpha sizes are each nonzero and no larger than requested. Among those it keeps only the configs
 * sharing the largest total colour depth, then picks the one with the smallest depth plus stencil.
 * All attribute reads go through findConfigAttrib, which shares one scratch array.
 */
package com.quaretia.Tarot;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class OGLESConfigChooser {

	protected int mRedSize;
	protected int mGreenSize;
	protected int mBlueSize;
	protected int mAlphaSize;
	protected int mDepthSize;
	protected int mStencilSize;

	public OGLESConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
		mRedSize = r;
		mGreenSize = g;
		mBlueSize = b;
		mAlphaSize = a;
		mDepthSize = depth;
		mStencilSize = stencil;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] num_config = new int[1];
		// A first call with a null array only reports the count, which sizes the array filled by
		// the second call.
		egl.eglGetConfigs(display, null, 0, num_config);
		EGLConfig[] configs = new EGLConfig[num_config[0]];
		egl.eglGetConfigs(display, configs, num_config[0], num_config);

		return chooseBestConfig(egl, display, configs);
	}

	public EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		EGLConfig best_config = null;

		ArrayList<EGLConfig> supportedConfigs = new ArrayList<EGLConfig>();
		ArrayList<EGLConfig> colorconfigs = new ArrayList<EGLConfig>();

		for (EGLConfig config : configs) {
			// Only configs with the lowest renderable and surface type bits set
			int renderableType = findConfigAttrib(egl, display, config, EGL10.EGL_RENDERABLE_TYPE, -1);

			// An odd mask has bit 0 set: EGL_OPENGL_ES_BIT for the renderable type,
			// EGL_PBUFFER_BIT for the surface type. A failed query yields -1, and -1 % 2 is -1, so
			// such configs are not skipped.
			if (renderableType % 2 == 0) {
				continue;
			}

			int surfaceType = findConfigAttrib(egl, display, config, EGL10.EGL_SURFACE_TYPE, -1);

			if (surfaceType % 2 == 0) {
				continue;
			}

			int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, -1);

			int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, -1);

			int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, -1);

			int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, -1);

			// Each channel must be nonzero and within its requested size; with a requested size of
			// 0 for any channel, no config qualifies and the method returns null.
			if (r <= mRedSize && r != 0 && g <= mGreenSize && g != 0 && b <= mBlueSize && b != 0 && a <= mAlphaSize && a != 0) {
				colorconfigs.add(config);
			}
		}

		int highestred = 0;
		int highestgreen = 0;
		int highestblue = 0;
		int highestalpha = 0;
		int highestcolor = 0;

		for (EGLConfig config : colorconfigs) {
			int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, -1);
			int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, -1);
			int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, -1);
			int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, -1);

			// Strict greater-than keeps the first config that reaches the top sum; e.g. 8-8-8-8
			// (32) beats 5-6-5-8 (24).
			if (r + g + b + a > highestcolor) {
				highestred = r;
				highestgreen = g;
				highestblue = b;
				highestalpha = a;
				highestcolor = r + g + b + a;
			}
		}

		for (EGLConfig config : colorconfigs) {

			int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, -1);
			int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, -1);
			int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, -1);
			int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, -1);

			// Keeps every config with exactly the winning channel sizes, not only those with the
			// same total.
			if (r == highestred && g == highestgreen && b == highestblue && a == highestalpha) {
				supportedConfigs.add(config);
			}
		}

		// Starts above any real depth-plus-stencil sum; if no config survived the colour filter,
		// it stays 1000 and best_config stays null.
		int minsum = 1000;

		for (EGLConfig config : supportedConfigs) {
			int depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, -1);
			int stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, -1);

			int sum = depth + stencil;
			if (sum < minsum) {
				minsum = sum;
			}

		}

		// The last config with the smallest depth + stencil wins
		for (EGLConfig config : supportedConfigs) {
			int depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, -1);
			int stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, -1);

			int sum = depth + stencil;
			if (sum == minsum) {
				best_config = config;
			}
		}

		if (best_config != null) {
			int depth = findConfigAttrib(egl, display, best_config, EGL10.EGL_DEPTH_SIZE, -1);
			int stencil = findConfigAttrib(egl, display, best_config, EGL10.EGL_STENCIL_SIZE, -1);

			int r = findConfigAttrib(egl, display, best_config, EGL10.EGL_RED_SIZE, -1);

			int g = findConfigAttrib(egl, display, best_config, EGL10.EGL_GREEN_SIZE, -1);

			int b = findConfigAttrib(egl, display, best_config, EGL10.EGL_BLUE_SIZE, -1);

			int a = findConfigAttrib(egl, display, best_config, EGL10.EGL_ALPHA_SIZE, -1);

			// Logs the chosen sizes to standard output as r-g-b-a-depth-stencil.
			System.out.println("choosen rgbads=" + r + "-" + g + "-" + b + "-" + a + "-" + depth + "-" + stencil);
		}

		return best_config;
	}

	/**
	 * Scratch buffer reused by every attribute query on this instance.
	 */
	private int[] mValue = new int[1];

	private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
		// Returns defaultValue (-1 at every call site here) when the query fails.
		if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
			return mValue[0];
		}

		return defaultValue;
	}

};
