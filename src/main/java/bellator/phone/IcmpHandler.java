/*
 * Builds ICMP replies for an IP packet queue: onIcmp checks an incoming message and answers echo
 * requests through sendEchoReply, while sendTimeExceeded is called from elsewhere. Each reply goes
 * into a fresh buffer from the owner: owner.headroom bytes first, then a 20-byte IPv4 header from
 * IP.writeIpHeader, then the 8-byte ICMP header and payload. The buffer is then passed to
 * owner.transmit.
 */
package bellator.phone;

/**
 * Top-level ICMP packet handler. Answers ICMP Echo requests and builds ICMP
 * Time Exceeded messages.
 */
final class IcmpHandler {
    private final IP.PacketQueue owner;

    IcmpHandler(IP.PacketQueue owner) {
        this.owner = owner;
    }

    /**
     * Handles general ICMP packets. Echo requests of route type 1 with a valid
     * checksum are answered.
     */
    void onIcmp(byte[] data, int offset, int length, int srcAddr, int dstAddr) {
        int type;

        // Eight bytes is the ICMP header (type, code, checksum, identifier, sequence); shorter
        // messages are dropped.
        if (length >= 8) {
            if (IP.classifyRoute(owner, srcAddr, dstAddr) == 1) {
                type = data[offset + 0];
                // The sum includes the checksum field itself, so a correct message sums to 0xFFFF;
                // any other result drops the message silently.
                if (IP.calculateChecksum(data, offset, length, 0) != 0xFFFF) {
                    return;
                }

                switch (type) {
                case 8:
                    // Source and destination are swapped so the reply comes from the pinged
                    // address; the identifier and sequence come from bytes 4 and 6, and the
                    // payload after byte 8 is echoed.
                    sendEchoReply(data, offset + 8, length - 8, dstAddr, srcAddr,
                        ByteUtils.readUShort(data, offset + 4),
                        ByteUtils.readUShort(data, offset + 6));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Generates an ICMP Echo Reply packet and transmits it over the network.
     */
    void sendEchoReply(byte[] data, int offset, int count, int srcAddr, int destAddr,
                              int id, int sequence) {
        final int icmpOffset = owner.headroom + 20, icmpHeaderSize = 8;
        byte[] response;
        int icmpSize = icmpHeaderSize + count;

        response = owner.newBuffer(icmpOffset + icmpSize);
        IP.writeIpHeader(response, owner.headroom, icmpSize, (byte) 1, srcAddr, destAddr);
        response[icmpOffset + 0] = 0;
        response[icmpOffset + 1] = 0;

        // Type and code are both zero, so besides the payload only identifier and sequence feed
        // the checksum, passed in as the starting value.
        ByteUtils.writeUShort(response, icmpOffset + 2, ~IP.calculateChecksum(data,
                offset, count, id + sequence));

        ByteUtils.writeUShort(response, icmpOffset + 4, id);
        ByteUtils.writeUShort(response, icmpOffset + 6, sequence);
        System.arraycopy(data, offset, response, icmpOffset + 8, count);

        owner.transmit(response, icmpOffset + 8 + count, destAddr);
    }

    /**
     * Generates an ICMP Time Exceeded packet and transmits it over the network.
     */
    void sendTimeExceeded(byte[] data, int offset, int count, int srcAddr, int destAddr) {
        final int icmpOffset = owner.headroom + 20, icmpHeaderSize = 8;
        byte[] response;
        int icmpSize = icmpHeaderSize + count;

        response = owner.newBuffer(icmpOffset + icmpSize);
        IP.writeIpHeader(response, owner.headroom, icmpSize, (byte) 1, srcAddr, destAddr);
        response[icmpOffset + 0] = 11;
        response[icmpOffset + 1] = 0;
        // 2816 is 11 shifted left by 8, the type and code word written just above; the four zero
        // bytes that follow add nothing to the sum.
        ByteUtils.writeUShort(response, icmpOffset + 2, ~IP.calculateChecksum(data,
                offset, count, 2816));

        ByteUtils.writeInt(response, icmpOffset + 4, 0);
        System.arraycopy(data, offset, response, icmpOffset + 8, count);
        owner.transmit(response, icmpOffset + 8 + count, destAddr);
    }
}
