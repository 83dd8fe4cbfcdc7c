/*
 * Drives the phone's TCP relay from the computer's side: segments are built and sent over the raw
 * IP transport and the replies parsed, while a real ServerSocket on the server address plays the
 * far host. Flow tracks one connection's sequence and acknowledgement numbers so each test can
 * check the relay's fields against them. The cases cover the handshake with MSS, data both ways in
 * MSS-sized pieces, and closing from either side. They also cover resends on a doubling timeout
 * ending in reset, flows from scattered ports, and resets for closed ports and unknown flows.
 */
package bellator.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TcpRelayTest {
    /**
     * TCP flag bits as they sit in the header's flags byte.
     */
    private static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
    private static final byte[] NONE = {};
    private Packets computer;

    @Before
    public void connect() throws Exception {
        computer = Packets.overTransport(Packets.RAW_IP);
    }

    private static ServerSocket listen() throws Exception {
        return new ServerSocket(0, 8, Packets.serverAddress());
    }

    /**
     * These offsets assume a 20-byte IPv4 header without options: byte 33 holds the TCP flags, and
     * bytes 24 and 28 the sequence and acknowledgement numbers.
     */
    private static int flags(byte[] p) {
        return p[33] & 0xFF;
    }

    private static int seq(byte[] p) {
        return ByteUtils.readInt(p, 24);
    }

    private static int ack(byte[] p) {
        return ByteUtils.readInt(p, 28);
    }

    /**
     * The high nibble of byte 32 is the TCP header length in 32-bit words; for example 5 gives 20
     * bytes, so data starts at 40.
     */
    private static byte[] payload(byte[] p) {
        return Arrays.copyOfRange(p, 20 + ((p[32] >> 4) & 15) * 4, p.length);
    }

    /** One flow from the computer's port to the server's. */
    private final class Flow {
        final int port;
        final int serverPort;
        /**
         * seq is the next sequence number the computer sends. ack is the next one it expects from
         * the phone, set by open and advanced by the tests.
         */
        int seq = 1000;
        int ack;

        Flow(int port, int serverPort) {
            this.port = port;
            this.serverPort = serverPort;
        }

        void send(int flags, byte[] options, byte[] data) throws Exception {
            computer.send(Packets.padded(Packets.tcp(Packets.COMPUTER, Packets.SERVER, port, serverPort,
                    seq, ack, flags, options, data)));
            // SYN and FIN each take one sequence number, so a bare SYN from 1000 moves seq to
            // 1001.
            seq += data.length + ((flags & (SYN | FIN)) != 0 ? 1 : 0);
        }

        byte[] next() throws Exception {
            byte[] p = computer.takeRawIp(5000);
            assertNotNull("no segment", p);
            Packets.assertValid(p);
            // Bytes 22 and 23 are the TCP destination port, which must be this flow's computer
            // port.
            assertEquals(port, ByteUtils.readUShort(p, 22));
            return p;
        }

        /** SYN with an MSS option, SYN/ACK with the phone's, then ACK. */
        void open(int mss) throws Exception {
            send(SYN, new byte[] {2, 4, (byte) (mss >> 8), (byte) mss}, NONE);
            byte[] synAck = next();
            assertEquals(SYN | ACK, flags(synAck));
            // The phone acknowledges the SYN, so its ack equals the already advanced seq.
            assertEquals(seq, ack(synAck));
            // The phone's SYN/ACK must carry MSS 1460 (0x05B4) as the first option, right after
            // the 20-byte TCP header.
            assertArrayEquals(new byte[] {2, 4, 0x05, (byte) 0xB4}, Arrays.copyOfRange(synAck, 40, 44));
            ack = seq(synAck) + 1;
            send(ACK, NONE, NONE);
        }
    }

    @Test
    public void relaysDataBothWaysInMssSegmentsAndClosesWithFins() throws Exception {
        try (ServerSocket server = listen()) {
            Flow flow = new Flow(40001, server.getLocalPort());
            // MSS 600 is below the phone's 1460, so the 2000 bytes from the server must come in at
            // least four segments of at most 600 bytes.
            flow.open(600);
            Socket peer = server.accept();
            flow.send(ACK | PSH, NONE, "hello".getBytes());
            byte[] ack = flow.next();
            assertEquals(ACK, flags(ack));
            assertEquals(flow.seq, ack(ack));
            assertArrayEquals("hello".getBytes(), peer.getInputStream().readNBytes(5));

            byte[] big = new byte[2000];
            Arrays.fill(big, (byte) 'x');
            peer.getOutputStream().write(big);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            while (got.size() < big.length) {
                byte[] segment = flow.next();
                byte[] data = payload(segment);
                assertTrue(data.length <= 600);
                // Each segment must start where the previous one ended, which is why ack advances
                // by every payload taken.
                assertEquals(flow.ack, seq(segment));
                got.write(data);
                flow.ack += data.length;
                flow.send(ACK, NONE, NONE);
            }
            assertArrayEquals(big, got.toByteArray());

            flow.send(FIN | ACK, NONE, NONE);
            // The phone acknowledges the computer's FIN, and the server socket then reads end of
            // stream.
            assertEquals(flow.seq, ack(flow.next()));
            assertEquals(-1, peer.getInputStream().read());
            peer.close();
            // Closing the peer makes the phone send its own FIN at the next sequence number;
            // adding one to ack covers it in the final ACK.
            byte[] fin = flow.next();
            assertEquals(FIN | ACK, flags(fin));
            assertEquals(flow.ack, seq(fin));
            flow.ack++;
            flow.send(ACK, NONE, NONE);
        }
    }

    @Test
    public void serverHalfCloseStillTakesTheComputersData() throws Exception {
        try (ServerSocket server = listen()) {
            Flow flow = new Flow(40002, server.getLocalPort());
            flow.open(1460);
            Socket peer = server.accept();
            peer.getOutputStream().write("reply".getBytes());
            // Half-close: the server stops sending but still reads, so the phone must keep
            // relaying the computer's data.
            peer.shutdownOutput();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            boolean finSeen = false;
            while (!finSeen) {
                byte[] segment = flow.next();
                got.write(payload(segment));
                // Data and FIN may arrive in one segment or several, so ack is rebuilt from each
                // segment's seq and payload length.
                flow.ack = seq(segment) + payload(segment).length;
                finSeen = (flags(segment) & FIN) != 0;
            }
            assertEquals("reply", got.toString());
            // Adds one for the phone's FIN.
            flow.ack++;
            flow.send(ACK, NONE, NONE);
            flow.send(ACK | PSH, NONE, "last".getBytes());
            assertEquals(flow.seq, ack(flow.next()));
            // The computer's FIN must end the server's input after the four bytes, so the next
            // read gives -1.
            flow.send(FIN | ACK, NONE, NONE);
            InputStream in = peer.getInputStream();
            assertArrayEquals("last".getBytes(), in.readNBytes(4));
            assertEquals(-1, in.read());
            peer.close();
        }
    }

    @Test
    public void unacknowledgedDataIsResentWhenDueWithGrowingBackoffThenReset() throws Exception {
        try (ServerSocket server = listen()) {
            Flow flow = new Flow(40005, server.getLocalPort());
            flow.open(1460);
            server.accept().getOutputStream().write("data".getBytes());
            byte[] first = flow.next();
            // The computer never acknowledges the data; its duplicate ACKs wake the relay early.
            for (int backoff : new int[] {3000, 6000, 12000}) {
                flow.send(ACK, NONE, NONE);
                assertNull(computer.takeRawIp(300));
                ShadowSystemClock.advanceBy(Duration.ofMillis(backoff));
                flow.send(ACK, NONE, NONE);
                byte[] resent = flow.next();
                assertEquals(seq(first), seq(resent));
                assertArrayEquals("data".getBytes(), payload(resent));
            }
            // After a further 24 seconds the relay stops resending and resets the flow instead.
            ShadowSystemClock.advanceBy(Duration.ofMillis(24000));
            flow.send(ACK, NONE, NONE);
            assertEquals(RST | ACK, flags(flow.next()));
        }
    }

    @Test
    public void flowsFromHighAndLowPortsAreAllFound() throws Exception {
        try (ServerSocket server = listen()) {
            Flow[] flows = new Flow[4];
            // Ports mixing high and low values; after all four are open, the first flow opened
            // must still be found for its data.
            int[] ports = {52887, 12618, 42266, 20865};
            for (int i = 0; i < ports.length; i++) {
                flows[i] = new Flow(ports[i], server.getLocalPort());
                flows[i].open(1460);
                server.accept();
            }
            flows[0].send(ACK | PSH, NONE, "live".getBytes());
            byte[] ack = flows[0].next();
            assertEquals(ACK, flags(ack));
            assertEquals(flows[0].seq, ack(ack));
        }
    }

    @Test
    public void synToClosedPortAndAckForUnknownFlowAreReset() throws Exception {
        // Closing the server frees the port, so a SYN to it is refused.
        int closedPort;
        try (ServerSocket server = listen()) {
            closedPort = server.getLocalPort();
        }
        Flow refused = new Flow(40003, closedPort);
        refused.send(SYN, NONE, NONE);
        byte[] reset = refused.next();
        // A refused SYN gets RST with ACK, acknowledging the SYN's one sequence number.
        assertEquals(RST | ACK, flags(reset));
        assertEquals(refused.seq, ack(reset));

        Flow unknown = new Flow(40004, closedPort);
        unknown.ack = 12345;
        unknown.send(ACK, NONE, NONE);
        reset = unknown.next();
        // A bare ACK for an unknown flow gets a plain RST whose sequence number is that ACK's
        // acknowledgement number, 12345.
        assertEquals(RST, flags(reset));
        assertEquals(12345, seq(reset));
    }
}
