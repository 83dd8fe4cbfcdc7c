/*
 * Device queries and small UI helpers: reading the SDK level, deciding whether ADB is on, and
 * building and binding intents that open an anchor of the FAQ page in a new task.
 */
package bellator.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

final class DeviceUtils
{
	static int sdkVersion()
	{
		int version = Build.VERSION_CODES.CUPCAKE;
		try
		{
			// SDK_INT is read by reflection, and if the field is missing the CUPCAKE default is
			// returned.
			version = Build.VERSION.class.getField("SDK_INT").getInt(null);
		}
		catch (NoSuchFieldException exception)
		{
		}
		catch (IllegalAccessException exception)
		{
		}
		return version;
	}

	static Intent viewIntent(String anchor)
	{
		return new Intent(Intent.ACTION_VIEW, viewUri(anchor)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	static void bindClickToIntent(final Activity activity, int id, final Intent intent)
	{
		activity.findViewById(id).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				activity.startActivity(intent);
			}
		});
	}

	@SuppressWarnings("deprecation")
	static boolean isAdbOn(Context context)
	{
		// Before JELLY_BEAN_MR1 the flag is read from Settings.Secure, and the one listed model is
		// reported as on regardless; later releases use the global setting.
		if (sdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return "Motorola_i1".equals(Build.MODEL) || Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0;
		}
		return AdbSettings.isAdbEnabled(context);
	}

	static Uri viewUri(String anchor)
	{
		return AppLinks.FAQ_URL.buildUpon().fragment(anchor).build();
	}
}
