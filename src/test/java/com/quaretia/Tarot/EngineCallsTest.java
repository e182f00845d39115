/*
 * Starts QPlayActivity through the Host helper with a view intent and a push extra, then calls it
 * by name as the engine would. Strings go in as byte arrays, flags as ints, and string answers
 * come back as bytes. Host.idle runs queued UI work. Host.await names an engine call that must
 * arrive on the GL side, such as onVideoFinished(). Each test checks both the views in the layout
 * and the calls the engine receives, and stops the activity afterwards.
 */
package com.quaretia.Tarot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import com.quaretia.stubs.ShadowNatives;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The engine's calls that QPlayActivity answers, made as the engine makes them. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
	private ActivityController<QPlayActivity> game;
	private QPlayActivity activity;
	private ViewGroup layout;

	@Before
	public void start() {
		// The URI becomes the intent data and datas the push data, which
		// launchDataComesFromTheLatestIntent reads back.
		game = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tarot://invite/42")).putExtra("datas", "launch"));
		activity = game.get();
		// The GL view's parent is the frame layout that video and web views are added to.
		layout = (ViewGroup) Host.glView(activity).getParent();
	}

	@After
	public void end() {
		Host.stop(game);
	}

	/**
	 * Strings are sent as bytes in the platform default charset.
	 */
	private static byte[] b(String s) {
		return s.getBytes();
	}

	@Test
	public void soundAndMusicPlay() throws Exception {
		String sound = Host.media("deal.ogg"), music = Host.media("theme.ogg");
		Host.engine("startSound", b(sound), 100, 50);
		Host.engine("startMusic", b(music), 0);
		// The sound is not playing until Host.idle lets it prepare.
		assertEquals(false, Host.engine("isSoundPlaying", b(sound)));
		Host.idle();
		assertEquals(true, Host.engine("isSoundPlaying", b(sound)));
		assertEquals(true, Host.engine("isMusicPlaying"));
		Host.engine("setMusicVolume", 20, 20);
		Host.engine("stopMusic");
		assertEquals(false, Host.engine("isMusicPlaying"));
	}

	@Test
	public void videoPlaysOverTheGameAndTellsTheEngine() throws Exception {
		Host.engine("openVideoPlayer", b("/sdcard/intro.mp4"));
		Host.idle();
		// Index 1 is the first view added after the GL view.
		VideoView video = (VideoView) layout.getChildAt(1);
		assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoPath());
		// The test fires the player's listeners itself, as the player would when preparing and
		// completing.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		Host.await("onVideoLoaded()");
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		Host.await("onVideoFinished()");
		// Once the video completes, only the GL view is left.
		assertEquals(1, layout.getChildCount());

		Host.engine("openVideoPlayer", b("/sdcard/outro.mp4"));
		Host.idle();
		// Earlier calls are cleared so that the await below can only match the call from
		// stopVideoPlayer.
		ShadowNatives.calls.clear();
		Host.engine("stopVideoPlayer");
		Host.await("onVideoFinished()");
		assertEquals(1, layout.getChildCount());
	}

	@Test
	public void exitFinishesTheActivity() throws Exception {
		Host.engine("exitActivity");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void urlsOpenInTheAppThatHandlesThem() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/rules"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "org.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
		assertEquals(true, Host.engine("canOpenURL", b("https://example.org/rules")));
		// No activity is registered for this scheme, so the answer is false.
		assertEquals(false, Host.engine("canOpenURL", b("nothing://here")));
		Host.engine("openURL", b("https://example.org/rules"));
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

		Host.engine("GooglePlayRateApp");
		// The store link carries the app's own package id.
		assertEquals("market://details?id=com.quaretia.Tarot", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void virtualKeyboardGivesTheTextOrCancels() throws Exception {
		Host.engine("openVirtualKeyboard", b("Anne"), b("Your name"));
		Host.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your name", shadowOf(dialog).getTitle());
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("Anne", field.getText().toString());
		field.setText("Bob");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await("onTextEntered(true, Bob)");

		Host.engine("openVirtualKeyboard", b("Anne"), b("Your name"));
		Host.idle();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Carl");
		// 1 means cancel, so the engine gets the initial text and not the typed Carl.
		Host.engine("closeVirtualKeyboard", 1);
		Host.await("onTextEntered(false, Anne)");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void orientationAndVersionAreAnswered() throws Exception {
		assertEquals(Surface.ROTATION_0, Host.engine("getCurrentOrientation"));
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(Surface.ROTATION_90, Host.engine("getCurrentOrientation"));
		assertEquals(701027, Host.engine("getVersionCode"));
		assertArrayEquals(b("2.0"), (byte[]) Host.engine("getVersionName"));
	}

	@Test
	public void webViewsLiveOverTheGame() throws Exception {
		// Ids count up from 1 for each activity.
		assertEquals(1, Host.engine("createWebView"));
		assertEquals(2, Host.engine("createWebView"));
		Host.engine("setWebViewSize", 1, 10, 20, 300, 200);
		Host.engine("setWebViewURL", 1, b("https://example.org/news"));
		Host.engine("setWebViewText", 2, b("<b>Hi</b>"));
		// 0 hides the view.
		Host.engine("setWebViewVisible", 2, 0);
		Host.engine("setWebViewAllowZoom", 1, 1);
		Host.idle();
		WebView news = (WebView) layout.getChildAt(1), text = (WebView) layout.getChildAt(2);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) news.getLayoutParams();
		// Margins and size are the pixel values passed to setWebViewSize.
		assertArrayEquals(new int[] { 10, 20, 300, 200 }, new int[] { params.leftMargin, params.topMargin, params.width, params.height });
		assertEquals("https://example.org/news", shadowOf(news).getLastLoadedUrl());
		assertTrue(news.getSettings().getBuiltInZoomControls());
		assertEquals("<b>Hi</b>", shadowOf(text).getLastLoadDataWithBaseURL().data);
		assertEquals(View.GONE, text.getVisibility());

		Host.engine("deleteWebView", 1);
		Host.idle();
		// Deleting view 1 leaves the GL view and view 2, which moves to index 1.
		assertEquals(2, layout.getChildCount());
		assertEquals(text, layout.getChildAt(1));
	}

	@Test
	public void scriptFunctionsAndAnalytics() throws Exception {
		Host.engine("AddEventData", b("score"), b("71"));
		Host.engine("AddEventData", b("contract"), b("guard"));
		// LogEvent through the script call takes both data items, so the direct call after it has
		// none left.
		Host.engine("onScriptFunctionCall", b("LogEvent"), b("game_won"));
		Host.engine("LogEvent", b("game_lost"));
		Host.engine("onScriptFunctionCall", b("openURL"), b("https://example.org/help"));
		// An unknown name starts nothing, as the null at the end shows.
		Host.engine("onScriptFunctionCall", b("unknown"), b(""));
		assertEquals("Logging event: game_won {contract=guard, score=71}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
		assertEquals("Logging event: game_lost {}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg);
		assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void launchDataComesFromTheLatestIntent() throws Exception {
		assertArrayEquals(b("tarot://invite/42"), (byte[]) Host.engine("GetIntentData"));
		assertArrayEquals(b("launch"), (byte[]) Host.engine("GetPushNotificationData"));
		Host.engine("ClearIntentDatas");
		assertArrayEquals(b(""), (byte[]) Host.engine("GetIntentData"));

		// A new intent on a paused activity replaces the intent data, and the following resume
		// passes that data to onAppResume once.
		game.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tarot://invite/43"))).resume();
		assertArrayEquals(b("tarot://invite/43"), (byte[]) Host.engine("GetIntentData"));
		Host.await("onAppResume(tarot://invite/43)");
	}
}
