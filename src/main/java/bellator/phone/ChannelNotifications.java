/*
 * createChannel registers a low-importance channel with id "bellator", named from a string
 * resource. buildChannelNotification builds an ongoing notification for that same id, with the
 * status icon, that opens the given PendingIntent, so the channel should exist before it is
 * posted. startForegroundService hands the intent straight to the context.
 */
package bellator.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import eu.bellator.pro.R;

final class ChannelNotifications
{
	static Notification buildChannelNotification(Context context, CharSequence title, CharSequence text, PendingIntent activity)
	{
		return (new Notification.Builder(context, "bellator")).setContentTitle(title).setContentText(text)
				.setSmallIcon(R.drawable.status).setOngoing(true).setContentIntent(activity).build();
	}

	static void createChannel(Context context)
	{
		NotificationChannel channel = new NotificationChannel("bellator",
				context.getString(R.string.bellator), NotificationManager.IMPORTANCE_LOW);
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
	}

	static void startForegroundService(Context context, Intent intent)
	{
		context.startForegroundService(intent);
	}
}
