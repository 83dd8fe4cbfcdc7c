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
        final int[] keys;

        protected ProtocolHandler(int headroom, int mtu, int alignment, int[] keys) {
            super(headroom, mtu, alignment);
            // A null keys array is replaced by a one-element default, so keys is never null.
            this.keys = keys == null ? new int[] { 0xC0A87501 } : keys;
        }

        abstract void handleFrame(byte[] data, int length, long destAddr, int etherType);
    }
}
