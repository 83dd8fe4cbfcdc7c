/*
 * Gives each test the computer's end of a connection to the phone's packet code. overTransport()
 * wires an instance to the native transport through pipes and sends the header that selects the
 * framing; LegacyTetherTest wraps a TCP socket instead. A reader thread appends all the phone
 * sends to one buffer under the instance lock, and take() waits on that lock until enough bytes
 * arrive. takeRawIp() and takeFrame() build on it by reading a length and then the padded rest.
 * The static builders make IPv4, ICMP, UDP, TCP and DHCP packets with correct checksums, and
 * assertValid() checks the phone's packets with the same sum.
 */
package bellator.phone;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;

/**
 * The computer's side in the tests: builds and checks raw IPv4 packets in Java, and reads what the
 * phone sends on a background thread so a read can time out.
 */
final class Packets {
    /**
     * IPv4 addresses as big-endian ints, written into packets with ByteUtils.writeInt.
     */
    static final int PHONE = 0xC0A87501;
    static final int COMPUTER = 0xC0A87502;
    static final int SERVER = 0xC6120001; // 198.18.0.1, on the test namespace's loopback
    /**
     * Headers that overTransport sends first to pick the transport: RAW_IP for the tests reading
     * with takeRawIp, TUNNEL for those reading with takeFrame.
     */
    static final byte[] RAW_IP = {0x51, (byte) 0xB3, 0, 0};
    static final byte[] TUNNEL = {0x51, (byte) 0xB7, 4, 0};
    static final long PHONE_MAC = 0x02006D736262L;
    static final long COMPUTER_MAC = 0x0A0000000002L;

    private final InputStream in;
    private final OutputStream out;
    /**
     * Bytes received from the phone and not yet taken. Guarded by this object's lock, which is
     * also the monitor that take() and ended() wait on.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Set once the input ends or fails; waits stop early after that.
     */
    private boolean ended;

    Packets(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // The loop ends when read() returns -1 at end of stream. Inside the lambda, this
                // is the Packets instance, so the lock here is the one take() waits on.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (this) {
                        received.write(buffer, 0, n);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // ends like end of stream
            }
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }, "computer");
        // Daemon, so a reader blocked on a stream nobody closes does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A connection as Servers serves one, over piped streams: the header picks the transport, whose
     * queue runs on one thread while flush() reads on another. Loads the native library first, as
     * Engine does.
     */
    static Packets overTransport(byte[] header) throws IOException {
        System.loadLibrary("bellator");
        // One pipe each way with 64 KiB buffers: phoneIn carries the computer's bytes to the
        // phone, and computerIn carries the phone's bytes back.
        PipedInputStream phoneIn = new PipedInputStream(65536);
        PipedInputStream computerIn = new PipedInputStream(65536);
        PipedOutputStream phoneOut = new PipedOutputStream(computerIn) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                flush(); // wakes the reader at once instead of within a second
            }
        };
        Packets computer = new Packets(computerIn, new PipedOutputStream(phoneIn));
        Thread phone = new Thread(() -> {
            try {
                // The transport is created on the phone thread and reads from phoneIn, while this
                // method goes on to send the header.
                IP.PacketQueue queue = TransportFactory.createTransport(null, phoneIn, phoneOut);
                new Thread(queue, "drain").start();
                // After flush() returns, the queue and then phoneOut are closed, so computerIn
                // reaches end of stream and the reader sets ended.
                queue.flush();
                queue.close();
                phoneOut.close();
            } catch (IOException | RuntimeException e) {
                // the connection ends
            }
        }, "phone");
        phone.setDaemon(true);
        phone.start();
        // The pipe buffers the header until the phone side reads it.
        computer.send(header);
        return computer;
    }

    /** Ends the connection as the computer does. */
    void close() throws IOException {
        // Closing out ends the phone's input. Closing in makes the reader's next read fail, which
        // the reader treats as end of stream.
        out.close();
        in.close();
    }

    void send(byte[]... parts) throws IOException {
        for (byte[] part : parts) {
            out.write(part);
        }
        out.flush();
    }

    /** The next n bytes, or null if they do not come within the time. */
    synchronized byte[] take(int n, long millis) throws InterruptedException {
        // A fixed deadline, so wakeups that bring too few bytes do not extend the total wait.
        long end = System.currentTimeMillis() + millis;
        while (received.size() < n) {
            long left = end - System.currentTimeMillis();
            // ended only matters while too few bytes are buffered, so bytes that arrived before
            // the end can still be taken.
            if (left <= 0 || ended) {
                return null;
            }
            wait(left);
        }
        // Hands out the first n bytes and keeps the rest for the next call: with 10 bytes buffered
        // and n = 4, bytes 4 to 9 stay buffered.
        byte[] all = received.toByteArray();
        received.reset();
        received.write(all, n, all.length - n);
        return java.util.Arrays.copyOf(all, n);
    }

    /** Whether the phone ended the stream within the time, with nothing left unread. */
    synchronized boolean ended(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!ended && System.currentTimeMillis() < end) {
            // At least 1 ms, because wait(0) would wait without a time limit.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return ended;
    }

    /** The next raw IPv4 packet, padded to 4 bytes as StreamIpLink sends it. */
    byte[] takeRawIp(long millis) throws InterruptedException {
        byte[] head = take(4, millis);
        if (head == null) {
            return null;
        }
        int length = ByteUtils.readUShort(head, 2);
        // The total length comes from the IPv4 header, and the packet is padded to a multiple of
        // 4. A 30-byte packet takes 4 bytes, then ((30+3)&~3)-4 = 28 more, of which the first 26
        // are kept. The second take gets the full time again.
        byte[] rest = take(((length + 3) & ~3) - 4, millis);
        ByteBuffer packet = ByteBuffer.allocate(length).put(head);
        return packet.put(rest, 0, length - 4).array();
    }

    /** The next tunnel frame (Ethernet header and payload), padded to 4 bytes with its prefix. */
    byte[] takeFrame(long millis) throws InterruptedException {
        byte[] prefix = take(2, millis);
        if (prefix == null) {
            return null;
        }
        int length = ByteUtils.readUShortLE(prefix, 0);
        // Each frame is a 2-byte little-endian length followed by the Ethernet frame, padded as a
        // whole to 4. For length 42, 2+42 = 44 needs no padding and 42 bytes are taken. For length
        // 43, (45+3)&~3 = 48, so 46 bytes are taken and 43 kept.
        byte[] rest = take(((length + 2 + 3) & ~3) - 2, millis);
        return java.util.Arrays.copyOf(rest, length);
    }

    static byte[] frame(long dstMac, long srcMac, int etherType, byte[] payload) {
        // The same layout as takeFrame reads: 2-byte length, 14-byte Ethernet header, payload,
        // rounded up to 4. A 28-byte ARP payload gives (44+3)&~3 = 44 bytes, with no padding.
        byte[] frame = new byte[(payload.length + 16 + 3) & ~3];
        ByteUtils.writeUShortLE(frame, 0, payload.length + 14);
        ByteUtils.writeMac48(frame, 2, dstMac);
        ByteUtils.writeMac48(frame, 8, srcMac);
        ByteUtils.writeUShort(frame, 14, etherType);
        System.arraycopy(payload, 0, frame, 16, payload.length);
        return frame;
    }

    static byte[] padded(byte[] packet) {
        // Appends zero bytes up to a multiple of 4, e.g. 37 bytes become 40; a length already a
        // multiple of 4 is kept.
        return java.util.Arrays.copyOf(packet, (packet.length + 3) & ~3);
    }

    /** The ones' complement sum of the bytes, folded to 16 bits. */
    static int sum(byte[] b, int off, int len, int init) {
        long sum = init;
        for (int i = 0; i < len; i += 2) {
            // Each byte pair forms a big-endian 16-bit word, and an odd last byte is paired with
            // zero. The long total cannot overflow for packet-sized input.
            sum += (b[off + i] & 0xFF) << 8 | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        }
        // Folds carries back into the low 16 bits until none remain, e.g. 0x1FFFE becomes 0xFFFE +
        // 1 = 0xFFFF.
        while (sum >> 16 != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }

    static java.net.InetAddress serverAddress() throws IOException {
        return java.net.InetAddress.getByAddress(new byte[] {(byte) 198, 18, 0, 1});
    }

    static int pseudo(int src, int dst, int protocol, int length) {
        // Pseudo-header sum for TCP and UDP checksums: the two 16-bit halves of each address, the
        // protocol and the segment length. sum() folds the result later. The unsigned shift keeps
        // addresses with the top bit set, such as PHONE, from sign-extending.
        return (src >>> 16) + (src & 0xFFFF) + (dst >>> 16) + (dst & 0xFFFF) + protocol + length;
    }

    static byte[] ip(int protocol, int src, int dst, int ttl, byte[] payload) {
        byte[] packet = new byte[20 + payload.length];
        // Version 4 with a 5-word, 20-byte header. Identification, flags and fragment offset stay
        // zero.
        packet[0] = 0x45;
        ByteUtils.writeUShort(packet, 2, packet.length);
        packet[8] = (byte) ttl;
        packet[9] = (byte) protocol;
        ByteUtils.writeInt(packet, 12, src);
        ByteUtils.writeInt(packet, 16, dst);
        // The header checksum is computed while its own field is still zero, as the new array
        // leaves it.
        ByteUtils.writeUShort(packet, 10, ~sum(packet, 0, 20, 0));
        System.arraycopy(payload, 0, packet, 20, payload.length);
        return packet;
    }

    static byte[] echo(int src, int dst, int id, int sequence, byte[] data) {
        byte[] icmp = new byte[8 + data.length];
        // Type 8 is echo request. The checksum covers the whole ICMP message with no pseudo-header
        // and is written last, while its field is still zero.
        icmp[0] = 8;
        ByteUtils.writeUShort(icmp, 4, id);
        ByteUtils.writeUShort(icmp, 6, sequence);
        System.arraycopy(data, 0, icmp, 8, data.length);
        ByteUtils.writeUShort(icmp, 2, ~sum(icmp, 0, icmp.length, 0));
        return ip(1, src, dst, 64, icmp);
    }

    static byte[] udp(int src, int dst, int srcPort, int dstPort, byte[] data) {
        byte[] udp = new byte[8 + data.length];
        ByteUtils.writeUShort(udp, 0, srcPort);
        ByteUtils.writeUShort(udp, 2, dstPort);
        ByteUtils.writeUShort(udp, 4, udp.length);
        System.arraycopy(data, 0, udp, 8, data.length);
        // The UDP checksum covers the pseudo-header, the UDP header and the data. It is written
        // last, while its field is still zero.
        ByteUtils.writeUShort(udp, 6, ~sum(udp, 0, udp.length, pseudo(src, dst, 17, udp.length)));
        return ip(17, src, dst, 64, udp);
    }

    static byte[] tcp(int src, int dst, int srcPort, int dstPort, int seq, int ack, int flags,
            byte[] options, byte[] data) {
        byte[] tcp = new byte[20 + options.length + data.length];
        ByteUtils.writeUShort(tcp, 0, srcPort);
        ByteUtils.writeUShort(tcp, 2, dstPort);
        ByteUtils.writeInt(tcp, 4, seq);
        ByteUtils.writeInt(tcp, 8, ack);
        // The data offset holds the header length in 32-bit words in the high nibble, (len/4)<<4 =
        // len<<2, so 20 bytes give 0x50. This holds only when the options length is a multiple of
        // 4.
        tcp[12] = (byte) ((20 + options.length) << 2);
        tcp[13] = (byte) flags;
        ByteUtils.writeUShort(tcp, 14, 65535);
        System.arraycopy(options, 0, tcp, 20, options.length);
        System.arraycopy(data, 0, tcp, 20 + options.length, data.length);
        ByteUtils.writeUShort(tcp, 16, ~sum(tcp, 0, tcp.length, pseudo(src, dst, 6, tcp.length)));
        return ip(6, src, dst, 64, tcp);
    }

    /** A DHCP request from the computer's MAC, 0.0.0.0:68 to 255.255.255.255:67; options are code, length, value. */
    static byte[] dhcp(int type, int xid, byte[]... options) {
        ByteArrayOutputStream bootp = new ByteArrayOutputStream();
        // Op 1 (request), hardware type 1, hardware address length 6, hops 0.
        bootp.writeBytes(new byte[] {1, 1, 6, 0});
        // The rest of the 236-byte fixed BOOTP part plus the 4-byte magic cookie. Offsets here are
        // 4 less than BOOTP offsets: xid at 4, the client hardware address at 28, the cookie at
        // 236.
        byte[] fields = new byte[236 - 4 + 4];
        ByteUtils.writeInt(fields, 0, xid);
        ByteUtils.writeMac48(fields, 24, COMPUTER_MAC);
        ByteUtils.writeInt(fields, 232, 0x63825363);
        bootp.writeBytes(fields);
        // The message-type option always comes first, then the caller's options, then end option
        // 255.
        bootp.writeBytes(new byte[] {53, 1, (byte) type});
        for (byte[] option : options) {
            bootp.writeBytes(option);
        }
        bootp.write(255);
        return udp(0, -1, 68, 67, bootp.toByteArray());
    }

    /** The options of a DHCP reply in an IPv4 packet, by code. */
    static java.util.Map<Integer, byte[]> dhcpOptions(byte[] packet) {
        java.util.Map<Integer, byte[]> options = new java.util.HashMap<>();
        // Options start after the 20-byte IP header, the 8-byte UDP header and 240 bytes of BOOTP
        // fields and cookie. Each option is code, length, value, and the loop stops at code 255.
        for (int pos = 28 + 240; packet[pos] != (byte) 255; pos += 2 + packet[pos + 1]) {
            options.put(packet[pos] & 0xFF, java.util.Arrays.copyOfRange(packet, pos + 2, pos + 2 + packet[pos + 1]));
        }
        return options;
    }

    /** Checks the IPv4 header checksum and, for TCP, UDP and ICMP, the payload's. */
    static void assertValid(byte[] packet) {
        // Header length comes from the low nibble in 4-byte words, and the length from the
        // total-length field, so padding after the packet is ignored.
        int headerLength = (packet[0] & 15) * 4;
        int length = ByteUtils.readUShort(packet, 2);
        // With a correct checksum, the header summed with its checksum included comes to 0xFFFF.
        assertEquals("IP checksum", 0xFFFF, sum(packet, 0, headerLength, 0));
        int protocol = packet[9];
        // The ICMP (protocol 1) checksum has no pseudo-header, so its sum starts at 0. TCP and UDP
        // start from the pseudo-header sum over the payload length.
        int init = protocol == 1 ? 0 : pseudo(ByteUtils.readInt(packet, 12), ByteUtils.readInt(packet, 16),
                protocol, length - headerLength);
        assertEquals("payload checksum", 0xFFFF, sum(packet, headerLength, length - headerLength, init));
    }
}
