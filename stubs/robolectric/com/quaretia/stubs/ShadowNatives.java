/*
 * STAND-IN for the native game engine "qplay", which is not part of this project: a Robolectric
 * shadow of Natives' native methods. It records every call, with its arguments, in order
 * ("name(arg, arg)"); QPlayMain returns 0 and QPlayLoop returns 1, as a running engine does.
 */
package com.quaretia.stubs;

import com.quaretia.Tarot.Natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(Natives.class)
public class ShadowNatives {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String name, Object... args) {
		String list = Arrays.deepToString(args);
		calls.add(name + "(" + list.substring(1, list.length() - 1) + ")");
	}

	@Implementation
	protected static int QPlayMain(String externaldir, String savedir, String cachedir, String packagename,
			int width, int height, int rotation, float xdpmeter, float ydpmeter, float density, String bindir) {
		record("QPlayMain", externaldir, savedir, cachedir, packagename, width, height, rotation, xdpmeter, ydpmeter, density, bindir);
		return 0;
	}

	@Implementation
	protected static int QPlayLoop() {
		record("QPlayLoop");
		return 1;
	}

	@Implementation protected static void onGooglePlayInitialized(boolean success) { record("onGooglePlayInitialized", success); }
	@Implementation protected static void onGooglePlayPurchase(String productid, String signedData, String signature, String userdata) {
		record("onGooglePlayPurchase", productid, signedData, signature, userdata);
	}
	@Implementation protected static void onAddScriptFunction(String name) { record("onAddScriptFunction", name); }
	@Implementation protected static void onAppPause() { record("onAppPause"); }
	@Implementation protected static void onAppResume(String commands) { record("onAppResume", commands); }
	@Implementation protected static void onAppEnterBackground() { record("onAppEnterBackground"); }
	@Implementation protected static void onAppLeaveBackground() { record("onAppLeaveBackground"); }
	@Implementation protected static void onSizeChanged(int width, int height) { record("onSizeChanged", width, height); }
	@Implementation protected static void onReloadTextures() { record("onReloadTextures"); }
	@Implementation protected static void onVideoLoaded() { record("onVideoLoaded"); }
	@Implementation protected static void onVideoFinished() { record("onVideoFinished"); }
	@Implementation protected static void onKeyEvent(int e, int keycode, int ch, int repeat, int charactercode) {
		record("onKeyEvent", e, keycode, ch, repeat, charactercode);
	}
	@Implementation protected static void onMouseEvent(int e, int x, int y, int b) { record("onMouseEvent", e, x, y, b); }
	@Implementation protected static void onAccelerator(int x, int y, int r) { record("onAccelerator", x, y, r); }
	@Implementation protected static void onTextEntered(boolean a, String text) { record("onTextEntered", a, text); }
	@Implementation protected static void onRegisterEvent(String eventid) { record("onRegisterEvent", eventid); }
	@Implementation protected static void onInvokeEvent(String eventid, String eventdata) { record("onInvokeEvent", eventid, eventdata); }
}
