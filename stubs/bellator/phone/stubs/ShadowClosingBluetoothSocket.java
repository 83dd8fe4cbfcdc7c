/*
 * Stand-in for a device's RFCOMM socket: Robolectric's shadow, but close() ends a blocked read and
 * a blocked write, as a device does.
 */
package bellator.phone.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowClosingBluetoothSocket extends ShadowBluetoothSocket {
    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
        getOutputStreamSink().close();
    }
}
