/*
 * Drives QPlayActivity through launch, lifecycle changes and input, then checks what reaches the
 * engine through the call strings that ShadowNatives records. Each test assigns game from
 * Host.start, and end stops it. Since Robolectric's clock stands still, timing rests on real
 * sleeps for the GL thread and on Host.await's polling rounds.
 */
package com.quaretia.Tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quaretia.stubs.ShadowNatives;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Start, lifecycle and input, as the host drives QPlayActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ActivityController<QPlayActivity> game;

	@After
	public void end() {
		Host.stop(game);
	}

	@Test
	public void startRunsTheEngineFrameByFrame() throws Exception {
		// The intent's data URI is handed to the engine as QPlayMain's last argument.
		game = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tarot://table/7")));
		QPlayActivity activity = game.get();
		String main = Host.await("QPlayMain(");
		// QPlayMain starts with the language, then the files and cache directories; the fourth
		// argument is left unchecked.
		assertTrue(main, main.startsWith("QPlayMain(en, " + activity.getFilesDir() + ", " + activity.getCacheDir() + ", "));
		// 800 and 480 are the surface size that Host.start gives.
		assertTrue(main, main.endsWith(", 800, 480, 160, 160.0, 160.0, 1.0, tarot://table/7)"));
		Host.await("onRegisterEvent(" + QPlayActivity.PUSH_EVENT + ")");
		// Index 0 is QPlayMain; the next three calls are the two script functions and the push
		// event, in this order.
		assertEquals(ShadowNatives.calls.subList(1, 4).toString(),
				"[onAddScriptFunction(openURL), onAddScriptFunction(LogEvent), onRegisterEvent(PushNotification)]");
		int frames = Host.count("QPlayLoop(");
		Thread.sleep(200);
		// ShadowEglHelper's swap sleeps 16 ms a frame, so 200 ms allows about 12 frames; requiring
		// more than 5 leaves room for a slow machine.
		assertTrue(Host.count("QPlayLoop(") > frames + 5);

		Host.surface(activity, 1024, 600);
		// A second surface of another size reaches the engine as onSizeChanged.
		Host.await("onSizeChanged(1024, 600)");
	}

	@Test
	public void lifecycleReachesTheEngineAndTheMusic() throws Exception {
		game = Host.start();
		QPlayActivity activity = game.get();
		// Host.media makes the player see a one-second file; its path goes to the engine call as
		// bytes.
		Host.engine("startMusic", Host.media("theme.ogg").getBytes(), 1);
		// Waiting for a frame also runs the main looper, so anything the music start posted there
		// has happened.
		Host.await("QPlayLoop(");
		assertTrue(activity.isMusicPlaying());

		game.pause();
		// mPaused is set within the pause itself, with no wait.
		assertTrue(activity.mPaused);
		assertFalse(activity.isMusicPlaying());
		Thread.sleep(300); // for the GL thread to see the pause
		// The activity returns to the foreground by the same steps Android takes.
		game.stop().restart().resume();
		assertFalse(activity.mPaused);
		// The pause tore EGL down: the new surface reloads the engine's textures, after the events.
		Host.await("onReloadTextures()");
		assertTrue(activity.isMusicPlaying());
		// indexOf finds the first onAppPause; the four calls from there must follow in exactly
		// this order.
		int pause = ShadowNatives.calls.indexOf("onAppPause()");
		assertEquals("[onAppPause(), onAppEnterBackground(), onAppLeaveBackground(), onAppResume()]",
				ShadowNatives.calls.subList(pause, pause + 4).toString());
	}

	@Test
	public void inputReachesTheEngineOnTheGLThread() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor has to exist before start, so the activity finds an accelerometer to listen
		// to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		game = Host.start();
		QPlayActivity activity = game.get();

		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 45, 0));
		// ACTION_DOWN reaches the engine as 0, with the touch point as given.
		Host.await("onMouseEvent(0, 120, 45, 0)");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// KEYCODE_BACK is 4 and ACTION_DOWN 0; in the next call KEYCODE_A is 29 and ACTION_UP 1.
		Host.await("onKeyEvent(0, 4, 0, 0, 0)");
		Host.await("onKeyEvent(1, 29, 65, 0, 97)");

		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.5f, 9.8f, -0.5f }).build());
		// Each value reaches the engine as an int truncated toward zero: 1.5 gives 1, 9.8 gives 9,
		// -0.5 gives 0; rounding would have given 2 and 10.
		Host.await("onAccelerator(1, 9, 0)");
		game.pause();
		// Pausing unregisters the GL view, which is the sensor listener.
		assertFalse(shadowOf(sensors).hasListener(Host.glView(activity)));
	}
}
