package bellator.phone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wire record: a 2-byte big-endian check word, a 2-byte little-endian length, the 14-byte Ethernet
 * header, then the body.
 */
final class EthernetStreamLink extends Protocols.ProtocolHandler {

    private final InputStream input;
    private final OutputStream output;

    EthernetStreamLink(int[] dnsServers, InputStream input, OutputStream output) {
        super(20, 1500, 0, dnsServers);
        this.input = input;
        this.output = output;
    }

    /**
     * Fills bytes 2 to 19, so the body starts at 20; end marks the end of the body. The length
     * counts from byte 6. For example, a 60-byte body gives end 80, length 74 and check 74 ^
     * 0xE59C.
     */
    private static void writeHeader(byte[] frame, int end, long dstMac, long srcMac, int etherType) {
        int payloadLen = end - 6;
        int lenXor = payloadLen ^ 0xE59C;
        ByteUtils.writeUShort(frame, 2, lenXor);
        ByteUtils.writeUShortLE(frame, 4, payloadLen);
        ByteUtils.writeMac48(frame, 6, dstMac);
        ByteUtils.writeMac48(frame, 12, srcMac);
        ByteUtils.writeUShort(frame, 18, etherType);
    }

    @Override
    void transmit(byte[] frame, int end, int destAddr) {
        writeHeader(frame, end, cache.lookup(destAddr), 2200859533922L, 0x0800);
        enqueue(frame, end);
    }

    @Override
    void handleFrame(byte[] frame, int end, long dstMac, int etherType) {
        writeHeader(frame, end, dstMac, 2200859533922L, etherType);
        enqueue(frame, end);
    }

    @Override
    protected void deliver(byte[] frame, int end) {
        try {
            // Bytes 0-1 are never sent, so the check word sits at wire offset 0; a 60-byte body
            // becomes a 78-byte record.
            output.write(frame, 2, end - 2);
        } catch (IOException e) { /* ignore */ }
    }

    @Override
    void flush() {
        IP ipv4Handler = new IP(this, new Dhcp.PacketHandler(this));

        try {
            ArpResponder arpHandler = new ArpResponder(this, cache);
            byte[] wireBuf = new byte[1500];
            int wireLen = 0;

            while (true) {
                int count = input.read(wireBuf, wireLen, 18 - wireLen);
                // Only a read that completes the 18-byte header falls through; partial reads
                // accumulate in wireBuf.
                if (count != 18 - wireLen) { /* not a complete header */
                    if (count <= 0)
                        break;
                    wireLen += count;
                    continue;
                }

                // verify length against the big-endian check word
                int bodyLen = ByteUtils.readUShortLE(wireBuf, 2);
                // A mismatch ends the session with no attempt to resync.
                if ((ByteUtils.readUShort(wireBuf, 0) ^ bodyLen) != 0xE59C)
                    break;

                bodyLen -= 14;
                if (bodyLen < 0) { /* short length: carry over the header's tail, the next record's start */
                    wireLen = -bodyLen;
                    System.arraycopy(wireBuf, bodyLen + 18, wireBuf, 0, wireLen);
                    continue;
                }

                if (bodyLen > 1500)
                    break;

                // get the destination mac and ethertype
                long dmac = ByteUtils.readMac48(wireBuf, 4);
                int etherType = ByteUtils.readUShort(wireBuf, 16);

                // read the rest of the frame in
                wireLen = 0;
                while (true) {
                    count = input.read(wireBuf, wireLen, bodyLen - wireLen);
                    // A zero-length body matches at once, since a read of 0 bytes returns 0.
                    if (count == bodyLen - wireLen)
                        break;
                    if (count <= 0) {
                        wireLen = 1500 + 1;
                        break;
                    }
                    wireLen += count;
                }

                // stream ended inside the frame
                if (wireLen > 1500)
                    break;

                // The next header read starts again at offset 0.
                wireLen = 0;

                // ignore unicast frames not to us
                if (dmac != 2200859533922L && dmac != 0xFFFFFFFFFFFFL)
                    continue;

                // process the frame
                if (etherType == 0x0800) /* ipv4 frame */
                    ipv4Handler.onPacket(wireBuf, 0, bodyLen);
                else if (etherType == 0x0806) /* arp frame */
                    arpHandler.onPacket(wireBuf, 0, bodyLen);
            }
        } catch (IOException e) { /* ignore */ } finally {
            ipv4Handler.close();
        }
    }
}
