/*
 * Turns the USB and SPP servers on and off from the settings screen and checks the engine's
 * foreground notification title after each step: USB only, both, and SPP only. Once both are off,
 * the engine must leave the foreground and drop the notification. The tap intent must reopen
 * BellaTor with FLAG_ACTIVITY_CLEAR_TOP.
 */
package bellator.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import eu.bellator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static String text(PhoneHost host) {
        // Title of the engine's latest foreground notification, as text; String.valueOf gives
        // "null" when there is none.
        return String.valueOf(shadowOf(shadowOf(host.engine).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void textFollowsServersAndTapOpensSettings() {
        PhoneHost host = PhoneHost.start(true);
        host.click("usb");
        host.await(() -> host.checkBox("usb").isChecked());
        assertEquals(host.screen.getString(R.string.status_enabled_usb), text(host));
        Notification notification = shadowOf(host.engine).getLastForegroundNotification();
        // The notification's pending intent is unwrapped to the Intent it was built from, so its
        // target and flags can be checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BellaTor.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        host.click("spp");
        host.await(() -> host.checkBox("spp").isChecked());
        assertEquals(host.screen.getString(R.string.status_enabled_all), text(host));
        host.click("usb");
        host.await(() -> !host.checkBox("usb").isChecked());
        assertEquals(host.screen.getString(R.string.status_enabled_spp), text(host));
        host.click("spp");
        host.await(() -> !host.checkBox("spp").isChecked());
        // Both servers off: the engine leaves the foreground and removes its notification.
        assertTrue(shadowOf(host.engine).isForegroundStopped());
        assertTrue(shadowOf(host.engine).getNotificationShouldRemoved());
        host.stop();
    }
}
