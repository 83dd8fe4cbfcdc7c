/*
 * Sends hand-built IPv4 packets over the raw IP transport to check the phone's ICMP handling. An
 * echo request must be answered with matching id, sequence and data and correct checksums. A
 * packet with a corrupted header checksum gets no answer. A UDP packet arriving with TTL zero
 * draws a time-exceeded message that quotes it.
 */
package bellator.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcmpTest {
    private static final byte[] DATA = "ping data".getBytes();

    @Test
    public void echoToPhoneIsAnsweredWithValidChecksums() throws Exception {
        Packets computer = Packets.overTransport(Packets.RAW_IP);
        computer.send(Packets.padded(Packets.echo(Packets.COMPUTER, Packets.PHONE, 7, 1, DATA)));
        byte[] reply = computer.takeRawIp(5000);
        assertNotNull(reply);
        Packets.assertValid(reply);
        assertEquals(Packets.PHONE, ByteUtils.readInt(reply, 12));
        assertEquals(Packets.COMPUTER, ByteUtils.readInt(reply, 16));
        // Type 0 is echo reply. Id and sequence sit at 24 and 26, after the 20-byte IP header and
        // the ICMP type, code and checksum.
        assertEquals(0, reply[20]);
        assertEquals(7, ByteUtils.readUShort(reply, 24));
        assertEquals(1, ByteUtils.readUShort(reply, 26));
        assertArrayEquals(DATA, java.util.Arrays.copyOfRange(reply, 28, reply.length));
    }

    @Test
    public void badHeaderChecksumGetsNoAnswer() throws Exception {
        Packets computer = Packets.overTransport(Packets.RAW_IP);
        byte[] echo = Packets.echo(Packets.COMPUTER, Packets.PHONE, 7, 1, DATA);
        // Flips one bit in the header checksum's low byte, so the header no longer sums to 0xFFFF.
        echo[11] ^= 1;
        computer.send(Packets.padded(echo));
        // Half a second without a reply counts as the packet being dropped.
        assertNull(computer.takeRawIp(500));
    }

    @Test
    public void ttlZeroIsAnsweredWithTimeExceeded() throws Exception {
        Packets computer = Packets.overTransport(Packets.RAW_IP);
        byte[] packet = Packets.udp(Packets.COMPUTER, Packets.SERVER, 4000, 9, DATA);
        // TTL is set to zero, and the checksum field is zeroed before recomputing, since sum()
        // would otherwise include the old checksum.
        packet[8] = 0;
        ByteUtils.writeUShort(packet, 10, 0);
        ByteUtils.writeUShort(packet, 10, ~Packets.sum(packet, 0, 20, 0));
        computer.send(Packets.padded(packet));
        byte[] reply = computer.takeRawIp(5000);
        assertNotNull(reply);
        Packets.assertValid(reply);
        // Type 11 is time exceeded. The body after its 8-byte ICMP header must repeat the original
        // 20-byte IP header and first 8 payload bytes, reply bytes 28 to 56.
        assertEquals(11, reply[20]);
        assertArrayEquals(java.util.Arrays.copyOf(packet, 28), java.util.Arrays.copyOfRange(reply, 28, 56));
    }
}
