/*
 * Exercises the phone's DHCP server and ARP responder over the TUNNEL transport, with Packets
 * playing the computer. A discover and a request walk the offer-then-acknowledge exchange. A
 * request for a different address is refused, a later request from another client is ignored, and
 * a discover with rapid commit is acknowledged at once. The ARP test also checks that the reply to
 * a later echo goes to the MAC address the ARP request taught the phone.
 */
package bellator.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DhcpArpTest {
    /**
     * Requested-address option (code 50, length 4) whose four bytes are the same address as
     * Packets.COMPUTER.
     */
    static final byte[] REQUESTED = {50, 4, (byte) 192, (byte) 168, 117, 2};
    /**
     * Server-identifier option (code 54); its last four bytes are also the values expected below
     * for router, DNS server and server identifier in the acknowledgement.
     */
    static final byte[] SERVER_ID = {54, 4, (byte) 192, (byte) 168, 117, 1};
    private Packets computer;

    @Before
    public void connect() throws Exception {
        // Each test gets a fresh connection opened with the TUNNEL header, whose frames are built
        // by Packets.frame and read by takeFrame.
        computer = Packets.overTransport(Packets.TUNNEL);
    }

    static byte[] arpRequest(int targetIp) {
        // Builds a 28-byte Ethernet/IPv4 ARP request: hardware type 1, protocol 0x800, address
        // lengths 6 and 4, and operation 1. The sender MAC and IP sit at 8 and 14, the target MAC
        // at 18 stays zero, and the target IP is at 24.
        byte[] arp = new byte[28];
        ByteUtils.writeUShort(arp, 0, 1);
        ByteUtils.writeUShort(arp, 2, 0x800);
        arp[4] = 6;
        arp[5] = 4;
        ByteUtils.writeUShort(arp, 6, 1);
        ByteUtils.writeMac48(arp, 8, Packets.COMPUTER_MAC);
        ByteUtils.writeInt(arp, 14, Packets.COMPUTER);
        ByteUtils.writeInt(arp, 24, targetIp);
        return arp;
    }

    /** Checks an Ethernet frame (header and body) for the phone's ARP reply to the computer. */
    static void assertArpReply(byte[] frame) {
        assertNotNull("no ARP reply", frame);
        assertEquals(Packets.COMPUTER_MAC, ByteUtils.readMac48(frame, 0));
        assertEquals(0x806, ByteUtils.readUShort(frame, 12));
        // These offsets skip the 14-byte Ethernet header: operation 2 marks a reply, and the
        // sender MAC and IP at 8 and 14 must be the phone's.
        assertEquals(2, ByteUtils.readUShort(frame, 14 + 6));
        assertEquals(Packets.PHONE_MAC, ByteUtils.readMac48(frame, 14 + 8));
        assertEquals(Packets.PHONE, ByteUtils.readInt(frame, 14 + 14));
    }

    /** Sends a DHCP request and returns the reply's IPv4 packet, checked. */
    private byte[] exchange(byte[] request) throws Exception {
        // Broadcast to all-ones MAC, as a client without an address sends it.
        computer.send(Packets.frame(0xFFFFFFFFFFFFL, Packets.COMPUTER_MAC, 0x800, request));
        byte[] frame = computer.takeFrame(5000);
        assertNotNull("no reply", frame);
        assertEquals(0xFFFFFFFFFFFFL, ByteUtils.readMac48(frame, 0));
        assertEquals(Packets.PHONE_MAC, ByteUtils.readMac48(frame, 6));
        byte[] packet = Arrays.copyOfRange(frame, 14, frame.length);
        Packets.assertValid(packet);
        // UDP ports follow the 20-byte IPv4 header: source 67, destination 68. Byte 28, the first
        // BOOTP byte, must be op 2, a reply.
        assertEquals(67, ByteUtils.readUShort(packet, 20));
        assertEquals(68, ByteUtils.readUShort(packet, 22));
        assertEquals(2, packet[28]);
        return packet;
    }

    @Test
    public void discoverGetsOfferAndRequestGetsAck() throws Exception {
        byte[] offer = exchange(Packets.dhcp(1, 11));
        // BOOTP offsets come after the 28 bytes of IP and UDP headers: the transaction id at 4
        // must echo the request's, and the offered address at 16 must be the computer's.
        assertEquals(11, ByteUtils.readInt(offer, 28 + 4));
        assertEquals(Packets.COMPUTER, ByteUtils.readInt(offer, 28 + 16));
        assertArrayEquals(new byte[] {2}, Packets.dhcpOptions(offer).get(53));

        byte[] ack = exchange(Packets.dhcp(3, 12, REQUESTED, SERVER_ID));
        assertEquals(Packets.COMPUTER, ByteUtils.readInt(ack, 28 + 16));
        Map<Integer, byte[]> options = Packets.dhcpOptions(ack);
        // Type 5 is an acknowledgement, and the mask is 255.255.255.0. Router, DNS server and
        // server identifier all carry the server's address, and the all-ones lease time means no
        // expiry.
        assertArrayEquals(new byte[] {5}, options.get(53));
        assertArrayEquals(new byte[] {-1, -1, -1, 0}, options.get(1));
        assertArrayEquals(Arrays.copyOfRange(SERVER_ID, 2, 6), options.get(3));
        assertArrayEquals(Arrays.copyOfRange(SERVER_ID, 2, 6), options.get(6));
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, options.get(51));
        assertArrayEquals(Arrays.copyOfRange(SERVER_ID, 2, 6), options.get(54));

        // The address is leased to the computer now, so another client's request goes unanswered.
        computer.send(Packets.frame(0xFFFFFFFFFFFFL, Packets.COMPUTER_MAC, 0x800,
                Packets.dhcp(3, 15, REQUESTED, new byte[] {61, 2, 1, 9})));
        // A second of silence counts as unanswered; any reply would arrive here as a frame.
        assertNull(computer.takeFrame(1000));
    }

    @Test
    public void requestForAnotherAddressGetsNakAndRapidCommitGetsAck() throws Exception {
        // The requested address differs from REQUESTED's, so the server replies with type 6, a
        // negative acknowledgement, and leaves the offered address at 16 as zero.
        byte[] nak = exchange(Packets.dhcp(3, 13, new byte[] {50, 4, (byte) 192, (byte) 168, 117, 3}, SERVER_ID));
        assertArrayEquals(new byte[] {6}, Packets.dhcpOptions(nak).get(53));
        assertEquals(0, ByteUtils.readInt(nak, 28 + 16));

        // A discover (type 1) carrying rapid commit, option 80 with length 0, is acknowledged
        // directly without an offer, and the acknowledgement repeats option 80.
        byte[] ack = exchange(Packets.dhcp(1, 14, new byte[] {80, 0}));
        assertArrayEquals(new byte[] {5}, Packets.dhcpOptions(ack).get(53));
        assertTrue(Packets.dhcpOptions(ack).containsKey(80));
    }

    @Test
    public void arpIsAnsweredAndLaterRepliesGoToTheLearnedMac() throws Exception {
        computer.send(Packets.frame(0xFFFFFFFFFFFFL, Packets.COMPUTER_MAC, 0x806, arpRequest(Packets.PHONE)));
        assertArpReply(computer.takeFrame(5000));

        // The echo is sent unicast to the phone's MAC, so only the ARP exchange could have told
        // the phone the computer's MAC for the reply.
        computer.send(Packets.frame(Packets.PHONE_MAC, Packets.COMPUTER_MAC, 0x800,
                Packets.echo(Packets.COMPUTER, Packets.PHONE, 1, 1, new byte[8])));
        byte[] echo = computer.takeFrame(5000);
        assertNotNull(echo);
        assertEquals(Packets.COMPUTER_MAC, ByteUtils.readMac48(echo, 0));
        Packets.assertValid(Arrays.copyOfRange(echo, 14, echo.length));
    }
}
