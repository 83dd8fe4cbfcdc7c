/*
 * Checks where the app's help and settings links lead. The about preference opens the home page,
 * each setup step's help button opens the FAQ or one of its anchors, and the copy-package button
 * opens the drivers page. Two dialogs send the user to system settings pages chosen by device
 * state. Dialog buttons are pressed on the latest dialog, and started activities are read from the
 * shadow of the activity or the application.
 */
package bellator.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import eu.bellator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpLinksTest {
    private static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns the next activity started from this activity, or null if the click started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent pressPositive(PhoneHost host) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Activities started from the dialog buttons are looked up on the application rather than
        // on the screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aboutHelpAndDriversOpenTheirPages() {
        PhoneHost host = PhoneHost.start(true);
        host.click("about");
        assertEquals(AppLinks.HOME_URL, shadowOf(host.screen).getNextStartedActivity().getData());
        host.stop();

        assertEquals(AppLinks.FAQ_URL.buildUpon().fragment("notrayicon").build(),
                clicked(Robolectric.buildActivity(Setup.ConnectUsbWindows.class).setup().get(), R.id.help).getData());
        assertEquals(AppLinks.FAQ_URL.buildUpon().fragment("linuxsetup").build(),
                clicked(Robolectric.buildActivity(Setup.ConnectUsbUnix.class).setup().get(), R.id.help).getData());
        assertEquals(AppLinks.FAQ_URL,
                clicked(Robolectric.buildActivity(Setup.InstallPackage.class).setup().get(), R.id.help).getData());
        assertEquals(AppLinks.DRIVERS_URL,
                clicked(Robolectric.buildActivity(Setup.CopyPackage.class).setup().get(), R.id.copy_package_open).getData());
    }

    @Test
    public void adbOffDialogOpensDevelopmentSettingsOrDeviceInfo() {
        PhoneHost host = PhoneHost.start(false);
        host.click("usb");
        // With development settings off, the first dialog's positive button starts nothing and
        // opens a second dialog. Its message is checked next, and its positive button opens device
        // information settings.
        assertNull(pressPositive(host));
        assertEquals(host.screen.getString(R.string.development_hidden_26), host.dialogMessage());
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, pressPositive(host).getAction());

        // Once the global development-settings flag is 1, the same click leads straight to the
        // developer options page.
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        host.click("usb");
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, pressPositive(host).getAction());
        host.stop();
    }

    @Test
    public void rfcommFailureDialogOpensBluetoothSettings() throws Exception {
        PhoneHost host = PhoneHost.start(true);
        // Reads BellaTor's private callback field by reflection and delivers an SPP report with
        // code -3 and no description, the way an engine report would arrive.
        java.lang.reflect.Field callback = BellaTor.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((IListener) callback.get(host.screen)).onSppState(-3, null);
        host.idle();
        assertEquals(host.screen.getString(R.string.rfcomm_failed), host.dialogMessage());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, pressPositive(host).getAction());
        host.stop();
    }
}
