/*
 * Tests the phone's DNS handling over the raw IPv4 transport. Queries addressed to the phone are
 * answered locally, and the response codes are checked for a forward (A) and reverse (PTR) lookup
 * of a known name, a second question given by compression pointer, an unknown name and a malformed
 * message. A query addressed to another server is relayed to a UDP socket on port 53, and that
 * socket's answer is passed back unchanged.
 */
package bellator.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsProxyTest {
    private Packets computer;

    @Before
    public void connect() throws Exception {
        computer = Packets.overTransport(Packets.RAW_IP);
    }

    /**
     * Encodes a dotted name in DNS wire form, each label preceded by its length byte and a zero
     * byte at the end; "server.test" becomes 6 "server" 4 "test" 0, 13 bytes.
     */
    static byte[] name(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes());
        }
        out.write(0);
        return out.toByteArray();
    }

    static byte[] query(int id, String name, int type) {
        byte[] qname = name(name);
        // A 12-byte header, then the name, then two-byte type and class. Flags 0x0100 ask for
        // recursion, the question count is 1 and class 1 is Internet.
        byte[] query = new byte[12 + qname.length + 4];
        ByteUtils.writeUShort(query, 0, id);
        ByteUtils.writeUShort(query, 2, 0x0100);
        ByteUtils.writeUShort(query, 4, 1);
        System.arraycopy(qname, 0, query, 12, qname.length);
        ByteUtils.writeUShort(query, 12 + qname.length, type);
        ByteUtils.writeUShort(query, 14 + qname.length, 1);
        return query;
    }

    /** Sends the DNS message and returns the reply's DNS message. */
    private byte[] ask(int server, byte[] message) throws Exception {
        // Sent from port 6000 to port 53 and padded to a multiple of 4 bytes, as the raw IP
        // transport carries packets.
        computer.send(Packets.padded(Packets.udp(Packets.COMPUTER, server, 6000, 53, message)));
        byte[] reply = computer.takeRawIp(8000);
        assertNotNull("no reply", reply);
        Packets.assertValid(reply);
        // The reply must come from the server that was asked, from port 53, and its DNS id (the
        // first two bytes after the IP and UDP headers) must match the query's.
        assertEquals(server, ByteUtils.readInt(reply, 12));
        assertEquals(53, ByteUtils.readUShort(reply, 20));
        assertEquals(ByteUtils.readUShort(message, 0), ByteUtils.readUShort(reply, 28));
        return Arrays.copyOfRange(reply, 28, reply.length);
    }

    private static int rcode(byte[] dns) {
        // The response code is the low four bits of the DNS header's fourth byte.
        return dns[3] & 15;
    }

    @Test
    public void answersHostsFileNamesAtThePhone() throws Exception {
        byte[] query = query(1, "server.test", 1);
        byte[] a = ask(Packets.PHONE, query);
        assertEquals(0, rcode(a));
        // The answer count is at offset 6, and the A record's address is the reply's last four
        // bytes.
        assertEquals(1, ByteUtils.readUShort(a, 6));
        assertArrayEquals(new byte[] {(byte) 198, 18, 0, 1}, Arrays.copyOfRange(a, a.length - 4, a.length));

        // The reverse name lists the address bytes backwards, and the PTR answer's data, the
        // wire-form name, must end the reply.
        byte[] ptr = ask(Packets.PHONE, query(2, "1.0.18.198.in-addr.arpa", 12));
        assertEquals(0, rcode(ptr));
        assertEquals(1, ByteUtils.readUShort(ptr, 6));
        byte[] target = name("server.test");
        assertArrayEquals(target, Arrays.copyOfRange(ptr, ptr.length - target.length, ptr.length));

        // A second question that names the first one's name by a compression pointer
        byte[] twice = Arrays.copyOf(query, query.length + 6);
        // Byte 5 is the low byte of the question count, now 2. The appended question is pointer
        // 0xC00C, naming offset 12 where the first name starts, followed by type 1 and class 1.
        twice[5] = 2;
        System.arraycopy(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1}, 0, twice, query.length, 6);
        byte[] both = ask(Packets.PHONE, twice);
        assertEquals(0, rcode(both));
        assertEquals(2, ByteUtils.readUShort(both, 6));
    }

    @Test
    public void unknownNameAndMalformedQueryGetErrorCodes() throws Exception {
        // Response code 3 means name error: the name is not known.
        assertEquals(3, rcode(ask(Packets.PHONE, query(3, "nothing.test", 1))));
        byte[] cut = Arrays.copyOf(query(4, "server.test", 1), 16);
        // The message is cut to 16 bytes and its first label length set to 40, so the name runs
        // past the end; response code 1 means format error.
        cut[12] = 40;
        assertEquals(1, rcode(ask(Packets.PHONE, cut)));
    }

    @Test
    public void queryToOtherServerIsRelayed() throws Exception {
        // The socket bound to port 53 receives the relayed query, and the test answers it itself.
        try (DatagramSocket responder = UdpRelayTest.bind(53)) {
            byte[] query = query(5, "relayed.test", 1);
            computer.send(Packets.padded(Packets.udp(Packets.COMPUTER, Packets.SERVER, 6000, 53, query)));
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            responder.receive(packet);
            byte[] answer = Arrays.copyOf(packet.getData(), packet.getLength());
            assertArrayEquals(query, answer);
            // Setting the response bit and response code 5 makes the answer differ from the query,
            // so an equal reply shows the phone passed on the socket's answer.
            answer[2] |= (byte) 0x80;
            answer[3] = 5;
            responder.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            byte[] reply = computer.takeRawIp(8000);
            assertNotNull(reply);
            Packets.assertValid(reply);
            assertArrayEquals(answer, Arrays.copyOfRange(reply, 28, reply.length));
        }
    }
}
