/*
 * Carries Ethernet frames over a pair of byte streams. Each frame on a stream is a 2-byte
 * little-endian length followed by the frame, padded to alignedSize. flush reads frames in a loop
 * and passes IPv4 frames to an IP handler and ARP frames to an ArpResponder. transmit and
 * handleFrame fill in the prefix and Ethernet header of outgoing buffers and queue them with
 * enqueue, and deliver writes them to the output stream.
 */
package bellator.phone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exchanges length-prefixed Ethernet frames over a pair of streams and hands
 * IPv4 and ARP frames to their handlers.
 */
final class StreamTunnel extends Protocols.ProtocolHandler {
    private final InputStream input;
    private final OutputStream output;

    StreamTunnel(int alignment, int[] dnsServers, InputStream is, OutputStream os) {
        // Headroom 16 fits the 2-byte prefix plus the 14-byte Ethernet header in front of each IP
        // packet; mtu 1500 is the largest IP packet.
        super(16, 1500, alignment, dnsServers);
        input = is;
        output = os;
    }

    private static void writeFrameFields(byte[] result, int length, long destAddress, long sourceAddress, int etherType) {
        // The prefix counts the frame without itself: a 20-byte IP packet gives a 36-byte buffer
        // and a prefix of 34.
        ByteUtils.writeUShortLE(result, 0, length - 2);
        ByteUtils.writeMac48(result, 2, destAddress);
        ByteUtils.writeMac48(result, 8, sourceAddress);
        ByteUtils.writeUShort(result, 14, etherType);
    }

    /**
     * Returns the EtherType of a frame addressed to this side or to broadcast,
     * or -1 for any other frame.
     */
    private int etherTypeFor(byte[] array, int offset, int length) {
        long destination = ByteUtils.readMac48(array, offset + 0);
        int etherType = ByteUtils.readUShort(array, offset + 12);
        // 0x02006D736262 is this side's hardware address, also used as the source of every frame
        // sent.
        return (destination == 0x02006D736262L || destination == 0xFFFFFFFFFFFFL) ? etherType : -1;
    }

    @Override
    void transmit(byte[] data, int length, int destAddr) {
        // IPv4 (EtherType 2048) goes to the hardware address the table holds for destAddr.
        writeFrameFields(data, length, cache.lookup(destAddr), 0x02006D736262L, 2048);
        enqueue(data, length);
    }

    @Override
    void handleFrame(byte[] data, int length, long destMac, int etherType) {
        writeFrameFields(data, length, destMac, 0x02006D736262L, etherType);
        enqueue(data, length);
    }

    @Override
    void flush() {
        Dhcp.PacketHandler dhcpHandler = new Dhcp.PacketHandler(this);
        IP ipv4Handler = new IP(this, dhcpHandler);
        try {
            ArpResponder arpResponder = new ArpResponder(this, cache);
            int bytesAvailable = 0;
            int frameSize = 0;
            int frameStart = 0;
            // The buffer holds two aligned maximum frames and is never compacted; frameStart drops
            // back to 0 only once every buffered byte has been consumed.
            byte[] readBuffer = new byte[alignedSize(headroom + mtu) * 2];
            int writableSize = readBuffer.length - alignedSize(headroom + mtu) + alignedSize(2);

            while (true) {
                int alignedFrameSize = 0;
                if (frameSize == 0) {
                    alignedFrameSize = writableSize;
                } else {
                    // While a frame is incomplete, the read target reaches at least the end of
                    // that frame so it can be completed.
                    alignedFrameSize = frameStart + alignedSize(frameSize + 2);
                    if (alignedFrameSize < writableSize) {
                        alignedFrameSize = writableSize;
                    }
                }

                int bytesToRead = alignedFrameSize - (frameStart + bytesAvailable);
                if (bytesToRead > 0) {
                    int bytesRead = input.read(readBuffer, frameStart + bytesAvailable, bytesToRead);
                    if (bytesRead <= 0) {
                        break;
                    }
                    bytesAvailable += bytesRead;
                }

                while (bytesAvailable >= 2) {
                    if (frameSize == 0) {
                        frameSize = ByteUtils.readUShortLE(readBuffer, frameStart);
                        // 1514 is 1500 plus the 14-byte Ethernet header; a larger length ends the
                        // loop and closes the IP handler.
                        if (frameSize > 1514) {
                            return;
                        }
                    }

                    alignedFrameSize = alignedSize(frameSize + 2);
                    if (bytesAvailable < alignedFrameSize) {
                        break;
                    }

                    switch (etherTypeFor(readBuffer, frameStart + 2, frameSize)) {
                    case 2048:
                        // The IP packet starts headroom (16) bytes past frameStart, after the
                        // prefix and Ethernet header, so it is handled in place as frameSize - 14
                        // bytes.
                        ipv4Handler.onPacket(readBuffer, headroom + frameStart, frameSize - 14);
                        break;
                    case 2054:
                        arpResponder.onPacket(readBuffer, headroom + frameStart, frameSize - 14);
                        break;
                    }

                    // The next frame starts after the aligned size, matching the padding the
                    // sending side adds.
                    if ((bytesAvailable = bytesAvailable - alignedFrameSize) == 0) {
                        frameStart = 0;
                    } else {
                        frameStart += alignedFrameSize;
                    }
                    frameSize = 0;
                }
            }
        } catch (IOException e) {
        } finally {
            // Reached on end of stream, on an I/O error or after an oversized frame.
            ipv4Handler.close();
        }
    }

    @Override
    protected void deliver(byte[] data, int length) {
        try {
            // Writing alignedSize(length) bytes keeps the peer in step, since it skips the same
            // padding when reading.
            output.write(data, 0, alignedSize(length));
        } catch (IOException e) {}
    }
}
