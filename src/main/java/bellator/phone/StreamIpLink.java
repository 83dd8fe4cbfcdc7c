/*
 * Carries IPv4 packets over a byte stream, each packet padded to the queue's alignment with no
 * other framing. transmit queues outgoing packets and deliver writes each one padded to
 * alignedSize. flush reads input on the calling thread and splits it using the total-length field
 * of each IPv4 header. It passes each packet to an IP handler, which it closes when the stream
 * ends, fails or gives a bad length.
 */
package bellator.phone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamIpLink extends IP.PacketQueue {
    private final InputStream input;
    private final OutputStream output;

    StreamIpLink(int alignment, InputStream input, OutputStream output) {
        super(0, 1500, alignment);
        this.input = input;
        this.output = output;
    }

    @Override
    void transmit(byte[] frame, int end, int destAddr) {
        enqueue(frame, end);
    }

    @Override
    protected void deliver(byte[] frame, int end) {
        try {
            output.write(frame, 0, alignedSize(end));
        } catch (IOException e) { /* ignore */ }
    }

    @Override
    void flush() {
        IP ipv4Handler = new IP(this, null);

        try {
            byte[] wireBuf = new byte[alignedSize(mtu) * 2];
            int wireReadMax = wireBuf.length - alignedSize(mtu) + alignedSize(4);
            int headerLen = 0;
            int wireLen = 0;
            int wirePayloadOff = 0;

            while (true) {
                // read at least up to wireReadMax, or far enough to hold the pending packet
                int readEnd = (headerLen == 0 ? wireReadMax : Math.max(wireReadMax, wirePayloadOff + alignedSize(headerLen)));
                int wireReadOff = wirePayloadOff + wireLen;
                if (readEnd > wireReadOff) {
                    int count = input.read(wireBuf, wireReadOff, readEnd - wireReadOff);
                    if (count <= 0)
                        break;
                    wireLen += count;
                }

                while (wireLen >= 4) {
                    if (headerLen == 0) {
                        // Big-endian total length at bytes 2 and 3 of the IPv4 header; it is kept
                        // across outer iterations so a packet still arriving is not parsed again.
                        headerLen = ByteUtils.readUShort(wireBuf, wirePayloadOff + 2);
                        // A length under 4, over 1500 or over mtu ends flush, and the finally
                        // block closes the handler.
                        if (headerLen > 1500 || headerLen > mtu || headerLen < 4)
                            return;
                    }

                    int alignedHeaderLen = alignedSize(headerLen);
                    if (wireLen < alignedHeaderLen)
                        break;

                    ipv4Handler.onPacket(wireBuf, wirePayloadOff, headerLen);

                    wireLen -= alignedHeaderLen;
                    // The offset returns to 0 only once every buffered byte is used; otherwise the
                    // next packet starts after this one's padding.
                    wirePayloadOff = (wireLen == 0 ? 0 : wirePayloadOff + alignedHeaderLen);
                    headerLen = 0;
                }
            }
        } catch (IOException e) { /* ignore */ } finally {
            ipv4Handler.close();
        }
    }
}
