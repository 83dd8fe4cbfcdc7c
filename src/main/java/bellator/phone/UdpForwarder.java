/*
 * Forwards UDP datagrams sent by a tethered client, as handed over by the IP layer, through real
 * DatagramSockets, and wraps the replies back into IPv4/UDP packets for that client. handlePacket
 * sends port 53 to a DNS executor, and port 67 to the DHCP handler when one is given. Other flows
 * are looked up in a sorted array of sessions, and a miss may create a new connected socket with
 * its own reader thread. Sessions idle for more than 7777 ms are purged only when a new one is
 * about to be added. shutdown() stops every session thread and then the DNS executor.
 */
package bellator.phone;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.util.Arrays;

final class UdpForwarder {
  private static final int MAX_SESSIONS = 64;

  private final IP.PacketQueue ipLayer;
  private final Dhcp.PacketHandler dhcpHandler;
  private final PacketExecutor dnsProxy;

  /**
   * The first count slots are kept sorted in compareTo order (port key, then destination, then
   * source), which the binary search in handlePacket relies on.
   */
  private final UdpSession[] sessions = new UdpSession[MAX_SESSIONS];
  private int count;

  private volatile boolean closed;

  UdpForwarder(IP.PacketQueue ipLayer, Dhcp.PacketHandler dhcpHandler) {
    this.ipLayer = ipLayer;
    this.dhcpHandler = dhcpHandler;
    this.dnsProxy = new PacketExecutor(ipLayer);
  }

  /**
   * Compacts the array in place, keeping live sessions in order, and returns the insertion point
   * adjusted for removals: each expired session whose index is below the current point lowers it
   * by one. Example: with count 5, point 3, and sessions 1 and 4 expired, index 1 lowers the point
   * to 2, and index 4 is not below 2, so 2 is returned and the survivors sit at 0 to 2.
   */
  private int purgeExpired(int maxAfterPurge) {
    long now = SystemClock.uptimeMillis();
    long threshold = now - 7777L;
    int newCount = 0;
    int len = count;
    for (int i = 0; i < len; i++) {
      UdpSession ses = sessions[i];
      if (ses.isExpired(threshold)) {
        if (i < maxAfterPurge) {
          maxAfterPurge--;
        }
      } else {
        sessions[newCount++] = ses;
      }
    }
    count = newCount;
    for (int i = newCount; i < len; i++) {
      sessions[i] = null; // Not really needed, but let GC work.
    }
    return maxAfterPurge;
  }

  private static final class UdpSession implements Runnable {
    private final IP.PacketQueue ipLayer;
    private final int srcAddr;
    private final int dstAddr;
    private final int portKey;
    private final int srcPort;
    private final int dstPort;
    private final DatagramSocket socket;
    private final Thread thread;

    /**
     * Starts at 0, so a session whose first send fails counts as expired at the next purge.
     */
    private long lastActive;
    private volatile boolean closed;

    UdpSession(IP.PacketQueue ipLayer, int srcAddr, int dstAddr, int srcPort, int dstPort)
        throws SocketException {
      this.ipLayer = ipLayer;
      this.srcAddr = srcAddr;
      this.dstAddr = dstAddr;
      this.srcPort = srcPort;
      this.dstPort = dstPort;
      // Both ports are 16-bit, so the packed int is unique per port pair; it is the first sort
      // key.
      this.portKey = srcPort << 16 | dstPort;
      this.thread = new Thread(this, "udp-" + IP.toAddressString(dstAddr) + ":" + dstPort
          + ";" + srcPort);

      socket = new DatagramSocket();
      try {
        // Connecting limits receive() to datagrams from this destination. A failed connect closes
        // the socket before rethrowing, so none is left open.
        socket.connect(new InetSocketAddress(IP.toAddressString(dstAddr), dstPort));
      } catch (SocketException e) {
        socket.close();
        throw e;
      }
    }

    private synchronized void setLastActive(long now) {
      lastActive = now;
    }

    private synchronized void closeSocket() {
      if (!closed) {
        closed = true;
        socket.close();
      }
    }

    /**
     * Orders this session against the given key by comparing port key, then destination, then
     * source as signed ints; the sessions array is sorted by this order.
     */
    int compareTo(int srcAddr, int dstAddr, int portKey) {
      int cmp = Integer.compare(this.portKey, portKey);
      if (cmp == 0) {
        cmp = Integer.compare(this.dstAddr, dstAddr);
        if (cmp == 0) {
          cmp = Integer.compare(this.srcAddr, srcAddr);
        }
      }
      return cmp;
    }

    void start() {
      thread.start();
    }

    void forward(byte[] data, int packetOff, int packetLen) {
      try {
        socket.send(new DatagramPacket(data, packetOff, packetLen));
        setLastActive(SystemClock.uptimeMillis());
      } catch (IOException e) {
        // Send failures are ignored.
      }
    }

    /**
     * Called by purgeExpired. An idle session has its socket closed here, which ends its reader
     * thread.
     */
    synchronized boolean isExpired(long threshold) {
      if (closed) {
        return true;
      }
      if (lastActive < threshold) {
        closeSocket();
        return true;
      }
      return false;
    }

    void stop() {
      closeSocket();
      try {
        thread.join();
      } catch (InterruptedException e) {
        // Ignored.
      }
    }

    /**
     * Replies reuse one 28-byte header template, built once with addresses and ports swapped so
     * the remote peer appears as the sender. Each datagram is copied in after the headroom and
     * template, and sendFromTemplate fills in the lengths and checksum.
     */
    @Override public void run() {
      try {
        // IPv4 header (20 bytes) plus UDP header (8 bytes).
        byte[] dstUdpHeader = new byte[28];
        int dstPacketOff = ipLayer.headroom + dstUdpHeader.length;
        int partialChecksum = writeUdpHeader(dstUdpHeader, dstAddr, srcAddr, dstPort, srcPort);
        // Sizing the buffer as mtu minus 28 keeps the finished IP packet within the MTU.
        byte[] remoteData = new byte[ipLayer.mtu - dstUdpHeader.length];
        DatagramPacket packet = new DatagramPacket(remoteData, remoteData.length);
        while (!closed) {
          // Blocks until a datagram arrives or the socket is closed. A port unreachable report
          // from the remote peer ends no session: its later replies still come here.
          try {
            socket.receive(packet);
          } catch (PortUnreachableException e) {
            continue;
          }
          int len = packet.getLength();
          if (len > 0) {
            int totalLen = dstPacketOff + len;
            byte[] dstData = ipLayer.newBuffer(totalLen);
            System.arraycopy(dstUdpHeader, 0, dstData, ipLayer.headroom, dstUdpHeader.length);
            System.arraycopy(packet.getData(), packet.getOffset(), dstData, dstPacketOff, len);
            sendFromTemplate(ipLayer, srcAddr, dstData, len, partialChecksum);
            setLastActive(SystemClock.uptimeMillis());
          }
          // receive() shrinks the packet's length to the datagram just read; resetting the data
          // restores the full buffer length for the next call.
          packet.setData(remoteData);
        }
      } catch (IOException e) {
        // Can be safely ignored: we close the socket at stop().
      }
    }
  }

  /**
   * Only the first call does anything. Sessions are stopped from the end of the array, each stop
   * closing its socket and joining its thread, before the DNS executor shuts down.
   */
  void shutdown() {
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
    }
    while (count > 0) {
      sessions[--count].stop();
    }
    Arrays.fill(sessions, null); // Provided to be kind to GC.
    dnsProxy.shutdownAndWait();
  }

  void handlePacket(byte[] data, int headerOff, int headerLen, int srcAddr, int dstAddr) {
    // headerLen covers the UDP header and payload and must equal the UDP length field, so
    // truncated or padded datagrams are dropped.
    if (headerLen < 8
        || headerLen != ByteUtils.readUShort(data, headerOff + 4)) {
      return;
    }
    int srcPort = ByteUtils.readUShort(data, headerOff + 0);
    int dstPort = ByteUtils.readUShort(data, headerOff + 2);
    int off = headerOff + 8;
    int len = headerLen - 8;
    // DNS
    if (dstPort == 53) {
      dnsProxy.dispatch(data, off, len, srcAddr, dstAddr, srcPort, dstPort);
      return;
    }
    // DHCP server
    if (dstPort == 67 && dhcpHandler != null) {
      dhcpHandler.handlePacket(data, off, len, srcAddr, dstAddr, srcPort, dstPort);
      return;
    }
    int portKey = srcPort << 16 | dstPort;
    int low = 0;
    // Binary search over the first count sessions; on a miss, low ends where a new session keeps
    // the order. Example: with count 4 and the key between indices 1 and 2, size 4 checks index 2
    // (greater), then size 2 checks index 1 (less), so low becomes 2 and size becomes 0.
    for (int size = count; size > 0; ) {
      int med = size >> 1;
      int idx = low + med;
      UdpSession ses = sessions[idx];
      int cmp = ses.compareTo(srcAddr, dstAddr, portKey);
      if (cmp < 0) {
        low = idx + 1;
        size -= med + 1;
      } else if (cmp != 0) {
        size = med;
      } else {
        ses.forward(data, off, len);
        return;
      }
    }

    // There was no pre-existing UdpSession found so consider creating
    // a new one. We are still at the right position.
    int action = IP.classifyRoute(ipLayer, srcAddr, dstAddr);
    // Only a classifyRoute result of 2 gets a session; any other datagram is dropped.
    if (action != 2) {
      return;
    }
    // This function both removes expired sessions and automatically
    // adjusts the insertion point accordingly.
    int insertionPoint = purgeExpired(low);
    // If all 64 slots are still live after purging, the datagram is dropped.
    if (count == MAX_SESSIONS) {
      return;
    }
    try {
      // The reader thread starts before the session is inserted, and the first datagram is sent
      // right after so lastActive gets set.
      UdpSession ses = new UdpSession(ipLayer, srcAddr, dstAddr, srcPort, dstPort);
      ses.start();
      System.arraycopy(sessions, insertionPoint, sessions, insertionPoint + 1, count - insertionPoint);
      count++;
      sessions[insertionPoint] = ses;
      ses.forward(data, off, len);
    } catch (IOException e) {
      // The socket could not be created or connected.
    }
  }

  /**
   * Expects the 28-byte template at the headroom, followed by packetLen payload bytes. totalLen is
   * the UDP length, and it is added to the sum here because writeUdpHeader left it out.
   */
  static void sendFromTemplate(IP.PacketQueue ipLayer, int dstAddr,
      byte[] data, int packetLen, int partialChecksum) {
    int packetOff = ipLayer.headroom;
    int totalLen = packetLen + 8;
    int off = IP.writeHeaderFields(data, packetOff, totalLen);
    ByteUtils.writeUShort(data, off + 4, totalLen);
    partialChecksum += totalLen;
    int checksum = IP.calculateChecksum(data, off, totalLen, partialChecksum);
    // A sum of 0xffff would complement to zero, which UDP reserves for "no checksum", so 0xffff is
    // sent unchanged as its ones' complement equivalent.
    if (checksum != 0xffff) {
      checksum = ~checksum;
    }
    ByteUtils.writeUShort(data, off + 6, checksum);
    off += totalLen;
    // off now points just past the end of the packet.
    ipLayer.transmit(data, off, dstAddr);
  }

  /**
   * Writes the full IPv4 header with protocol 17 and the UDP header in one pass; the payload must
   * already sit after the headers. The pseudo-header sum adds the protocol, both halves of each
   * address and the UDP length.
   */
  static void sendUdp(IP.PacketQueue ipLayer, byte[] data, int packetLen,
      int src, int dst, int srcPort, int dstPort) {
    int totalLen = packetLen + 8;
    int off = IP.writeIpHeader(data, ipLayer.headroom, totalLen, (byte) 17, src, dst);
    ByteUtils.writeUShort(data, off + 0, srcPort);
    ByteUtils.writeUShort(data, off + 2, dstPort);
    ByteUtils.writeUShort(data, off + 4, totalLen);
    int partialChecksum = 17 + (src >>> 16) + (src & 0xffff)
        + (dst >>> 16) + (dst & 0xffff) + totalLen;
    int checksum = IP.calculateChecksum(data, off, totalLen, partialChecksum);
    if (checksum != 0xffff) {
      checksum = ~checksum;
    }
    ByteUtils.writeUShort(data, off + 6, checksum);
    off += totalLen;
    ipLayer.transmit(data, off, dst);
  }

  /**
   * Fills in the IP header and ports only. The length and checksum fields are left for
   * sendFromTemplate.
   * The returned sum leaves out the length.
   */
  static int writeUdpHeader(byte[] data, int src, int dst, int srcPort, int dstPort) {
    int off = IP.writeHeader(data, (byte) 17, src, dst);
    ByteUtils.writeUShort(data, off + 0, srcPort);
    ByteUtils.writeUShort(data, off + 2, dstPort);
    // Pseudo-header checksum part, without the length.
    return 17 + (src >>> 16) + (src & 0xffff)
        + (dst >>> 16) + (dst & 0xffff);
  }
}
