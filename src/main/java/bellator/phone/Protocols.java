package bellator.phone;

/**
 * Defines an abstract protocol handler type.
 */
final class Protocols {

    /**
     * Packet queue that can also send raw frames and keeps a table of known
     * hardware addresses.
     */
    static abstract class ProtocolHandler extends IP.PacketQueue {
        protected final ArpResponder.MacTable cache = new ArpResponder.MacTable();
        final int[] dnsServers;

        protected ProtocolHandler(int headroom, int mtu, int alignment, int[] dnsServers) {
            super(headroom, mtu, alignment);
            // Without DNS servers, the phone's own proxy at 192.168.117.1 is handed out, so
            // dnsServers is never null.
            this.dnsServers = dnsServers == null ? new int[] { 0xC0A87501 } : dnsServers;
        }

        abstract void handleFrame(byte[] data, int length, long destMac, int etherType);
    }
}
