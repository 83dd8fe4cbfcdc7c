/*
 * Moves a service into the foreground with a notification, or out of it while removing that
 * notification.
 */
package bellator.phone;

import android.app.Notification;
import android.app.Service;

final class ServiceCompat
{
	static void stopForegroundCompat(Service target)
	{
		target.stopForeground(true);
	}

	static void startForegroundCompat(Service target, int id, Notification notification)
	{
		target.startForeground(id, notification);
	}
}
