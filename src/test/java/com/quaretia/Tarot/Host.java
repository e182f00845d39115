/*
 * Every helper works on two pieces of shared state: ShadowNatives.calls, the list of engine calls
 * that other threads append to, and Robolectric's main looper, which advances only when idle is
 * called. start resets the statics before building, so each test sees only its own calls, and
 * returns after await finds QPlayMain; stop has to follow every start. await and count match calls
 * by prefix, and engine drives the opposite direction by invoking Natives directly.
 */
package com.quaretia.Tarot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.quaretia.stubs.ShadowNatives;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Does the host's part for tests: builds QPlayActivity as Android does, gives it window focus and
 * an 800x480 surface, waits for the engine; and calls into Natives as the engine does.
 */
final class Host {
	static ActivityController<QPlayActivity> start(Intent intent) {
		ShadowNatives.calls.clear();
		// Both are statics shared by every test in the run, so they are reset before building
		// rather than after.
		Natives.loaded = false;
		// setup takes the activity through create, start and resume and makes it visible, as
		// Android does on launch.
		ActivityController<QPlayActivity> game = Robolectric.buildActivity(QPlayActivity.class, intent).setup();
		game.windowFocusChanged(true);
		surface(game.get(), 800, 480);
		await("QPlayMain(");
		return game;
	}

	static ActivityController<QPlayActivity> start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	static GLView glView(QPlayActivity activity) {
		FrameLayout content = activity.findViewById(android.R.id.content);
		// Relies on the layout: the content view's first child is a FrameLayout whose first child
		// is the GLView; any other layout breaks this cast.
		return (GLView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
	}

	/** Hands the GL view a surface of that size, as the window manager does. */
	static void surface(QPlayActivity activity, int width, int height) {
		GLView view = glView(activity);
		SurfaceHolder holder = view.getHolder();
		// Every registered callback is told the surface was created and then changed to this size;
		// a later call with another size is how a resize reaches the engine as onSizeChanged.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	/** Waits, running the UI thread's tasks, until the engine stand-in has received a call that starts with this. */
	static String await(String call) {
		// Counted in rounds: the clock of instrumented code is Robolectric's, which stands still.
		for (int round = 0; round < 1000; round++) {
			// Tasks posted to the main thread run here, so host code that waits on them can make
			// progress.
			idle();
			// A synchronized list still needs its lock held while it is iterated, since other
			// threads add to it meanwhile.
			synchronized (ShadowNatives.calls) {
				for (String c : ShadowNatives.calls)
					if (c.startsWith(call)) return c;
			}
			try {
				// The real sleep lets the GL thread run; 1000 rounds of 10 ms give the engine at
				// least ten seconds before the test fails.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("The engine did not receive " + call);
	}

	/**
	 * Like await, but counts the matching calls made so far without waiting.
	 */
	static int count(String call) {
		synchronized (ShadowNatives.calls) {
			int n = 0;
			for (String c : ShadowNatives.calls)
				if (c.startsWith(call)) n++;
			return n;
		}
	}

	/** A media file of one second that the host can play; its path. */
	static String media(String name) throws IOException {
		// Every source reports a duration of 1000 ms and no preparation delay, so the shadow
		// player prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// The shadow player takes its media details from the provider above; the empty file just
		// gives the path something to point at.
		file.createNewFile();
		return file.getPath();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls Natives' private static method of that name, as the engine does through JNI. */
	static Object engine(String name, Object... args) throws Exception {
		// Picks the first method with that name and argument count; arguments must already have
		// the parameter types, such as byte[] for text, since invoke only unboxes and widens.
		for (Method method : Natives.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				// The receiver is null because the methods are static; an exception thrown inside
				// arrives wrapped in InvocationTargetException.
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Ends the activity, and with it the GL thread, so that the next test's thread can start EGL. */
	static void stop(ActivityController<QPlayActivity> game) {
		// The order is Android's own: pause, then stop, then destroy.
		game.pause().stop().destroy();
	}
}
