/*
 * Reads and writes unsigned 16-bit, signed 32-bit and 48-bit values at an offset in a byte array,
 * big-endian unless the name ends in LE.
 */
package bellator.phone;

final class ByteUtils {
    static int readUShort(byte[] buffer, int pos) {
        // Masking with 0xFF stops negative bytes from sign-extending; bytes 0x12, 0x34 give
        // 0x1234.
        return (buffer[pos] & 0xFF) << 8 | (buffer[pos + 1] & 0xFF);
    }

    static void writeUShort(byte[] buffer, int pos, int word16) {
        buffer[pos] = (byte) (word16 >> 8);
        buffer[pos + 1] = (byte) (word16);
    }


    /**
     * Only the low 48 bits are stored, most significant byte first; higher bits are dropped.
     */
    static void writeMac48(byte[] buffer, int pos, long word48) {
        buffer[pos + 0] = (byte) (word48 >> 40);
        buffer[pos + 1] = (byte) (word48 >> 32);
        buffer[pos + 2] = (byte) (word48 >> 24);
        buffer[pos + 3] = (byte) (word48 >> 16);
        buffer[pos + 4] = (byte) (word48 >> 8);
        buffer[pos + 5] = (byte) (word48);
    }

    static int readUShortLE(byte[] buffer, int pos) {
        return (buffer[pos] & 0xFF) | (buffer[pos + 1] & 0xFF) << 8;
    }

    static void writeUShortLE(byte[] buffer, int pos, int word16) {
        buffer[pos] = (byte) word16;
        buffer[pos + 1] = (byte) (word16 >> 8);
    }

    static int readInt(byte[] buffer, int pos) {
        // The first byte is left unmasked because shifting it by 24 puts its sign at bit 31, so
        // the result can be negative.
        return (buffer[pos] << 24) | (buffer[pos + 1] & 0xFF) << 16 | (buffer[pos + 2] & 0xFF) << 8 | (buffer[pos + 3] & 0xFF);
    }

    static void writeInt(byte[] buffer, int pos, int word32) {
        buffer[pos] = (byte) (word32 >> 24);
        buffer[pos + 1] = (byte) (word32 >> 16);
        buffer[pos + 2] = (byte) (word32 >> 8);
        buffer[pos + 3] = (byte) (word32);
    }

    static long readMac48(byte[] buffer, int pos) {
        // Joins two 24-bit halves, the upper one shifted up 24 bits, giving a value from 0 to 2^48
        // - 1.
        return (long) ((buffer[pos] & 0xFF) << 16 | (buffer[pos + 1] & 0xFF) << 8 | buffer[pos + 2] & 0xFF) << 24 | ((long) ((buffer[pos + 3] & 0xFF) << 16 | (buffer[pos + 4] & 0xFF) << 8 | buffer[pos + 5] & 0xFF)) & 0xFFFFFFFFL;
    }
}
