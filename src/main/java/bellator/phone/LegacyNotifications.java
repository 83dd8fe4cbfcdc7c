/*
 * Builds an ongoing notification with the status icon that opens the given PendingIntent, using
 * the Notification.Builder constructor that takes no channel id.
 */
package bellator.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import eu.bellator.pro.R;

final class LegacyNotifications
{
	static Notification buildNotification(Context context, CharSequence title, CharSequence text, PendingIntent activity)
	{
		return (new Notification.Builder(context)).setContentTitle(title).setContentText(text)
				.setSmallIcon(R.drawable.status).setOngoing(true).setContentIntent(activity).build();
	}
}
