/*
 * Turns an incoming broadcast Intent into a posted system notification. It reads the TITLE and
 * TEXT extras, registers the CHANNEL channel where the platform requires one, and attaches a
 * one-shot tap action. A missing extra comes back as null from getStringExtra and leaves that
 * field unset.
 */
package com.quaretia.Tarot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the broadcast that QPlayActivity.addNotification schedules with AlarmManager, and posts
 * the notification it carries (title, text); tapping it opens the game.
 */
public class Notifications extends BroadcastReceiver
{
	/**
	 * Extra keys the sender must use, plus the channel id registered on Android 8.0 and later.
	 */
	static final String TITLE = "title", TEXT = "text", CHANNEL = "qplay";
	
	public Notifications()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels are required from Android 8.0; creating one whose id already exists does
			// not duplicate it, so running this on each broadcast is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		}
		else builder = new Notification.Builder(context);
		// FLAG_IMMUTABLE stops other apps from altering the wrapped launch intent.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, QPlayActivity.class), PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(intent.getStringExtra(TITLE))
			.setContentText(intent.getStringExtra(TEXT))
			.setContentIntent(open)
			.setAutoCancel(true);
		// The millisecond clock, cast to int, serves as the id, so later notifications normally
		// sit beside earlier ones instead of replacing them; two posted in the same millisecond
		// would share an id.
		manager.notify((int) System.currentTimeMillis(), builder.build());
	}
}
