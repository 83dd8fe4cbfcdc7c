/*
 * Stand-in for android.net.LocalServerSocket, whose native socket Robolectric lacks: a shadow over a
 * java.nio Unix-domain socket at a file named after the socket name in java.io.tmpdir. A name that
 * a server of this process holds is busy, as an abstract name is on a phone.
 */
package bellator.phone.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Set<String> BOUND = ConcurrentHashMap.newKeySet();
    /** The name the last server bound, where the computer's side connects. */
    public static volatile String lastName;

    private String name;
    private ServerSocketChannel server;

    public static UnixDomainSocketAddress address(String name) {
        return UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), name));
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        if (!BOUND.add(name)) {
            throw new IOException("Address already in use");
        }
        try {
            Files.deleteIfExists(address(name).getPath());
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(address(name));
        } catch (IOException e) {
            BOUND.remove(name);
            throw e;
        }
        this.name = name;
        lastName = name;
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        SocketChannel channel = server.accept();
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel;
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
        if (BOUND.remove(name)) {
            Files.deleteIfExists(address(name).getPath());
        }
    }
}
