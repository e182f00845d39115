/*
 * Connects the native engine to the Android Java layer in both directions. Native declarations let
 * Java code drive the engine: start-up, the main loop, lifecycle, input, text entry, events and
 * purchase results. Private static methods take native-friendly arguments (byte arrays for text,
 * ints for flags, percentages for volume) and convert them to Java types before forwarding to the
 * single EventListener stored by setListener. Each method that uses the listener first checks it
 * for null and otherwise does nothing or returns a fixed value, so calls made before registration
 * do not throw. A few methods answer straight from Build or UUID and work without a listener.
 */
package com.quaretia.Tarot;

import android.os.Build;

import java.util.UUID;

public class Natives {

	//
	// Listener class and methods - these events are called from JNI
	//

	public interface EventListener {
		//
		// Video
		//
		void openVideoPlayer(String f);
		void stopVideoPlayer();

		//
		// Sound
		//
		void startSound(String f, float l, float r);
		void startMusic(String f, boolean loop);
		void stopMusic();
		void setMusicVolume(float l, float r);
		/**
		 * Read back by the isMusicPlaying bridge below, which reports false instead when no
		 * listener is set.
		 */
		boolean isMusicPlaying();
		boolean isSoundPlaying(String f);

		//
		// Application events
		//
		void exitActivity();

		//
		// Open URL
		//
		boolean canOpenURL(String url);
		void openURL(String url);
		
		//
		// Open/close virtual keyboard
		//
		void openVirtualKeyboard(String i, String caption);
		void closeVirtualKeyboard(boolean cancel);
		
		//
		// Get values
		//
		int getCurrentOrientation();
		
		//
		// Google Play
		//
		boolean initGooglePlay();
		/**
		 * The boolean result travels unchanged back through buyGooglePlayItem below; false is also
		 * what the engine sees when no listener is set.
		 */
		boolean buyGooglePlayItem(String item, String usertag);
		void SetGooglePlayKey(String key);
		void SetSigningCertificate(String key);
		
		void CheckGooglePlayLicensing();
		void GooglePlayServicesAvailable();
		
		//
		// HTML View
		//
		int createWebView();
		void deleteWebView(int viewid);
		void setWebViewSize(int viewid, int x, int y, int w, int h);
		void setWebViewVisible(int viewid, boolean visible);
		void setWebViewAllowZoom(int viewid, boolean enable);
		void setWebViewText(int viewid, String text);
		void setWebViewURL(int viewid, String url);
		
		//
		// Script functions
		//
		void onScriptFunctionCall(String name, String args);
		
		//
		// Scheduled notifications
		//
		void addNotification(String time, String title, String text);
		void clearAllNotifications();
		
		//
		// Version
		//
		int getVersionCode();
		String getVersionName();
		
		//
		// Rate app
		//
		void GooglePlayRateApp();
		
		//
		// Analytics
		//
		void LogEvent(String name);
		void AddEventData(String id, String data);
		
		//
		// Push Notification
		//
		void AskNotificationPermission();
		String GetPushNotificationData();
		void ClearPushNotificationData();
		void SubscribeToTopic(String topic);
		void UnsubscribeFromTopic(String topic);
		void ClearIntentDatas();
		String GetIntentData();
	}

	static boolean loaded = false;
	static boolean downloaded = false;
	/**
	 * The one receiver for every forwarded call; while it is null, each forwarder takes its
	 * fallback, and exitActivity ends the process instead.
	 */
	private static EventListener listener = null;

	/**
	 * Replaces any earlier listener outright; passing null switches forwarding off again, so later
	 * calls take the fallbacks.
	 */
	public static void setListener(EventListener l) {
		listener = l;
	}

	/**
	 * Loudness arrives as an integer percentage per channel and is divided by 100.0f into a float
	 * gain, e.g. 50 and 100 become 0.5f and 1.0f. The name is decoded with the platform default
	 * charset.
	 */
	private static void startSound(byte[] soundname, int loudnessl, int loudnessr) {
		if (listener != null) {
			listener.startSound(new String(soundname), loudnessl / 100.0f, loudnessr / 100.0f);
		}
	}

	/**
	 * Any nonzero int counts as looping, not only 1.
	 */
	private static void startMusic(byte[] soundname, int loop) {
		if (listener != null) {
			listener.startMusic(new String(soundname), (loop != 0));
		}
	}

	private static void stopMusic() {
		if (listener != null) {
			listener.stopMusic();
		}
	}

	/**
	 * Same percentage scaling as startSound: 75 and 20 reach the listener as 0.75f and 0.2f.
	 */
	private static void setMusicVolume(int loudnessl, int loudnessr) {
		if (listener != null) {
			listener.setMusicVolume(loudnessl / 100.0f, loudnessr / 100.0f);
		}
	}

	private static boolean isMusicPlaying() {
		if (listener != null)
			return listener.isMusicPlaying();
		else
			return false;
	}

	/**
	 * False is returned both when no listener is set and when the listener reports the named sound
	 * as idle.
	 */
	private static boolean isSoundPlaying(byte[] name) {
		if (listener != null) {
			return listener.isSoundPlaying(new String(name));
		}
		
		return false;
	}

	/**
	 * Without a listener the engine is told the URL cannot be opened, rather than receiving an
	 * error.
	 */
	private static boolean canOpenURL(byte[] url) {
		if (listener != null) {
			return listener.canOpenURL(new String(url));
		}
		
		return false;
	}

	private static void openURL(byte[] url) {
		if (listener != null) {
			listener.openURL(new String(url));
		}
	}

	private static void openVirtualKeyboard(byte[] initialtext, byte[] inputcaption) {
		if (listener != null) {
			listener.openVirtualKeyboard(new String(initialtext), new String(inputcaption));
		}
	}

	/**
	 * The only fallback that acts: with no listener the whole process ends through System.exit(0)
	 * instead of doing nothing.
	 */
	private static void exitActivity() {
		if (listener != null) {
			listener.exitActivity();
		} else {
			System.exit(0);
		}
	}

	/**
	 * Nonzero means the keyboard closes as cancelled; 0 passes false.
	 */
	private static void closeVirtualKeyboard(int cancel) {
		if (listener != null) {
			listener.closeVirtualKeyboard(cancel != 0);
		}
	}

	private static void openVideoPlayer(byte[] f) {
		if (listener != null) {
			listener.openVideoPlayer(new String(f));
		}
	}

	private static void stopVideoPlayer() {
		if (listener != null) {
			listener.stopVideoPlayer();
		}
	}

	/**
	 * -1 is returned when no listener is set, so the engine can tell that no orientation is known.
	 */
	private static int getCurrentOrientation() {
		if (listener != null) {
			return listener.getCurrentOrientation();
		}
		return -1;
	}

	/**
	 * Needs no listener, so it works before setListener. The result is the 36-character canonical
	 * UUID text encoded with the default charset.
	 */
	private static byte[] getRandomUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString().getBytes();
	}

	//
	// INAPP PURCHASE
	//

	private static boolean initGooglePlay() {
		if (listener != null) {
			return listener.initGooglePlay();
		}
		return false;
	}

	/**
	 * Item and user tag are decoded separately and passed in that order; the listener's boolean
	 * goes back to the engine.
	 */
	private static boolean buyGooglePlayItem(byte[] item, byte[] usertag) {
		if (listener != null) {
			return listener.buyGooglePlayItem(new String(item), new String(usertag));
		}
		return false;
	}

	private static void SetGooglePlayKey(byte[] key) {
		if (listener != null) {
			listener.SetGooglePlayKey(new String(key));
		}
	}
	
	private static void SetSigningCertificate(byte[] key) {
		if (listener != null) {
			listener.SetSigningCertificate(new String(key));
		}
	}

	//
	// GOOGLE PLAY LICENSE CHECK
	//
	
	public native static void onGooglePlayInitialized(boolean success);
	/**
	 * Like every native declaration here, it has no Java body, so the engine library must be
	 * loaded before it is called or the JVM throws UnsatisfiedLinkError.
	 */
	public native static void onGooglePlayPurchase(String productid, String signedData, String signature, String userdata);
	
	private static void CheckGooglePlayLicensing() {
		if (listener != null) {
			listener.CheckGooglePlayLicensing();
		}
	}

	private static void GooglePlayServicesAvailable() {
		if (listener != null) {
			listener.GooglePlayServicesAvailable();
		}
	}

	//
	// Get Android OS version
	//

	private static byte[] getAndroidOSVersion() {
		// Read directly from Build, so it is available before any listener exists.
		return Build.VERSION.RELEASE.getBytes();
	}
	
	private static byte[] getAndroidDeviceModel() {
		// Manufacturer and model are joined by a single space before encoding, for example "Maker
		// Phone1".
		return (Build.MANUFACTURER + " " + Build.MODEL).getBytes();
	}

	//
	// Facebook
	//

	private static byte[] getNewFacebookToken() {
		return "".getBytes();
	}

	private static byte[] getNewFacebookPermissions() {
		return "".getBytes();
	}

	private static int getNewFacebookSessionState() {
		return -1;
	}

	private static boolean isNewFacebookAvailable() {
		return false;
	}

	private static void loginToNewFacebook(int fbid, byte[] permissions) {
	}

	private static void logoutFromNewFacebook() {
	}

	private static void requestNewFacebookRights(int fbid, byte[] permissions) {
	}

	private static void requestNewFacebookGraph(byte[] path) {
	}

	private static void requestNewFacebookGraph2(byte[] path, byte[] key, byte[] value) {
	}
	
	private static boolean canShowFacebookWebDialog() {
		return false;
	}
	
	private static void showFacebookWebDialog(byte[] action, byte[] params) {
	}
	
	private static boolean canShowFacebookShareDialog(byte[] name, byte[] caption, byte[] description, byte[] link, byte[] img, byte[] extra) {
		return false;
	}
	
	private static void showFacebookShareDialog(byte[] name, byte[] caption, byte[] description, byte[] link, byte[] img, byte[] extra) {
	}
	
	//
	// MOBIROO
	//
	
	private static void requestMobirooInAppData(byte[] path) {
	}
	
	private static void buyMobirooInAppPurchase(byte[] item) {
	}
	
	//
	// TAPJOY
	//
	
	private static boolean connectToTapJoyService(byte[] appid, byte[] key) {
		return false;
	}
	
	private static void showTapJoyOffers(byte[] placement) {
		return;
	}
	
	private static boolean isTapJoyEnabled() {
		return false;
	}
	
	//
	// DISTIMO
	//
	
	private static void connectToDistimoService(byte[] distimoid) {
	}
	
	private static void setDistimoRegisteredUser() {
	}
	
	private static void registerPurchaseToDistimo(byte[] product, byte[] price) {
	}
	
	
	//
	// TRIALPAY
	//

	private static void initTrialpay(byte[] id) {
	}
	
	private static void setTrialpayCampaign(byte[] setting, byte[] value) {
	}
	
	private static void setTrialpayAgeAndGender(int age, byte[] gender) {
	}
	
	private static void showTrialpayOfferwall(byte[] guid) {
	}
	
	private static boolean isTrialpaySupported() {
		return false;
	}
	
	//
	// AMAZON IAP
	//
	
	private static void requestAmazonPurchaseHistory(byte[] reset) {
	}
	
	private static void buyAmazonInAppPurchase(byte[] item) {
	}
	
	//
	// FABZAT IN APP PURCHASING
	//
	
	private static void initFabzatStore(byte[] signkey, byte[] merchantkey) {
	}
	
	private static void fabzatSetResourcePath(byte[] path) {
	}
	
	private static void showFabzatStore() {
	}
	
	private static boolean isFabzatSupported() {
		return false;
	}
	
	//
	// Called from native code when a script function is invoked
	//
	
	private static void onScriptFunctionCall(byte[] name, byte[] args) {
		// Name and argument text are decoded separately; the argument string is passed through
		// whole, and any splitting is left to the listener.
		if (listener != null) {
			listener.onScriptFunctionCall(new String(name), new String(args));
		}
	}
	
	//
	// Registers a script function in native code
	//
	
	public native static void onAddScriptFunction(String name);

	//
	// Native entry points and app lifecycle callbacks
	//
	

	public native static int QPlayMain(String externaldir, String savedir, String cachedir, String packagename,
		int width, int height, int rotation, float xdpmeter, float ydpmeter, float density, String bindir);
	/**
	 * Like QPlayMain, it returns an int produced by the native side; nothing in this class
	 * interprets it.
	 */
	public native static int QPlayLoop();
	public native static void onAppPause();
	public native static void onAppResume(String commands);
	public native static void onAppEnterBackground();
	public native static void onAppLeaveBackground();
	public native static void onSizeChanged(int width, int height);
	public native static void onReloadTextures();
	public native static void onVideoLoaded();
	public native static void onVideoFinished();

	//
	// Callbacks to interact with C++ code
	//
	
	public native static void onKeyEvent(int e, int keycode, int ch, int repeat, int charactercode);
	public native static void onMouseEvent(int e, int x, int y, int b);
	public native static void onAccelerator(int x, int y, int r);
	public native static void onTextEntered(boolean a, String text);
	
	public native static void onRegisterEvent(String eventid);
	public native static void onInvokeEvent(String eventid, String eventdata);
	
	
	//
	// Get version
	//
	
	private static int getVersionCode() {
		// -1 stands for an unknown version code when no listener is set.
		if (listener != null) {
			return listener.getVersionCode();
		}
		return -1;
	}
	
	/**
	 * The fallback is the text "-1", the same sentinel getVersionCode returns as a number.
	 */
	private static byte[] getVersionName() {
		if (listener != null) {
			return listener.getVersionName().getBytes();
		}
		return "-1".getBytes();
	}
	
	//
	// Analytics
	//
	
	private static void LogEvent(byte[] name) {
		if (listener != null) {
			listener.LogEvent(new String(name));
		}
	}
	
	private static void AddEventData(byte[] name, byte[] value) {
		if (listener != null) {
			listener.AddEventData(new String(name), new String(value));
		}
	}
	
	//
	// Google Play rate app
	//
	
	private static void GooglePlayRateApp() {
		if (listener != null) {
			listener.GooglePlayRateApp();
		}
	}
	
	//
	// Scheduled notifications
	//
	
	private static void addNotification(byte[] time, byte[] title, byte[] text) {
		// The time text is forwarded as-is; the listener parses and schedules it.
		if (listener != null) {
			listener.addNotification(new String(time), new String(title), new String(text));
		}
	}
	
	private static void clearAllNotifications() {
		if (listener != null) {
			listener.clearAllNotifications();
		}
	}
	
	//
	// HTML View
	//
	
	private static int createWebView() {
		// Returns the id the listener assigns, which the engine then passes as viewid to the web
		// view calls below; 0 when no listener is set.
		if (listener != null) {
			return listener.createWebView();
		}
		return 0;
	}
	
	private static void deleteWebView(int viewid) {
		if (listener != null) {
			listener.deleteWebView(viewid);
		}
	}
	
	private static void setWebViewSize(int viewid, int x, int y, int w, int h) {
		if (listener != null) {
			listener.setWebViewSize(viewid, x, y, w, h);
		}
	}
	
	/**
	 * Visibility and zoom arrive as ints from native code; any nonzero value means true.
	 */
	private static void setWebViewVisible(int viewid, int visible) {
		if (listener != null) {
			listener.setWebViewVisible(viewid, visible != 0);
		}
	}
	
	private static void setWebViewAllowZoom(int viewid, int enable) {
		if (listener != null) {
			listener.setWebViewAllowZoom(viewid, enable != 0);
		}
	}
	
	/**
	 * Text and URL are decoded with the default charset before reaching the listener.
	 */
	private static void setWebViewText(int viewid, byte[] text) {
		if (listener != null) {
			listener.setWebViewText(viewid, new String(text));
		}
	}
	
	private static void setWebViewURL(int viewid, byte[] url) {
		if (listener != null) {
			listener.setWebViewURL(viewid, new String(url));
		}
	}
	
	//
	// Push notification
	//

	private static void AskNotificationPermission() {
		if (listener != null) {
			listener.AskNotificationPermission();
		}
	}
	
	/**
	 * Without a listener the engine receives the bytes of "-1", the same sentinel getVersionName
	 * uses.
	 */
	private static byte[] GetPushNotificationData() {
		if (listener != null) {
			return listener.GetPushNotificationData().getBytes();
		}
		return "-1".getBytes();
	}
	
	private static void ClearPushNotificationData() {
		if (listener != null) {
			listener.ClearPushNotificationData();
		}
	}
	
	private static void SubscribeToTopic(byte[] topic) {
		if (listener != null) {
			listener.SubscribeToTopic(new String(topic));
		}
	}
	
	private static void UnsubscribeFromTopic(byte[] topic) {
		if (listener != null) {
			listener.UnsubscribeFromTopic(new String(topic));
		}
	}
	
	private static void ClearIntentDatas() {
		if (listener != null) {
			listener.ClearIntentDatas();
		}
	}
	
	/**
	 * Same "-1" fallback as GetPushNotificationData.
	 */
	private static byte[] GetIntentData() {
		if (listener != null) {
			return listener.GetIntentData().getBytes();
		}
		return "-1".getBytes();
	}
	
};
