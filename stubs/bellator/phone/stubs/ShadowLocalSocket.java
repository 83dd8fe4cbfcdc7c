/*
 * Stand-in for android.net.LocalSocket, whose native socket Robolectric lacks: a shadow over a
 * java.nio Unix-domain socket channel. Its streams read and write the channel itself, so one thread
 * can read while another writes; closing either closes the socket, as on a phone.
 */
package bellator.phone.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel channel;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The namespace of the address is ignored, and every name becomes a file in
        // java.io.tmpdir. On Android, LocalSocketAddress(String) uses the abstract namespace,
        // which has no file.
        channel = SocketChannel.open(ShadowLocalServerSocket.address(endpoint.getName()));
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        channel.shutdownInput();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
