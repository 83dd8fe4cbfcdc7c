/*
 * Drives the settings screen through PhoneHost and checks a first launch. Every expected
 * preference key must be present, and the latest alert dialog must show the welcome text. Its
 * positive button must both record the wizard as done and start the USB setup step.
 */
package bellator.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BellaTorTest {
    @Test
    public void launcherOpensSettingsAndWelcomeYesOpensUsbWizard() {
        PhoneHost host = PhoneHost.start(true);
        BellaTor screen = host.screen;
        for (String key : new String[] {"resolver", "usb", "usb_setup", "usb_legacy", "spp",
                "spp_setup", "spp_disguise", "about"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(eu.bellator.pro.R.string.welcome),
                shadowOf(welcome).getMessage().toString());
        // The click's effects are checked only after host.idle(), so the preference and
        // started-activity asserts follow that call rather than the click itself.
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Reading with a default of true means this passes only if the click stored false under
        // "wizard".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("wizard", true));
        assertEquals(Setup.ChooseUsb.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        host.stop();
    }
}
