/*
 * A manual run rather than an assertion test: it starts the game through Host, prints the
 * QPlayMain call that ShadowNatives recorded, then samples the QPlayLoop count five times 200 ms
 * apart so the rising numbers show frames being drawn, and stops the activity.
 */
package com.quaretia.Tarot;

import com.quaretia.stubs.ShadowNatives;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game with Robolectric as the host (mvn test -Dtest=StartGame): the engine stand-in
 * prints what it received, and how many frames it has drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		ActivityController<QPlayActivity> game = Host.start();
		System.out.println("The engine received " + Host.await("QPlayMain("));
		for (int i = 0; i < 5; i++) {
			Thread.sleep(200);
			System.out.println("Frames drawn: " + Host.count("QPlayLoop("));
		}
		// Index 0 holds QPlayMain, so entries 1 to 3 are the calls after it; subList throws if
		// fewer than four have been recorded.
		System.out.println("Script functions and events: " + ShadowNatives.calls.subList(1, 4));
		Host.stop(game);
	}
}
