/*
 * Hosts the game engine in a GL view and answers what the engine calls back into Java: sound,
 * video, web views, a text dialog, URLs, analytics, scheduled notifications, purchases and the
 * licence check. Lifecycle, touch and key events go to the engine through runOnGLThread.
 * runOnGLThread reaches the view through the static mainActivity, so onCreate must run before
 * anything is queued. Launch data from intents and push extras waits in fields until the engine
 * reads or clears it.
 */
package com.quaretia.Tarot;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

/**
 * The game's one activity: it hosts the GL view that runs the engine, and answers the engine's
 * calls as the Natives listener. Engine calls come on the GL thread; what touches views runs on
 * the UI thread, and what goes back to the engine runs on the GL thread.
 */
public class QPlayActivity extends Activity implements Natives.EventListener, PurchasesUpdatedListener {
	private static final String TAG = "qplay";
	/** The event that a push notification raises in the engine. */
	static final String PUSH_EVENT = "PushNotification";
	/**
	 * Preferences key for the next alarm request code; clearAllNotifications cancels every code
	 * below it.
	 */
	private static final String NOTIFICATIONS = "notifications";

	/**
	 * Set in onCreate and read by runOnGLThread, so it always points at the most recently created
	 * activity.
	 */
	public static QPlayActivity mainActivity;
	/**
	 * True from onPause until the next onResume.
	 */
	public boolean mPaused;

	private GLView mGLView;
	private FrameLayout mLayout;
	private QPlayAudioManager mAudioManager;
	private SensorManager mSensorManager;

	/**
	 * mIntentData is what the engine reads through GetIntentData. mResumeCommands is handed to the
	 * engine once, on the next onResume, and then emptied.
	 */
	private String mIntentData = "", mResumeCommands = "";
	/**
	 * Volatile because readIntent writes it on the UI thread while the engine reads and clears it
	 * from its own calls.
	 */
	private volatile String mPushData = "";
	/**
	 * Parameters gathered by AddEventData for the next LogEvent, which sends them and then starts
	 * a new bundle.
	 */
	private Bundle mEventData = new Bundle();

	private VideoView mVideoView;
	private AlertDialog mKeyboard;
	/**
	 * Maps the ids that createWebView hands out to their views. It is only read or changed inside
	 * runOnUiThread blocks.
	 */
	private final SparseArray<WebView> mWebViews = new SparseArray<WebView>();
	/**
	 * Ids start at 1 and are never reused. The counter moves on the caller's thread, not on the UI
	 * thread.
	 */
	private int mNextWebViewId = 1;

	private BillingClient mBillingClient;
	/**
	 * Set by the engine before use. The Play key checks purchase signatures and feeds the licence
	 * checker. The certificate is compared with the app's own signing certificates.
	 */
	private String mGooglePlayKey, mSigningCertificate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published first so that runOnGLThread and the engine's calls can reach this activity.
		mainActivity = this;
		Natives.setListener(this);
		Natives.downloaded = true;
		mAudioManager = new QPlayAudioManager(this);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Read here so the engine finds the launch data on its first GetIntentData.
		mIntentData = readIntent(getIntent());

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mGLView = new GLView(this);
		// The renderer gets the screen size in pixels and the paths of the app's private files and
		// cache directories.
		mGLView.setRenderer(new QPlayRenderer(this, metrics.widthPixels, metrics.heightPixels,
				getFilesDir().getAbsolutePath(), getCacheDir().getAbsolutePath()));
		mLayout = new FrameLayout(this);
		mLayout.addView(mGLView);
		setContentView(mLayout);
	}

	/** Keeps the push data that a notification launch carries; returns the intent's data, or "". */
	private String readIntent(Intent intent) {
		// datas is the extra a push-notification launch carries. Without it, the push data already
		// held stays as it was.
		String datas = intent.getStringExtra("datas");
		if (datas != null) ParseExtras(datas);
		return intent.getData() != null ? intent.getData().toString() : "";
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return this latest intent rather than the launch one.
		setIntent(intent);
		// Both fields get the new data: the engine can read it through GetIntentData, and the
		// onResume that follows passes it once to onAppResume.
		mIntentData = mResumeCommands = readIntent(intent);
	}

	/**
	 * Needs onCreate to have run, since mainActivity is null until then.
	 */
	static void runOnGLThread(Runnable r) {
		mainActivity.mGLView.queueEvent(r);
	}

	//
	// Lifecycle
	//

	@Override
	protected void onPause() {
		super.onPause();
		// The GL view, music and accelerometer stop with the activity, and the engine hears of the
		// pause through the GL queue last.
		mPaused = true;
		mGLView.onPause();
		mAudioManager.pauseMusic();
		mSensorManager.unregisterListener(mGLView);
		runOnGLThread(Natives::onAppPause);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		mGLView.onResume();
		mAudioManager.resumeMusic();
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Accelerometer readings go to the GL view, and only on devices that have one.
		if (accelerometer != null)
			mSensorManager.registerListener(mGLView, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		// The commands are copied and cleared before queueing, so they reach the engine on this
		// resume only. A later resume with no new intent passes an empty string.
		final String commands = mResumeCommands;
		mResumeCommands = "";
		runOnGLThread(() -> Natives.onAppResume(commands));
	}

	@Override
	protected void onStop() {
		super.onStop();
		runOnGLThread(Natives::onAppEnterBackground);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		runOnGLThread(Natives::onAppLeaveBackground);
	}

	//
	// Input
	//

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getActionMasked strips the pointer index bits, so the engine gets plain DOWN, UP, MOVE
		// or POINTER_DOWN and POINTER_UP values.
		final int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++) {
			// A move reports every pointer; the other actions concern the one pointer they name.
			if (action != MotionEvent.ACTION_MOVE && i != event.getActionIndex()) continue;
			// Coordinates are truncated to whole pixels. The pointer id, not the index, follows
			// one finger from event to event.
			final int x = (int) event.getX(i), y = (int) event.getY(i), id = event.getPointerId(i);
			// Only plain values taken from the event on the UI thread travel to the GL thread.
			runOnGLThread(() -> Natives.onMouseEvent(action, x, y, id));
		}
		// Every touch counts as handled.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, including back, goes to the engine and is reported as handled, so the
		// system's default handling of the key does not run.
		return sendKey(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return sendKey(event);
	}

	private boolean sendKey(final KeyEvent e) {
		// The KeyEvent itself is captured, so its fields are read on the GL thread when the event
		// runs.
		runOnGLThread(() -> Natives.onKeyEvent(e.getAction(), e.getKeyCode(), e.getDisplayLabel(), e.getRepeatCount(), e.getUnicodeChar()));
		return true;
	}

	//
	// Script functions and push notifications
	//

	public void onRegisterScriptFunctions() {
		// Tells the engine about two script functions, which come back through
		// onScriptFunctionCall, and about the push event that SendNotificationEvent raises.
		Natives.onAddScriptFunction("openURL");
		Natives.onAddScriptFunction("LogEvent");
		Natives.onRegisterEvent(PUSH_EVENT);
	}

	public void onScriptFunctionCall(String name, String args) {
		// Names must match the registered ones exactly. Any other name is only logged.
		if (name.equals("openURL")) openURL(args);
		else if (name.equals("LogEvent")) LogEvent(args);
		else Log.w(TAG, "Unknown script function " + name + "(" + args + ")");
	}

	/**
	 * Holds the raw push extra until ClearPushNotificationData empties it.
	 */
	public void ParseExtras(String datas) {
		mPushData = datas;
	}

	public void SendNotificationEvent() {
		// Read now so that the queued event carries the data as it was at the time of the call.
		final String data = mPushData;
		runOnGLThread(() -> Natives.onInvokeEvent(PUSH_EVENT, data));
	}

	public String GetPushNotificationData() {
		return mPushData;
	}

	public void ClearPushNotificationData() {
		mPushData = "";
	}

	public void AskNotificationPermission() {
		// The notification permission is requested at run time only from Android 13 on, and only
		// while it is not granted. The request is made on the UI thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			runOnUiThread(() -> requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1));
	}

	public void SubscribeToTopic(String topic) {
		// The outcome is only logged; the engine is not told.
		logTask(FirebaseMessaging.getInstance().subscribeToTopic(topic), "Subscribe to " + topic);
	}

	public void UnsubscribeFromTopic(String topic) {
		logTask(FirebaseMessaging.getInstance().unsubscribeFromTopic(topic), "Unsubscribe from " + topic);
	}

	private static void logTask(Task<Void> task, final String what) {
		task.addOnCompleteListener(t -> Log.i(TAG, what + (t.isSuccessful() ? " succeeded" : " failed: " + t.getException())));
	}

	public String GetIntentData() {
		return mIntentData;
	}

	public void ClearIntentDatas() {
		mIntentData = "";
	}

	//
	// Sound
	//

	public void startSound(String f, float l, float r) {
		// Sound and music calls go straight to QPlayAudioManager on the caller's thread.
		mAudioManager.startSound(f, l, r);
	}

	public boolean isSoundPlaying(String f) {
		return mAudioManager.isSoundPlaying(f);
	}

	public void startMusic(String f, boolean loop) {
		mAudioManager.startMusic(f, loop);
	}

	public void stopMusic() {
		mAudioManager.stopMusic();
	}

	public void setMusicVolume(float l, float r) {
		mAudioManager.setMusicVolume(l, r);
	}

	public boolean isMusicPlaying() {
		return mAudioManager.isMusicPlaying();
	}

	//
	// Video
	//

	public void openVideoPlayer(final String f) {
		runOnUiThread(() -> {
			// A video already showing is removed first without an onVideoFinished, so the engine
			// hears only about the video that replaces it.
			closeVideo(false);
			mVideoView = new VideoView(this);
			// The engine hears onVideoLoaded once the file is ready, and onVideoFinished when
			// playback ends, fails or is stopped.
			mVideoView.setOnPreparedListener(mp -> runOnGLThread(Natives::onVideoLoaded));
			mVideoView.setOnCompletionListener(mp -> closeVideo(true));
			// closeVideo returns true, which marks the error as handled for the player.
			mVideoView.setOnErrorListener((mp, what, extra) -> closeVideo(true));
			// Added after the GL view, so the video covers the whole game.
			mLayout.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			mVideoView.setVideoPath(f);
			mVideoView.start();
		});
	}

	public void stopVideoPlayer() {
		runOnUiThread(() -> closeVideo(true));
	}

	/** Takes the video off the game; tells the engine that it finished when asked to. */
	private boolean closeVideo(boolean tellEngine) {
		// With no video showing this does nothing, so stopping twice tells the engine only once.
		if (mVideoView == null) return true;
		mVideoView.stopPlayback();
		mLayout.removeView(mVideoView);
		mVideoView = null;
		if (tellEngine) runOnGLThread(Natives::onVideoFinished);
		return true;
	}

	//
	// Application, URLs, values
	//

	public void exitActivity() {
		finish();
	}

	public boolean canOpenURL(String url) {
		// True only when some installed activity resolves a view intent for this URL. Nothing is
		// started.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(getPackageManager()) != null;
	}

	public void openURL(String url) {
		// A URL that no app can open is logged instead of throwing.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No app opens " + url);
		}
	}

	public void GooglePlayRateApp() {
		// Opens the store page for this app's own package id.
		openURL("market://details?id=" + getPackageName());
	}

	public int getCurrentOrientation() {
		// Returns one of the Surface rotation constants, for example ROTATION_90 after the display
		// turns a quarter.
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	public int getVersionCode() {
		return BuildConfig.VERSION_CODE;
	}

	public String getVersionName() {
		return BuildConfig.VERSION_NAME;
	}

	//
	// Virtual keyboard
	//

	public void openVirtualKeyboard(final String initialText, final String caption) {
		runOnUiThread(() -> {
			final EditText edit = new EditText(this);
			edit.setSingleLine();
			edit.setText(initialText);
			// OK sends the edited text. Cancel or back sends the initial text with ok false, so
			// each way of closing gives the engine exactly one answer.
			mKeyboard = new AlertDialog.Builder(this).setTitle(caption).setView(edit)
					.setPositiveButton(android.R.string.ok, (d, w) -> textEntered(true, edit.getText().toString()))
					.setNegativeButton(android.R.string.cancel, (d, w) -> textEntered(false, initialText))
					.setOnCancelListener(d -> textEntered(false, initialText))
					.create();
			// Opens the soft keyboard as soon as the dialog appears.
			mKeyboard.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mKeyboard.show();
		});
	}

	public void closeVirtualKeyboard(final boolean cancel) {
		runOnUiThread(() -> {
			// Presses the dialog's own button, so closing from the engine takes the same path as a
			// tap. cancel true gives false with the initial text; otherwise the typed text is
			// sent. With no dialog open, nothing happens.
			if (mKeyboard != null)
				mKeyboard.getButton(cancel ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
		});
	}

	private void textEntered(final boolean ok, final String text) {
		// Cleared first so that a later closeVirtualKeyboard finds no dialog to press.
		mKeyboard = null;
		runOnGLThread(() -> Natives.onTextEntered(ok, text));
	}

	//
	// Web views
	//

	private interface WebViewAction {
		void run(WebView view);
	}

	/**
	 * Runs the action on the UI thread and skips, without a word, an id that is unknown or already
	 * deleted.
	 */
	private void onWebView(final int id, final WebViewAction action) {
		runOnUiThread(() -> {
			WebView view = mWebViews.get(id);
			if (view != null) action.run(view);
		});
	}

	public int createWebView() {
		// The id is returned at once, before the view exists. When called off the UI thread, later
		// calls for this id are posted behind its creation, so they find the view.
		final int id = mNextWebViewId++;
		runOnUiThread(() -> {
			WebView view = new WebView(this);
			mWebViews.put(id, view);
			// The view starts with zero size until setWebViewSize places it over the GL view.
			mLayout.addView(view, new FrameLayout.LayoutParams(0, 0));
		});
		return id;
	}

	public void deleteWebView(final int viewid) {
		onWebView(viewid, view -> {
			// The id leaves the map before destroy, so calls still queued for it are skipped.
			mWebViews.remove(viewid);
			mLayout.removeView(view);
			view.destroy();
		});
	}

	public void setWebViewSize(int viewid, final int x, final int y, final int w, final int h) {
		onWebView(viewid, view -> {
			// x and y become the left and top margins inside the frame layout. For example, 10,
			// 20, 300, 200 places a 300 by 200 pixel view 10 pixels right of and 20 below the
			// corner.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
			params.leftMargin = x;
			params.topMargin = y;
			view.setLayoutParams(params);
		});
	}

	public void setWebViewVisible(int viewid, final boolean visible) {
		// A hidden view is GONE and takes no space.
		onWebView(viewid, view -> view.setVisibility(visible ? View.VISIBLE : View.GONE));
	}

	public void setWebViewAllowZoom(int viewid, final boolean enable) {
		onWebView(viewid, view -> {
			view.getSettings().setSupportZoom(enable);
			// One flag turns on both zoom support and the built-in zoom controls.
			view.getSettings().setBuiltInZoomControls(enable);
		});
	}

	public void setWebViewText(int viewid, final String text) {
		// The text is loaded as UTF-8 HTML with no base URL.
		onWebView(viewid, view -> view.loadDataWithBaseURL(null, text, "text/html", "utf-8", null));
	}

	public void setWebViewURL(int viewid, final String url) {
		onWebView(viewid, view -> view.loadUrl(url));
	}

	//
	// Analytics
	//

	public void AddEventData(String id, String data) {
		// A repeated id replaces its earlier value.
		mEventData.putString(id, data);
	}

	public void LogEvent(String name) {
		// Sends everything added since the last LogEvent with this event, then starts an empty
		// bundle, so data never carries over to the next event.
		FirebaseAnalytics.getInstance(this).logEvent(name, mEventData);
		mEventData = new Bundle();
	}

	//
	// Scheduled notifications
	//

	public void addNotification(String time, String title, String text) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The request code for this alarm is the stored counter, which is 0 after the last clear,
		// so each pending alarm gets its own code.
		int id = prefs.getInt(NOTIFICATIONS, 0);
		Intent intent = new Intent(this, Notifications.class)
				.putExtra(Notifications.TITLE, title).putExtra(Notifications.TEXT, text);
		// time is a decimal count of seconds from now. For example, "1.5" gives now plus 1500 ms.
		// Text that is not a number throws NumberFormatException.
		long due = System.currentTimeMillis() + (long) (Double.parseDouble(time) * 1000);
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, due,
				PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		// apply writes in the background but updates the value in memory at once, so the next call
		// already sees id + 1.
		prefs.edit().putInt(NOTIFICATIONS, id + 1).apply();
	}

	public void clearAllNotifications() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Walks every code handed out since the last clear, from the highest down to 0.
		for (int id = prefs.getInt(NOTIFICATIONS, 0) - 1; id >= 0; id--) {
			// The lookup intent has no extras. PendingIntent matching ignores extras, so it still
			// finds the alarm with this code, and FLAG_NO_CREATE gives null when there is none.
			PendingIntent alarm = PendingIntent.getBroadcast(this, id, new Intent(this, Notifications.class),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
			if (alarm != null) {
				alarms.cancel(alarm);
				alarm.cancel();
			}
		}
		// The counter restarts at 0, and every notification the app is already showing is removed
		// as well.
		prefs.edit().putInt(NOTIFICATIONS, 0).apply();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
	}

	//
	// Google Play: in-app purchase
	//

	public void SetGooglePlayKey(String key) {
		mGooglePlayKey = key;
	}

	public boolean initGooglePlay() {
		// Each call builds a new client. Purchase updates from it come to onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			public void onBillingSetupFinished(BillingResult result) {
				// The engine gets true only for an OK setup response; any other code is logged
				// first.
				final boolean ok = succeeded(result, "Billing setup");
				runOnGLThread(() -> Natives.onGooglePlayInitialized(ok));
			}

			public void onBillingServiceDisconnected() {
				// A lost connection is only logged. While the client is not ready,
				// buyGooglePlayItem returns false.
				Log.w(TAG, "Billing service disconnected");
			}
		});
		return true;
	}

	/** The purchase carries the usertag to onPurchasesUpdated as its obfuscated account id. */
	public boolean buyGooglePlayItem(final String item, final String usertag) {
		// False means no purchase was started. True only means the product query was sent, since
		// any failure after that is only logged.
		if (mBillingClient == null || !mBillingClient.isReady()) return false;
		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(item).setProductType(BillingClient.ProductType.INAPP).build();
		mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
				(result, details) -> {
					// When the query fails or returns no details for the id, the purchase ends
					// here and the engine is not told.
					if (!succeeded(result, "Product details of " + item) || details.isEmpty()) return;
					BillingFlowParams params = BillingFlowParams.newBuilder().setObfuscatedAccountId(usertag).setProductDetailsParamsList(Collections.singletonList(
							BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build();
					// launchBillingFlow runs on the UI thread with this activity as its host.
					runOnUiThread(() -> succeeded(mBillingClient.launchBillingFlow(this, params), "Purchase flow of " + item));
				});
		return true;
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// A failed or cancelled purchase is logged and goes no further. A null list is ignored.
		if (!succeeded(result, "Purchase") || purchases == null) return;
		for (Purchase purchase : purchases) {
			try {
				onPurchase(purchase);
			} catch (IabException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	private void onPurchase(final Purchase purchase) throws IabException {
		// Pending purchases are left alone until an update reports them as purchased.
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
		if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()))
			throw new IabException(BillingClient.BillingResponseCode.ERROR, "Signature verification failed for " + purchase.getProducts());
		AccountIdentifiers ids = purchase.getAccountIdentifiers();
		// The usertag given to buyGooglePlayItem comes back here, or an empty string when the
		// purchase carries none.
		final String usertag = ids != null && ids.getObfuscatedAccountId() != null ? ids.getObfuscatedAccountId() : "";
		// The engine gets one call for each product in the purchase, each with the full signed
		// JSON and its signature.
		for (final String product : purchase.getProducts())
			runOnGLThread(() -> Natives.onGooglePlayPurchase(product, purchase.getOriginalJson(), purchase.getSignature(), usertag));
		// Only verified purchases reach this point. Each is acknowledged once, and the result is
		// logged.
		if (!purchase.isAcknowledged())
			mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
					r -> succeeded(r, "Acknowledge " + purchase.getProducts()));
	}

	/** Checks the store's SHA1withRSA signature of the purchase data against the Play key. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			java.security.Signature verifier = java.security.Signature.getInstance("SHA1withRSA");
			// The key is the Base64 text of an X.509-encoded RSA public key, as set through
			// SetGooglePlayKey.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mGooglePlayKey, Base64.DEFAULT))));
			// getBytes uses the platform's default charset, which is UTF-8 on Android.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any failure, such as a missing or malformed key or bad Base64, counts as not
			// verified.
			Log.e(TAG, "Purchase verification: " + e);
			return false;
		}
	}

	/** Logs the store's answer as an IabResult unless it is OK. */
	private static boolean succeeded(BillingResult result, String what) {
		// Only OK counts as success. Every other code is logged and gives false.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) return true;
		// IabResult adds the code, so the log line ends with the response code in brackets after
		// the store's debug message.
		Log.e(TAG, new IabResult(result.getResponseCode(), what + " failed: " + result.getDebugMessage()).getMessage());
		return false;
	}

	//
	// Google Play: licence check, Play services
	//

	public void SetSigningCertificate(String key) {
		mSigningCertificate = key;
	}

	public void CheckGooglePlayLicensing() {
		// A copy that is not signed with the expected certificate is refused at once, without
		// asking the store.
		if (!signedWith(mSigningCertificate)) {
			notLicensed();
			return;
		}
		// The decision rests on StrictPolicy and the Play key. A refusal or an error shows the
		// exit dialog; allowing does nothing.
		new LicenseChecker(this, new StrictPolicy(), mGooglePlayKey).checkAccess(new LicenseCheckerCallback() {
			public void allow(int reason) {
			}

			public void dontAllow(int reason) {
				notLicensed();
			}

			public void applicationError(int errorCode) {
				notLicensed();
			}
		});
	}

	private boolean signedWith(String certificate) {
		try {
			// Lists the certificates the installed package is signed with. Each is compared, as
			// its hex text, with the stored certificate.
			Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null)
				for (Signature signature : signatures)
					if (signature.toCharsString().equals(certificate)) return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Own package not found", e);
		}
		// Also reached when the certificate is null or no signature matches.
		return false;
	}

	/** Tells the player that this copy is not licensed; the dialog's one button ends the game. */
	private void notLicensed() {
		// The dialog cannot be cancelled, so the exit button is the only way out.
		runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(R.string.not_licensed).setCancelable(false)
				.setPositiveButton(R.string.exit, (d, w) -> finish()).show());
	}

	public void GooglePlayServicesAvailable() {
		runOnUiThread(() -> {
			GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
			int result = availability.isGooglePlayServicesAvailable(this);
			// Only a result the user can fix gets the system's dialog; other failures are ignored.
			if (result != ConnectionResult.SUCCESS && availability.isUserResolvableError(result))
				availability.getErrorDialog(this, result, 0).show();
		});
	}
}
