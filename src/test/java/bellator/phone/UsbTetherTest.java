/*
 * Robolectric tests of USB tethering as seen from a computer. Each test starts a PhoneHost, ticks
 * the "usb" box and then reaches the tether through PhoneHost.connectUsb, opening each connection
 * with a header such as Packets.RAW_IP or Packets.TUNNEL. The tests check that ICMP echoes are
 * answered, that the box's summary follows the connection, that bad input ends only the current
 * connection, and which dialogs appear. The one shared state is the host field, which each test
 * sets first so stop() can end it.
 */
package bellator.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.widget.Button;

import bellator.phone.stubs.ShadowLocalServerSocket;

import eu.bellator.pro.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UsbTetherTest {
    private PhoneHost host;

    @After
    public void stop() {
        host.stop();
    }

    private void tickUsb() {
        host.click("usb");
        // The click does not tick the box at once, so the test waits for it before going on.
        host.await(() -> host.checkBox("usb").isChecked());
    }

    static void assertEchoAnswered(Packets computer) throws Exception {
        // Sends a 12-byte zeroed echo from the computer address to the phone address, with 3 and 9
        // as its other arguments.
        computer.send(Packets.padded(Packets.echo(Packets.COMPUTER, Packets.PHONE, 3, 9, new byte[12])));
        // Waits up to 5000 ms; null means no reply arrived in time.
        byte[] reply = computer.takeRawIp(5000);
        assertNotNull(reply);
        Packets.assertValid(reply);
        // Byte 20 is the first byte after a 20-byte IPv4 header with no options; in an ICMP reply
        // it is the type, and 0 means echo reply.
        assertEquals(0, reply[20]);
    }

    @Test
    public void tetherAnswersEchoAndScreenFollowsConnection() throws Exception {
        host = PhoneHost.start(true);
        tickUsb();
        String waiting = host.screen.getString(R.string.usb_enabled);
        assertEquals(waiting, host.summary("usb"));
        Packets computer = PhoneHost.connectUsb(Packets.RAW_IP);
        assertEchoAnswered(computer);
        // The summary changes only after the echo has been answered on this connection.
        host.await(() -> host.summary("usb").equals(host.screen.getString(R.string.connected)));
        computer.close();
        // Closing the computer's side puts the summary back to the waiting text, and the box stays
        // usable.
        host.await(() -> host.summary("usb").equals(waiting));
        assertTrue(host.checkBox("usb").isEnabled());

        host.click("usb");
        host.await(() -> !host.checkBox("usb").isChecked());
        try {
            // lastName is the name the tether's server bound last. Unticking must close that
            // server, so connect has to throw IOException.
            new LocalSocket().connect(new LocalSocketAddress(ShadowLocalServerSocket.lastName));
            throw new AssertionError("server still listens");
        } catch (IOException expected) {
            // stopped
        }
    }

    @Test
    public void badHeaderOrOversizedFrameDropsConnectionAndServerWaitsAgain() throws Exception {
        host = PhoneHost.start(true);
        tickUsb();
        // These four bytes match neither header, so the phone must end this connection within 5 s.
        assertTrue(PhoneHost.connectUsb(new byte[] {1, 2, 3, 4}).ended(5000));
        // Gives the server time to wait for a new connection before the next one arrives.
        host.run(50);
        Packets computer = PhoneHost.connectUsb(Packets.TUNNEL);
        // This header is sent on a TUNNEL connection and must also end the connection.
        computer.send(new byte[] {(byte) 0xD0, 0x07, 0, 0});
        assertTrue(computer.ended(5000));
        host.run(50);
        // After both dropped connections, a new connection is still served.
        assertEchoAnswered(PhoneHost.connectUsb(Packets.RAW_IP));
    }

    @Test
    public void busyLegacyPortShowsItsDialog() throws Exception {
        try (ServerSocket busy = new ServerSocket(33333, 1, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}))) {
            host = PhoneHost.start(true);
            host.click("usb_legacy");
            host.click("usb");
            assertEquals(host.screen.getString(R.string.port_busy), host.dialogMessage());
            assertFalse(host.checkBox("usb").isChecked());
        }
    }

    @Test
    public void adbOffDialogOffersDevelopmentSettings() {
        host = PhoneHost.start(false);
        host.click("usb");
        assertEquals(host.screen.getString(R.string.adb_disabled_26), host.dialogMessage());
        // The dialog's positive button must offer to open development settings.
        Button open = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(host.screen.getString(R.string.open_development_14), open.getText().toString());
        assertFalse(host.checkBox("usb").isChecked());
    }
}
