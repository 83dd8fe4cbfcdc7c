/*
 * Reads the global ADB and developer-options flags. A missing setting counts as 0, so both checks
 * then return false.
 */
package bellator.phone;

import android.content.Context;
import android.provider.Settings;

final class AdbSettings
{
	static boolean isAdbEnabled(Context context)
	{
		return (Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0);
	}

	static boolean isDevelopmentEnabled(Context context)
	{
		return (Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0);
	}
}
