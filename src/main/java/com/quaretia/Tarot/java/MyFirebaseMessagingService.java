package com.quaretia.Tarot.java;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quaretia.Tarot.QPlayActivity;

/**
 * Receives FCM messages and hands their payload to the running activity.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // The process may run for a message without the game's activity; then there is none to tell.
        if (QPlayActivity.mainActivity == null)
            return;
        // Only the "datas" entry of the data payload is forwarded.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0)
        {
            String s = remoteMessage.getData().get("datas");
            if (s != null)
                QPlayActivity.mainActivity.ParseExtras(s);
        }

	 	// Runs for every message, with or without data.
	 	QPlayActivity.mainActivity.SendNotificationEvent();
    }

    /**
     * Called when the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token)
    {
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token)
    {
    }

    /**
     * Enqueues a one-time MyWorker request.
     */
    private void scheduleJob()
    {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    private void handleNow()
    {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Worker Class
     */
    public static class MyWorker extends Worker
    {

        public MyWorker(Context appContext, WorkerParameters params) {
            super(appContext, params);
        }

        @Override
        public Result doWork() {
            // Always succeeds without doing any work.
            return Result.success();
        }
    }
}
