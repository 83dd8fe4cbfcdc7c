/*
 * Handles DNS traffic from an IP packet queue on worker threads. dispatch checks that a UDP
 * payload is a DNS query and asks IP.classifyRoute how to treat it. It then queues either a
 * DnsResponseTask, which answers from the system resolver, or a ProbeTask, which sends the query
 * over a real socket and waits for the reply. Both tasks copy the query in their constructors, on
 * the caller's thread, so the caller may reuse its buffer once dispatch returns. Replies go out
 * through UdpForwarder.sendUdp with addresses and ports swapped.
 */
package bellator.phone;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Answers or relays DNS queries on a pool of worker threads. Replies are
 * handed back to the packet queue passed to the constructor.
 */
final class PacketExecutor extends ThreadPoolExecutor {
    private final IP.PacketQueue owner;

    PacketExecutor(IP.PacketQueue owner) {
        // A SynchronousQueue holds no backlog: a task runs at once on an idle or new thread, up to
        // 32, and when all 32 are busy DiscardPolicy drops it without error. Threads above the
        // single core thread end after 30 idle seconds.
        super(1, 32, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(false),
              new ThreadPoolExecutor.DiscardPolicy());
        this.owner = owner;
    }

    /**
     * Attempt to shutdown the thread pool and wait for pending tasks to
     * complete. Waits at most 10 seconds before aborting.
     */
    void shutdownAndWait() {
        shutdown();
        // An interrupt ends the wait early and is otherwise ignored.
        try {
            awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {}
    }

    /**
     * Dispatches a UDP payload that looks like a DNS query. Queries of route
     * type 1 are answered here, queries of route type 2 are relayed to their
     * destination.
     */
    void dispatch(byte[] data, int offset, int length, int srcAddr, int dstAddr,
                         int srcPort, int dstPort) {
        // A DNS header is 12 bytes, and bit 0x8000 of the flags word at offset 2 is the QR bit,
        // clear in queries; replies and shorter payloads are ignored.
        if (length >= 12 && (ByteUtils.readUShort(data, offset + 2) & 0x8000) == 0)
            switch (IP.classifyRoute(owner, srcAddr, dstAddr)) {
            case 1:
                // The local answer is built in a buffer with room for only 512 bytes of DNS
                // message, so longer queries on this route are dropped.
                if (length <= 512) {
                    execute(new DnsResponseTask(data, offset, length, srcAddr, srcPort,
                                dstAddr, dstPort, owner));
                }
                break;
            case 2:
                execute(new ProbeTask(data, offset, length, srcAddr, dstAddr, srcPort,
                            dstPort, owner));
                break;
            default:
                break;
            }
    }

    /**
     * DNS response task. Answers the questions of the query with the help of
     * the system resolver.
     */
    private static final class DnsResponseTask implements Runnable {
        private final int queryLength;
        private final byte[] buffer;
        private final int srcAddr, srcPort;
        private final int destAddr, destPort;
        private final IP.PacketQueue owner;
        /**
         * Where the next answer record goes; it starts at the DNS header, which run keeps as
         * headerOffset.
         */
        private int writeOffset;
        /**
         * Number of complete records written, copied into ANCOUNT at the end of run.
         */
        private int answerCount;

        DnsResponseTask(byte[] data, int offset, int length, int srcAddr, int srcPort,
                        int destAddr, int destPort, IP.PacketQueue owner) {
            queryLength = length;
            // The query is copied behind the headroom plus 20 bytes for an IPv4 header and 8 for
            // UDP, so the reply can be built in place with room for the lower headers in front.
            writeOffset = owner.headroom + 20 + 8;
            buffer = owner.newBuffer(writeOffset + 512);
            System.arraycopy(data, offset, buffer, writeOffset, length);
            this.srcAddr = srcAddr;
            this.srcPort = srcPort;
            this.destAddr = destAddr;
            this.destPort = destPort;
            this.owner = owner;
        }

        /**
         * Writes a host name as a sequence of length-prefixed labels; empty
         * labels are skipped. Returns the offset after the name.
         */
        private int writeName(int nameIndex, String host) {
            // For example "ab." becomes 02 'a' 'b' 00 and returns nameIndex + 4; "ab" gives the
            // same bytes, and an empty string gives only the zero byte. index counts unread
            // characters, and buffer[nameIndex] is the length byte of the current label, filled in
            // once the label's end is found.
            int index = host.length(), hostIndex = 0;
            int writeIndex = nameIndex;

            while (true) {
                if (index > 0) {
                    char ch = host.charAt(hostIndex++);
                    if (ch != '.') {
                        buffer[++writeIndex] = (byte) ch;
                        --index;
                        continue;
                    }
                }

                buffer[nameIndex] = (byte) (writeIndex - nameIndex);
                if (index <= 0) {
                    // If the name ended with a dot, that dot already turned the last length byte
                    // into the terminating zero, so no extra byte is written.
                    if (nameIndex != writeIndex) {
                        buffer[++writeIndex] = 0;
                    }
                    return writeIndex + 1;
                }

                if (nameIndex != writeIndex) {
                    nameIndex = ++writeIndex;
                }
                --index;
            }
        }

        /**
         * Returns the offset after a resource record: name, type, class, TTL, the RDLENGTH word
         * read at name end + 8, then RDLENGTH bytes. For example, a name ending at 40 with
         * RDLENGTH 4 gives 54.
         */
        private int skipRecord(int index, StringBuilder builder, int headerOffset) {
            index = readName(index, builder, headerOffset);
            index += 6;
            return 2 + index + ByteUtils.readUShort(buffer, index + 2) + 2;
        }

        private void writeRecordHeader(int namePointer, int recordType, int lengthValue) {
            // The owner name is a compression pointer, 0xC0 plus the 14-bit offset of the question
            // name from the DNS header, so a first question at offset 12 becomes C0 0C. Class is 1
            // and the TTL is 60 seconds.
            buffer[writeOffset] = (byte) (0xC0 | (namePointer >>> 8));

            buffer[writeOffset + 1] = (byte) namePointer;
            ByteUtils.writeUShort(buffer, writeOffset + 2, recordType);
            ByteUtils.writeUShort(buffer, writeOffset + 2 + 2, 1);
            ByteUtils.writeInt(buffer, writeOffset + 2 + 2 + 2, 60);
            ByteUtils.writeUShort(buffer, writeOffset + 2 + 2 + 2 + 4, lengthValue);
        }

        private void writeNameRecord(int namePointer, int recordType, String value) {
            // The name is written first, 12 bytes past writeOffset, because its encoded length is
            // needed for the RDLENGTH in the header written afterwards.
            int recordStart = writeOffset + 2 + 2 + 2 + 4 + 2;
            int endOffset = writeName(recordStart, value);
            writeRecordHeader(namePointer, recordType, endOffset - recordStart);
            writeOffset = endOffset;
            ++answerCount;
        }

        private void writeBytesRecord(int namePointer, int recordType, byte[] value) {
            // writeOffset and answerCount change only after the whole record is in place, so a
            // write that runs past the buffer leaves earlier records intact and the partial one
            // uncounted.
            writeRecordHeader(namePointer, recordType, value.length);
            System.arraycopy(value, 0, buffer, writeOffset + 2 + 2 + 2 + 4 + 2, value.length);
            writeOffset += value.length + 2 + 2 + 2 + 4 + 2;
            ++answerCount;
        }

        private static void clearBytes(byte[] array, int start, int end) {
            // The do-while writes array[start] even when start >= end, so callers pass a nonempty
            // range.
            do {
                array[start] = 0;
            } while (++start < end);
        }

        /**
         * Parses the IPv4 address out of a reverse lookup name, reading the
         * labels from the last to the first.
         */
        private byte[] reverseLookupAddress(String query)
                throws UnknownHostException {
            // For example "4.3.2.1.in-addr.arpa." yields bytes 1, 2, 3, 4. Labels are walked
            // backwards from the dot before the suffix. An empty label, a non-digit, a value over
            // 255 or a fifth label throws UnknownHostException, which run reports as rcode 3.
            if (query.endsWith(".in-addr.arpa.")) {
                final byte[] result = new byte[4];
                int dotIndex = query.length() - ".in-addr.arpa.".length();
                int addrIndex = 0;

                labels:
                while (true) {
                    int end = dotIndex - 1;
                    dotIndex = query.lastIndexOf('.', end);
                    // A dot right before the previous one, or right before the suffix, marks an
                    // empty label.
                    if (dotIndex == end) {
                        break;
                    }
                    int index = dotIndex;
                    int value = 0;
                    do {
                        if (++index > end) {
                            if (addrIndex <= 3) {
                                result[addrIndex++] = (byte) value;
                                // A negative dotIndex means the label just stored was the first in
                                // the name, so parsing ends here.
                                if (dotIndex < 0) {
                                    return result;
                                }
                                continue labels;
                            }
                            break;
                        }
                        int digit = query.charAt(index) - 48;
                        if (digit < 0 || digit > 9) {
                            break;
                        }
                        value = value * 10 + digit;
                    } while (value <= 255);
                    break;
                }
            }
            throw new UnknownHostException("bad .in-addr.arpa.");
        }

        private int skipQuestion(int questionOffset, StringBuilder builder, int headerOffset) {
            return readName(questionOffset, builder, headerOffset) + 2 + 2;
        }

        private int answerQuestion(int questionOffset, StringBuilder builder, int headerOffset)
                throws UnknownHostException {
            // Offset of the question name from the DNS header, reused as the compression pointer
            // in every answer to this question.
            int namePointer = questionOffset - headerOffset;
            int queryTypeOffset = readName(questionOffset, builder, headerOffset);
            int queryClass = ByteUtils.readUShort(buffer, queryTypeOffset + 2);

            // Only class 1 (IN) and 255 (ANY) are answered; other questions get no answers but
            // still count as handled.
            if (queryClass != 1 && queryClass != 255) {
                return queryTypeOffset + 2 + 2;
            }

            int queryType = ByteUtils.readUShort(buffer, queryTypeOffset);
            // Types 1 (A) and 28 (AAAA) return every resolved address of the matching family, and
            // 5 (CNAME) the first canonical name that differs from its address text. Type 12 (PTR)
            // returns the name for the address in the reverse lookup name, and other types get no
            // answer. getAllByName throws UnknownHostException when the name does not resolve.
            switch (queryType) {
            case 1:
            case 28:
                // builder holds the name read by readName, ending in a dot, such as
                // "example.com.".
                for (InetAddress address : InetAddress.getAllByName(builder.toString()))
                    if (queryType == 1 && address instanceof Inet4Address
                            || queryType == 28 && address instanceof Inet6Address) {
                        writeBytesRecord(namePointer, queryType, address.getAddress());
                    }
                break;
            case 5:
                for (InetAddress address : InetAddress.getAllByName(builder.toString())) {
                    String host = address.getCanonicalHostName();
                    if (!host.equals(address.getHostAddress())) {
                        writeNameRecord(namePointer, 5, host);
                        break;
                    }
                }
                break;
            case 12:
                InetAddress address = InetAddress.getByAddress(null, reverseLookupAddress(builder.toString()));
                String host = address.getCanonicalHostName();
                // getCanonicalHostName returns the address text when no name is found, so equality
                // means the reverse lookup failed and the name is reported as nonexistent.
                if (host.equals(address.getHostAddress())) {
                    throw new UnknownHostException("unknown ptr");
                }
                writeNameRecord(namePointer, queryType, host);
                break;
            default:
                break;
            }

            return queryTypeOffset + 2 + 2;
        }

        /**
         * Appends each label to sink followed by a dot, so "example.com" reads as "example.com.".
         * Names over 255 characters, label bytes outside 0 to 127 and the 0x40 and 0x80 label
         * types throw IllegalArgumentException. For a name without pointers, the returned index is
         * just past its zero byte.
         */
        private int readName(int index, StringBuilder sink, int headerOffset) {
            sink.setLength(0);
            // Each pointer must lie at or past the 12-byte header and strictly before the previous
            // pointer, initially before queryLength. Pointer chains therefore always shrink and
            // cannot loop.
            int pointerLimit = queryLength;
            while (true) {
                byte lengthByte = buffer[index++];
                switch (lengthByte & 0xC0) {
                case 0: {
                    // The top two bits are zero here, so this is a label length from 0 to 63.
                    int labelLength = lengthByte & ~0xC0;
                    if (labelLength == 0) {
                        if (sink.length() > 255) {
                            throw new IllegalArgumentException("bad length");
                        }
                        return index;
                    }
                    do {
                        byte ch = buffer[index++];
                        if (ch < 0 || ch >= 128) {
                            throw new IllegalArgumentException("bad character");
                        }
                        sink.append((char) ch);
                    } while (--labelLength > 0);
                    sink.append('.');
                    break;
                }
                case 192: {
                    // The pointer is 14 bits spread over this byte and the next, counted from the
                    // start of the DNS header.
                    int pointer = ((lengthByte & 0x3F) << 8) + (buffer[index] & 0xFF);
                    if (pointer < 12 || pointer >= pointerLimit) {
                        throw new IllegalArgumentException("bad pointer");
                    }
                    pointerLimit = pointer;
                    index = headerOffset + pointer;
                    break;
                }
                default:
                    throw new IllegalArgumentException("bad label");
                }
            }
        }

        @Override
        public void run() {
            // The reply overwrites the query in place, starting at headerOffset. The counts are
            // read before clearBytes zeroes QDCOUNT, ANCOUNT, NSCOUNT and ARCOUNT, and writeOffset
            // is set just past the header, so a reply that fails early carries only the header.
            int headerOffset = writeOffset, rcode = 0, errorFlag = 0;
            int flags = ByteUtils.readUShort(buffer, headerOffset + 2);
            int questionCount = ByteUtils.readUShort(buffer, headerOffset + 2 + 2);
            int answerRecords = ByteUtils.readUShort(buffer, headerOffset + 2 + 2 + 2);
            int authorityRecords = ByteUtils.readUShort(buffer, headerOffset + 2 + 2 + 2 + 2);
            int additionalRecords = ByteUtils.readUShort(buffer, headerOffset + 2 + 2 + 2 + 2 + 2);

            clearBytes(buffer, headerOffset + 2 + 2, headerOffset + 2 + 2 + 2 + 2 + 2 + 2);
            writeOffset = headerOffset + 2 + 2 + 2 + 2 + 2 + 2;

            // Any bit set in 0xE800 gives rcode 4 (not implemented); a query without questions
            // gives rcode 1 (format error).
            if ((flags & 0xE800) != 0) {
                rcode = 4;
            } else if (questionCount == 0) {
                rcode = 1;
            } else {
                StringBuilder sb = new StringBuilder(64);

            Process:
                {
                    int offset = headerOffset + 2 + 2 + 2 + 2 + 2 + 2;
                    try {
                        int remaining = questionCount;
                        // This first pass only validates: it walks every question and record, and
                        // any RuntimeException, such as a bad label or a read past the buffer,
                        // becomes rcode 1.
                        while (--remaining >= 0) {
                            offset = skipQuestion(offset, sb, headerOffset);
                        }

                        ByteUtils.writeUShort(buffer, headerOffset + 2 + 2, questionCount);
                        // Answers are written right after the questions, over any answer,
                        // authority and additional sections the query carried; those sections are
                        // still parsed so a malformed query is rejected.
                        writeOffset = offset;

                        while (--answerRecords >= 0) {
                            offset = skipRecord(offset, sb, headerOffset);
                        }

                        while (--authorityRecords >= 0) {
                            offset = skipRecord(offset, sb, headerOffset);
                        }

                        while (--additionalRecords >= 0) {
                            offset = skipRecord(offset, sb, headerOffset);
                        }

                        // Parsing can run into the zeroed tail of the buffer without an exception,
                        // so the end offset is also checked against the copied query length.
                        if (offset - headerOffset > queryLength) {
                            rcode = 1;
                            break Process;
                        }
                    } catch (RuntimeException e) {
                        rcode = 1;
                        break Process;
                    }

                    // The second pass restarts at the first question, and answerQuestion reads
                    // each name into sb again.
                    offset = headerOffset + 2 + 2 + 2 + 2 + 2 + 2;

                    while (--questionCount >= 0) {
                        try {
                            offset = answerQuestion(offset, sb, headerOffset);
                        } catch (UnknownHostException e) {
                            rcode = 3;
                            break Process;
                        } catch (RuntimeException e) {
                            // 512 is the TC bit 0x0200. A RuntimeException, such as an answer that
                            // would run past the 512-byte buffer, ends answering, marks the reply
                            // truncated and keeps the records already written.
                            errorFlag = 512;
                            break;
                        }
                    }

                    ByteUtils.writeUShort(buffer, headerOffset + 2 + 2 + 2, answerCount);
                }
            }

            // QR (0x8000) and RA (0x80) are set, and the query bits inside 0xE900, including RD
            // (0x100), are kept. For example, a query with flags 0x0100 that is fully answered
            // gives 0x8180.
            ByteUtils.writeUShort(buffer, headerOffset + 2, errorFlag | (0x8000 | flags & 0xE900) | 0x80 | rcode);

            // The length covers only the DNS message from headerOffset. Addresses and ports are
            // swapped so the reply returns to the asker from the address it queried.
            UdpForwarder.sendUdp(owner, buffer, writeOffset - headerOffset, destAddr,
                srcAddr, destPort, srcPort);
        }
    }

    /**
     * Relays a DNS query to its destination and forwards the matching reply.
     */
    private static final class ProbeTask implements Runnable {
        /**
         * Each worker thread keeps one 1536-byte receive buffer. The next task on that thread can
         * reuse it because run copies the reply out before returning.
         */
        private static final ThreadLocal<byte[]> BUFFERS = new ThreadLocal<byte[]>();
        private final int srcAddr, destAddr;
        private final int srcPort, destPort;
        private final byte[] copy;
        private final IP.PacketQueue owner;

        ProbeTask(byte[] data, int offset, int length, int srcAddr, int destAddr, int srcPort,
                  int destPort, IP.PacketQueue owner) {
            copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            this.srcAddr = srcAddr;
            this.destAddr = destAddr;
            this.srcPort = srcPort;
            this.destPort = destPort;
            this.owner = owner;
        }

        private static byte[] getBuffer() {
            byte[] buffer = BUFFERS.get();
            if (buffer == null) {
                buffer = new byte[1536];
                BUFFERS.set(buffer);
            }
            return buffer;
        }

        @Override
        public void run() {
            // The query ID from the first two bytes is kept to match against the reply.
            int queryId = ByteUtils.readUShort(copy, 0);
            DatagramPacket datagramPacket;
            try {
                datagramPacket = new DatagramPacket(copy, 0, copy.length, InetAddress.getByName(IP.toAddressString(destAddr)), destPort);
            } catch (UnknownHostException e) {
                return;
            }

            DatagramSocket datagramSocket;
            try {
                // Each query gets its own socket on an ephemeral local port.
                datagramSocket = new DatagramSocket();
            } catch (IOException e) {
                return;
            }

            try {
                datagramSocket.send(datagramPacket);
                datagramPacket.setData(getBuffer());
                // The wait for a reply is capped at 5 seconds. A timeout, like any send or receive
                // error, drops the query without telling the client.
                datagramSocket.setSoTimeout(5000);
                datagramSocket.receive(datagramPacket);
            } catch (IOException e) {
                return;
            } finally {
                datagramSocket.close();
            }

            int length = datagramPacket.getLength();
            if (length >= 2 + 2 + 2 + 2 + 2 + 2) {
                int offset = datagramPacket.getOffset();
                byte[] data = datagramPacket.getData();
                // Only a reply with the same ID and the QR bit set is forwarded; anything else is
                // dropped.
                if (queryId == ByteUtils.readUShort(data, offset)) {
                    int flags = ByteUtils.readUShort(data, offset + 2);
                    if ((0x8000 & flags) != 0) {
                        // 28 bytes cover the IPv4 and UDP headers, so with an mtu of 1500 at most
                        // 1472 bytes of DNS reply fit, and a longer reply is cut to that length.
                        int available = owner.mtu - 28;
                        if (available < length) {
                            // Reply does not fit: truncate it and set the TC flag
                            ByteUtils.writeUShort(data, offset + 2, flags | 0x200);
                        } else {
                            available = length;
                        }

                        int bufferOffset = owner.headroom + 20 + 8;
                        // The reply is copied into a buffer from the owner, with room for the
                        // headroom and lower headers in front, which leaves the thread-local
                        // receive buffer free again.
                        byte[] forwardBuffer = owner.newBuffer(bufferOffset + available);
                        System.arraycopy(data, offset, forwardBuffer, bufferOffset, available);

                        UdpForwarder.sendUdp(owner, forwardBuffer, available, destAddr, srcAddr, destPort,
                            srcPort);
                    }
                }
            }
        }
    }
}
