/*
 * Walks the USB and Bluetooth serial setup wizards page by page under Robolectric. It checks that
 * each button starts the expected page with the expected mode extra, and that the last page
 * returns to the settings screen. The mode number carries the choice through every page: 0, 1 and
 * 3 for the three computer kinds and 2 for Android over USB, with their negatives over Bluetooth
 * serial, which also picks the page title. Other tests cover the ADB page reacting to the global
 * setting, the vendor driver note, the macOS version label and the mode surviving recreation.
 */
package bellator.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import eu.bellator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    /**
     * Writes the global USB debugging flag that the EnableAdb page reads: 1 is on, 0 is off.
     */
    private static void setAdb(int on) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.ADB_ENABLED, on);
    }

    /** Clicks the button and opens the page it starts, checking the page and its mode. */
    private static Activity follow(Activity from, int button, Class<? extends Activity> page, int mode) {
        // The click only records the started intent. Robolectric does not open the next page, so
        // it is built below from that intent.
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // 99 is a default no mode uses, so a missing extra fails here rather than passing as 0.
        assertEquals(mode, intent.getIntExtra("mode", 99));
        Activity next = Robolectric.buildActivity(page, intent).setup().get();
        // Only these steps are checked for the wizard title: the serial one for negative modes,
        // the USB one otherwise.
        if (next instanceof Setup.DownloadPackage || next instanceof Setup.InstallPackage
                || next instanceof Setup.EnableAdb || next instanceof Setup.AttachPhone
                || next instanceof Setup.CheckCable || next instanceof Setup.DetachPhone) {
            assertEquals(next.getString(mode < 0 ? R.string.spp_setup : R.string.usb_setup), next.getTitle());
        }
        return next;
    }

    private static void assertReturnsToSettings(Activity last) {
        // Next on the last page must go back to the settings screen with CLEAR_TOP, so the wizard
        // pages above it are dropped from the back stack.
        last.findViewById(R.id.next).performClick();
        Intent back = shadowOf(last).getNextStartedActivity();
        assertEquals(BellaTor.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void usbWizardLeadsEachComputerKindToItsConnectPage() {
        setAdb(1);
        // Buttons, final pages and modes line up by index: Windows 0, macOS 1, Unix 3.
        int[] buttons = {R.id.windows, R.id.macos, R.id.unix};
        Class<?>[] last = {Setup.ConnectUsbWindows.class, Setup.ConnectUsbMacos.class, Setup.ConnectUsbUnix.class};
        int[] modes = {0, 1, 3};
        for (int i = 0; i < 3; i++) {
            Activity page = Robolectric.buildActivity(Setup.ChooseUsb.class).setup().get();
            page = follow(page, buttons[i], Setup.DownloadPackage.class, modes[i]);
            page = follow(page, R.id.next, Setup.DetachPhone.class, modes[i]);
            page = follow(page, R.id.next, Setup.InstallPackage.class, modes[i]);
            page = follow(page, R.id.next, Setup.EnableAdb.class, modes[i]);
            page = follow(page, R.id.next, Setup.AttachPhone.class, modes[i]);
            // The array holds Class<?>, so this cast is needed before passing it to follow.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> connect = (Class<? extends Activity>) last[i];
            assertReturnsToSettings(follow(page, R.id.next, connect, modes[i]));
        }
        // Android over USB takes its own order: the cable check comes first, and the package is
        // installed before detaching rather than downloaded.
        Activity page = Robolectric.buildActivity(Setup.ChooseUsb.class).setup().get();
        page = follow(page, R.id.android, Setup.CheckCable.class, 2);
        page = follow(page, R.id.next, Setup.InstallPackage.class, 2);
        page = follow(page, R.id.next, Setup.DetachPhone.class, 2);
        page = follow(page, R.id.next, Setup.EnableAdb.class, 2);
        page = follow(page, R.id.next, Setup.AttachPhone.class, 2);
        assertReturnsToSettings(follow(page, R.id.next, Setup.ConnectUsbAndroid.class, 2));
    }

    @Test
    public void enableAdbPageFollowsTheSetting() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Setup.EnableAdb.class).putExtra("mode", 0);
        // With USB debugging off, the page shows its off text, keeps Next disabled and starts no
        // service.
        setAdb(0);
        Activity off = Robolectric.buildActivity(Setup.EnableAdb.class, intent).setup().get();
        assertEquals(View.VISIBLE, off.findViewById(R.id.enable_adb_off).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.enable_adb_on).getVisibility());
        assertFalse(off.findViewById(R.id.next).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Once debugging is on, the page starts Engine asking for services value 1; the Bluetooth
        // Android path below asks for 2.
        setAdb(1);
        Activity on = Robolectric.buildActivity(Setup.EnableAdb.class, intent).setup().get();
        assertEquals(View.VISIBLE, on.findViewById(R.id.enable_adb_on).getVisibility());
        assertEquals(View.GONE, on.findViewById(R.id.enable_adb_off).getVisibility());
        assertTrue(on.findViewById(R.id.next).isEnabled());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Engine.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(Engine.EXTRA_SERVICES, 0));
    }

    private static int vendorNote(String brand, int mode) {
        // Sets the build brand before the page is built, so its vendor check sees this value; each
        // call sets it again.
        ShadowBuild.setBrand(brand);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Setup.InstallPackage.class).putExtra("mode", mode);
        return Robolectric.buildActivity(Setup.InstallPackage.class, intent).setup().get()
                .findViewById(R.id.install_package_vendor).getVisibility();
    }

    @Test
    public void vendorDriverNoteShowsOnlyForWindowsOnSamsungOrLge() {
        // Only mode 0 on these two brands shows the note: macOS mode on samsung and Windows mode
        // on another brand both hide it.
        assertEquals(View.VISIBLE, vendorNote("samsung", 0));
        assertEquals(View.VISIBLE, vendorNote("lge", 0));
        assertEquals(View.GONE, vendorNote("samsung", 1));
        assertEquals(View.GONE, vendorNote("google", 0));
    }

    @Test
    public void macosLabelFollowsSpinnerAndModeSurvivesRecreation() {
        Activity macos = Robolectric.buildActivity(Setup.ConnectUsbMacos.class).setup().get();
        Spinner spinner = macos.findViewById(R.id.connect_usb_macosx_version);
        CharSequence[] labels = macos.getResources().getTextArray(R.array.macosx_version_labels);
        // Picks the third version. Idling the main looper lets the selection's pending work update
        // the label before it is read.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(labels[2], ((TextView) macos.findViewById(R.id.connect_usb_macosx)).getText().toString());

        // A USB Unix page is recreated and must still pass mode 3 on, so the mode is kept across
        // recreation.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Setup.DownloadPackage.class).putExtra("mode", 3);
        ActivityController<Setup.DownloadPackage> controller = Robolectric.buildActivity(Setup.DownloadPackage.class, intent).setup();
        controller.recreate();
        follow(controller.get(), R.id.next, Setup.DetachPhone.class, 3);
    }

    @Test
    public void sppWizardLeadsEachComputerKindToItsConnectPage() {
        Activity page = Robolectric.buildActivity(Setup.ChooseSpp.class).setup().get();
        // Bluetooth serial modes are the negatives: -1 Windows, -3 Unix, -2 Android. These paths
        // skip detaching and enabling ADB.
        page = follow(page, R.id.windows, Setup.DownloadPackage.class, -1);
        page = follow(page, R.id.next, Setup.InstallPackage.class, -1);
        assertReturnsToSettings(follow(page, R.id.next, Setup.ConnectSppWindows.class, -1));

        page = Robolectric.buildActivity(Setup.ChooseSpp.class).setup().get();
        page = follow(page, R.id.unix, Setup.DownloadPackage.class, -3);
        page = follow(page, R.id.next, Setup.InstallPackage.class, -3);
        assertReturnsToSettings(follow(page, R.id.next, Setup.ConnectSppUnix.class, -3));

        page = Robolectric.buildActivity(Setup.ChooseSpp.class).setup().get();
        // Android over serial skips the download. On reaching its connect page it starts Engine
        // with services 2 and ticks the spp preference.
        page = follow(page, R.id.android, Setup.InstallPackage.class, -2);
        page = follow(page, R.id.next, Setup.ConnectSppAndroid.class, -2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(2, started.getIntExtra(Engine.EXTRA_SERVICES, 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("spp", false));
        assertReturnsToSettings(page);
    }
}
