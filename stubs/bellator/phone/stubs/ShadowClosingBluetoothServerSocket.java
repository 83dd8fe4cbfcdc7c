/*
 * Stand-in for a device's RFCOMM server socket: Robolectric's shadow, but close() wakes a blocked
 * accept() as a device does. The socket that accepted last is where a test connects a device.
 */
package bellator.phone.stubs;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

@Implements(BluetoothServerSocket.class)
public class ShadowClosingBluetoothServerSocket extends ShadowBluetoothServerSocket {
    /** The server socket that is accepting, or accepted last. */
    public static volatile BluetoothServerSocket listening;

    @RealObject
    private BluetoothServerSocket realSocket;
    private volatile Thread acceptor;

    @Implementation
    @Override
    protected BluetoothSocket accept(int timeout) throws IOException {
        acceptor = Thread.currentThread();
        listening = realSocket;
        try {
            return super.accept(timeout);
        } finally {
            acceptor = null;
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        Thread thread = acceptor;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
