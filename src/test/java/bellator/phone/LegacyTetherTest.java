/*
 * Tests the legacy USB tethering mode, which carries Ethernet frames as records over a TCP
 * connection to localhost port 33333. Setup turns on legacy mode and then USB, waits for the USB
 * box to show checked, and connects. Each test then sends records built by record() and reads the
 * phone's replies with takeRecord().
 */
package bellator.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegacyTetherTest {
    private PhoneHost host;
    private Socket socket;
    private Packets computer;

    @Before
    public void connect() throws Exception {
        host = PhoneHost.start(true);
        host.click("usb_legacy");
        host.click("usb");
        // The connection is only attempted after the USB checkbox shows checked.
        host.await(() -> host.checkBox("usb").isChecked());
        socket = new Socket("127.0.0.1", 33333);
        computer = new Packets(socket.getInputStream(), socket.getOutputStream());
    }

    @After
    public void stop() throws Exception {
        socket.close();
        host.stop();
    }

    /** A record as EthernetStreamLink frames it: check word, length, Ethernet header, body. */
    static byte[] record(long dstMac, int etherType, byte[] body) {
        // Four bytes come before the 14-byte Ethernet header: a big-endian check word, which is
        // the frame length XOR 0xE59C, then the frame length in little-endian order. A 28-byte ARP
        // body gives frame length 42 and a 46-byte record.
        byte[] record = new byte[18 + body.length];
        ByteUtils.writeUShort(record, 0, (14 + body.length) ^ 0xE59C);
        ByteUtils.writeUShortLE(record, 2, 14 + body.length);
        ByteUtils.writeMac48(record, 4, dstMac);
        ByteUtils.writeMac48(record, 10, Packets.COMPUTER_MAC);
        ByteUtils.writeUShort(record, 16, etherType);
        System.arraycopy(body, 0, record, 18, body.length);
        return record;
    }

    /** The next record's Ethernet header and body, its check word verified. */
    private byte[] takeRecord() throws Exception {
        byte[] head = computer.take(4, 5000);
        assertNotNull("no record", head);
        // The length is little-endian, and the check word must equal it XOR 0xE59C. The frame
        // follows with no padding, so exactly length bytes are taken.
        int length = ByteUtils.readUShortLE(head, 2);
        assertEquals(length ^ 0xE59C, ByteUtils.readUShort(head, 0));
        return computer.take(length, 5000);
    }

    @Test
    public void arpAndDhcpOverTcpFraming() throws Exception {
        computer.send(record(0xFFFFFFFFFFFFL, 0x806, DhcpArpTest.arpRequest(Packets.PHONE)));
        DhcpArpTest.assertArpReply(takeRecord());
        computer.send(record(0xFFFFFFFFFFFFL, 0x800, Packets.dhcp(1, 21)));
        byte[] offer = takeRecord();
        byte[] packet = Arrays.copyOfRange(offer, 14, offer.length);
        Packets.assertValid(packet);
        assertEquals(Packets.COMPUTER, ByteUtils.readInt(packet, 28 + 16));
        assertArrayEquals(new byte[] {2}, Packets.dhcpOptions(packet).get(53));
    }

    @Test
    public void shortRecordFollowedByFrame() throws Exception {
        // A zero-length record: length 0 and check word 0 XOR 0xE59C. It is sent in the same write
        // as a full record, and the ARP request after it must still be answered.
        byte[] empty = {(byte) 0xE5, (byte) 0x9C, 0, 0};
        computer.send(empty, record(0xFFFFFFFFFFFFL, 0x806, DhcpArpTest.arpRequest(Packets.PHONE)));
        DhcpArpTest.assertArpReply(takeRecord());
    }
}
