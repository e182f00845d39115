/*
 * STAND-IN for EGL and the display, which can't run on a JVM: a Robolectric shadow of EglHelper.
 * start and finish do nothing, createSurface gives a GL10 whose calls do nothing, and swap waits
 * about one frame (16 ms), as a display does.
 */
package com.quaretia.stubs;

import android.view.SurfaceHolder;

import com.quaretia.Tarot.EglHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

@Implements(EglHelper.class)
public class ShadowEglHelper {
	@Implementation
	protected void start(int[] configSpec) {
	}

	@RealObject private EglHelper realHelper;

	@Implementation
	protected GL createSurface(SurfaceHolder holder) throws ClassNotFoundException {
		// The sandbox that runs EglHelper loads GL itself but hands GL10 on to the JVM's loader:
		// the GL that it gives must be both.
		ClassLoader sandbox = realHelper.getClass().getClassLoader();
		Class<?> gl10 = Class.forName(GL10.class.getName(), false, sandbox);
		return (GL) Proxy.newProxyInstance(sandbox, new Class<?>[] { gl10, GL.class }, (proxy, method, args) -> null);
	}

	@Implementation
	protected boolean swap() {
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	@Implementation
	protected void finish() {
	}
}
