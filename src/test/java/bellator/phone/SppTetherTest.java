/*
 * Connects a fake Bluetooth device to the serial tether and checks that an echo is answered and
 * the screen shows connected. It then unticks the box while the link is up and expects it to
 * clear.
 */
package bellator.phone;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import bellator.phone.stubs.ShadowClosingBluetoothServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class SppTetherTest {
    @Test
    public void deviceGetsEchoReplyAndUntickWhileConnectedStops() throws Exception {
        PhoneHost host = PhoneHost.start(true);
        host.click("spp");
        // Also waits for the listening server socket, since the device can only connect once it
        // exists.
        host.await(() -> host.checkBox("spp").isChecked() && ShadowClosingBluetoothServerSocket.listening != null);
        BluetoothSocket socket = shadowOf(ShadowClosingBluetoothServerSocket.listening).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        ShadowBluetoothSocket device = (ShadowBluetoothSocket) shadowOf(socket);
        // The output sink holds what the phone writes and the input feeder supplies what it reads,
        // so the computer reads the first and writes the second.
        Packets computer = new Packets(device.getOutputStreamSink(), device.getInputStreamFeeder());
        computer.send(Packets.RAW_IP);
        UsbTetherTest.assertEchoAnswered(computer);
        host.await(() -> host.summary("spp").equals(host.screen.getString(eu.bellator.pro.R.string.connected)));

        host.click("spp");
        host.await(() -> !host.checkBox("spp").isChecked());
        assertFalse(host.checkBox("spp").isChecked());
        host.stop();
    }
}
