/*
 * Checks the phone's UDP relay against a real DatagramSocket on the server address. A datagram
 * from the computer reaches it, and the echoed reply comes back as a valid IPv4/UDP packet with
 * the addresses and ports swapped. Datagrams from several source ports each keep their own
 * session, so a repeated port leaves from the same relay socket.
 */
package bellator.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpRelayTest {
    static DatagramSocket bind(int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(Packets.serverAddress(), port));
        // Five seconds, so a datagram the relay never delivers fails the test instead of blocking
        // it forever.
        socket.setSoTimeout(5000);
        return socket;
    }

    @Test
    public void datagramToEchoServerComesBackWithValidChecksum() throws Exception {
        try (DatagramSocket echo = bind(0)) {
            Packets computer = Packets.overTransport(Packets.RAW_IP);
            computer.send(Packets.padded(Packets.udp(Packets.COMPUTER, Packets.SERVER, 5000,
                    echo.getLocalPort(), "echo me".getBytes())));
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            echo.receive(packet);
            echo.send(packet);
            byte[] reply = computer.takeRawIp(5000);
            assertNotNull(reply);
            Packets.assertValid(reply);
            // With a 20-byte IP header, offset 12 is the source address, 20 and 22 the UDP source
            // and destination ports, and data starts at 28.
            assertEquals(Packets.SERVER, ByteUtils.readInt(reply, 12));
            assertEquals(echo.getLocalPort(), ByteUtils.readUShort(reply, 20));
            assertEquals(5000, ByteUtils.readUShort(reply, 22));
            assertArrayEquals("echo me".getBytes(), Arrays.copyOfRange(reply, 28, reply.length));
        }
    }

    @Test
    public void datagramsFromHighAndLowPortsKeepTheirSessions() throws Exception {
        try (DatagramSocket server = bind(0)) {
            Packets computer = Packets.overTransport(Packets.RAW_IP);
            // 52887 comes again last, so its datagram must arrive from the same server-side port
            // as the first one.
            int[] ports = {52887, 12618, 42266, 20865, 52887};
            Map<String, Integer> seenFrom = new HashMap<>();
            for (int i = 0; i < ports.length; i++) {
                String data = ports[i] + "/" + i;
                computer.send(Packets.padded(Packets.udp(Packets.COMPUTER, Packets.SERVER, ports[i],
                        server.getLocalPort(), data.getBytes())));
                DatagramPacket packet = new DatagramPacket(new byte[100], 100);
                server.receive(packet);
                // Keys by the payload text, which pairs each sent datagram with the port it
                // arrived from.
                seenFrom.put(new String(packet.getData(), 0, packet.getLength()), packet.getPort());
            }
            assertEquals(seenFrom.get("52887/0"), seenFrom.get("52887/4"));
        }
    }
}
