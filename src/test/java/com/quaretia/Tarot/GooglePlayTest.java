/*
 * Exercises the Google Play billing, licence, Play services, notification and push paths of
 * QPlayActivity and Natives, each test on a fresh activity that start builds and end destroys.
 * Calls that the engine makes into the host go through Host.engine, which invokes Natives' private
 * static methods by reflection with byte-array arguments. Calls that the host makes into the
 * engine show up as strings in ShadowNatives' list, found by prefix with Host.await and
 * Host.count. Work that the code posts to the main thread, such as dialogs and the licence answer,
 * runs only when Host.idle or Host.await drain Robolectric's looper, so each check of a dialog
 * follows one of them.
 */
package com.quaretia.Tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.quaretia.Tarot.java.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

/** Google Play and notifications, started as the engine or the host starts them. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
	/**
	 * Kept so that end can take this same activity through pause, stop and destroy.
	 */
	private ActivityController<QPlayActivity> game;
	private QPlayActivity activity;

	@Before
	public void start() {
		// Host.start returns only once QPlayMain is in the call list, so every test begins with
		// the engine already running.
		game = Host.start();
		activity = game.get();
	}

	@After
	public void end() {
		Host.stop(game);
	}

	/**
	 * Signs the way the purchases below are signed: SHA1withRSA over the data's bytes in the
	 * platform charset, then Base64 with no line breaks. RSA signatures of this kind are
	 * deterministic, so signing the same data twice gives the same string, which lets the purchase
	 * test rebuild the expected signature.
	 */
	private static String sign(KeyPair key, String data) throws Exception {
		java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(data.getBytes());
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	@Test
	public void withNoStoreTheEngineHearsUnavailable() throws Exception {
		// initGooglePlay answers true at once; the outcome, false here with no store to connect
		// to, arrives later as an engine call.
		assertEquals(true, Host.engine("initGooglePlay"));
		Host.await("onGooglePlayInitialized(false)");
		// Item and account tag arrive as bytes, as they do from JNI; after a failed init the
		// purchase is refused with false.
		assertEquals(false, Host.engine("buyGooglePlayItem", "gold".getBytes(), "table7".getBytes()));
	}

	@Test
	public void onlyPurchasesSignedWithTheKeyReachTheEngine() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key keeps generation quick; the second key is there only to sign the forgery.
		generator.initialize(1024);
		KeyPair key = generator.generateKeyPair(), other = generator.generateKeyPair();
		// The key given to the engine is the Base64 of the public key's X.509 encoding, passed as
		// bytes.
		Host.engine("SetGooglePlayKey", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP).getBytes());
		Host.engine("initGooglePlay");
		String forged = "{\"productId\":\"silver\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
		String bought = "{\"productId\":\"gold\",\"purchaseState\":0,\"purchaseToken\":\"t2\",\"obfuscatedAccountId\":\"table7\"}";
		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		// Both purchases come in one OK update with the forged one first, so the valid one must
		// still get through after a signature that fails to verify.
		activity.onPurchasesUpdated(ok, Arrays.asList(new Purchase(forged, sign(other, forged)), new Purchase(bought, sign(key, bought))));
		assertEquals("onGooglePlayPurchase(gold, " + bought + ", " + sign(key, bought) + ", table7)", Host.await("onGooglePlayPurchase("));
		// The forged purchase, whose signature comes from the other key, is never passed on.
		assertEquals(1, Host.count("onGooglePlayPurchase("));
	}

	@Test
	public void aRefusedLicenceEndsTheGame() throws Exception {
		// The package's signature and the certificate that the engine passes are given the same
		// hex string, so the two match.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature("30820122") };
		Host.engine("SetSigningCertificate", "30820122".getBytes());
		Host.engine("CheckGooglePlayLicensing");
		// The licence answer is posted to the main looper, so the dialog exists only after idle
		// has run it.
		Host.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.not_licensed), shadowOf(dialog).getMessage());
		// Showing the dialog doesn't end the game by itself; only confirming it does.
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect may be posted as well, so the looper is drained before checking.
		Host.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingPlayServicesShowTheirErrorDialog() throws Exception {
		Host.engine("GooglePlayServicesAvailable");
		// With no Play services in the sandbox the check shows an error dialog, which appears once
		// idle has run the main looper's tasks.
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scheduledNotificationsArePostedAndCleared() throws Exception {
		// The delay is text in seconds: 3600 becomes 3,600,000 ms added to the current time.
		Host.engine("addNotification", "3600".getBytes(), "Daily deal".getBytes(), "Your cards are waiting".getBytes());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Robolectric's clock stands still during the test, so the trigger time can be matched
		// exactly.
		assertEquals(ShadowSystem.currentTimeMillis() + 3600000, alarm.getTriggerAtMs());
		// Fires the alarm by hand: the intent saved in its PendingIntent goes to the Notifications
		// receiver, as the alarm service would deliver it.
		new Notifications().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Daily deal", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your cards are waiting", posted.extras.getString(Notification.EXTRA_TEXT));

		// Clearing has to cancel the pending alarm as well as remove the posted notification.
		Host.engine("clearAllNotifications");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void pushNotificationsReachTheEngine() throws Exception {
		// Android starts the providers of the manifest with the process.
		Robolectric.setupContentProvider(FirebaseInitProvider.class);
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		// The payload travels under the data key "datas", and its value reaches the engine
		// unchanged.
		RemoteMessage message = new RemoteMessage.Builder("x@fcm.googleapis.com").addData("datas", "tournament=5").build();
		// A message may come while the process runs without the game.
		QPlayActivity.mainActivity = null;
		// With mainActivity null the delivery must not throw; only the second delivery, with the
		// activity back, is checked to reach the engine.
		service.onMessageReceived(message);
		QPlayActivity.mainActivity = activity;
		service.onMessageReceived(message);
		Host.await("onInvokeEvent(PushNotification, tournament=5)");
		// The payload is also kept for the engine to read back as bytes until
		// ClearPushNotificationData empties it.
		assertEquals("tournament=5", new String((byte[]) Host.engine("GetPushNotificationData")));
		Host.engine("ClearPushNotificationData");
		assertEquals("", new String((byte[]) Host.engine("GetPushNotificationData")));

		Host.engine("AskNotificationPermission");
		// idle runs whatever the call posted before the request is inspected.
		Host.idle();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// With no Play services here the subscription can't end: FirebaseMessaging keeps it queued.
		Host.engine("SubscribeToTopic", "news".getBytes());
		// FirebaseMessaging stores its queued topic operations in these preferences; the loop
		// gives its background write up to 500 rounds of about 10 ms.
		SharedPreferences topics = activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
		for (int i = 0; i < 500 && !topics.getString("topic_operation_queue", "").contains("news"); i++) {
			Host.idle();
			Thread.sleep(10);
		}
		assertTrue(topics.getString("topic_operation_queue", "").contains("news"));
	}
}
