/*
 * Runs a single-lease DHCP server for one virtual link. PacketHandler.handlePacket checks the
 * fixed BOOTP request header. OptionTable.parseOptions then decodes the options, including any
 * overloaded into the sname and file fields, into slots indexed by option code. A second
 * OptionTable is filled for the reply, a fixed header is written into a buffer from the link, and
 * writeOptions serializes the reply options after it. The handler holds at most one Lease:
 * DISCOVER or REQUEST creates it, and RELEASE or a request naming another server clears it;
 * offers, ACKs and NAKs go out through UdpForwarder.sendUdp from port 67.
 */
package bellator.phone;

import java.util.Arrays;

final class Dhcp {
  /**
   * Holds one decoded option set, and the Java type in each slot follows the kind in optionTypes:
   * Boolean for kinds 0 and 1, Byte, Integer, String or byte[] for scalars, and int[] or byte[]
   * for lists.
   */
  private static final class OptionTable {
    /**
     * Indexed by option code; a negative entry means the code is skipped when parsing and rejected
     * when writing, and parsing also skips codes at or past the table's length.
     */
    private static final byte[] optionTypes;

    static {
      // Per option code: low nibble is the value kind, 0x10 marks a list, 0x20 allows an empty list
      optionTypes = new byte[] {
        -1, 4, 4, 20, 20, 20, 20, 20, 20, 20, 20, 20, 6, 3, 6, 6, 4, 6, 6, 1, 1, 21, 3,
        2, 4, 19, 3, 1, 4, 1, 1, 1, 4, 21, 1, 4, 1, 2, 4, 1, 6, 20, 20, 7, 20, 20, 2, 6, 20, 20, 4, 4, 2, 2, 4,
        18, 6, 3, 4, 4, 7, 7, -1, -1, 6, 20, 6, 6, 52, 20, 20, 20, 20, 20, 20, 20, 20, -1, -1, -1, 0, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, 1, -1, 4, -1, -1, 8
      };
    }

    /**
     * Slot index is the option code from 0 to 255, and null means the option is absent.
     */
    private final Object[] values = new Object[256];

    byte getByteOrDefault(final int key, final byte defaultValue) {
      final Object value = values[key];
      return value != null ? (Byte) value : defaultValue;
    }

    int getIntOrDefault(final int key, final int defaultValue) {
      final Object value = values[key];
      return value != null ? (Integer) value : defaultValue;
    }

    boolean has(final int key) {
      return values[key] != null;
    }

    boolean getBooleanOrDefault(final int key, final boolean defaultValue) {
      final Object value = values[key];
      return value != null ? (Boolean) value : defaultValue;
    }

    byte getByte(final int key) {
      // Unboxing an empty slot throws NullPointerException, so callers check has() first, as
      // handlePacket does for options 53 and 54.
      return (Byte) values[key];
    }

    byte[] getBytes(final int key) {
      // Returns null when the option is absent; handlePacket relies on this for the client
      // identifier and passes it to Arrays.equals, which accepts null.
      return (byte[]) values[key];
    }

    int getInt(final int key) {
      return (Integer) values[key];
    }

    void setByte(final int key, final byte value) {
      values[key] = value;
    }

    void setBytes(final int key, final byte[] value) {
      values[key] = value;
    }

    void setInt(final int key, final int value) {
      values[key] = value;
    }

    void setInts(final int key, final int[] values) {
      this.values[key] = values;
    }

    void setBoolean(final int key, final boolean value) {
      // False empties the slot, so writeOptions skips the option entirely.
      values[key] = value ? new Object() : null;
    }

    /**
     * Walks code, length and value triples from opos up to the exclusive end cnt. A truncated
     * option or a value that breaks its kind's rules throws IllegalArgumentException, which
     * handlePacket catches to drop the packet. Because overloaded fields are parsed into the same
     * table, repeats across calls follow the same rules: most scalars throw, lists merge and
     * strings keep the first value.
     */
    private void parseOptions(final byte[] arr, final int opos, final int cnt) {
      int pos = opos;
      while (pos < cnt) {
        final int opt = arr[pos++] & 0xff;
        // Code 0 is padding with no length byte and 255 ends the options, per the DHCP option
        // format.
        if (opt <= 0 || opt >= 255) {
          if (opt == 255) {
            return;
          }
          continue;
        }

        if (pos >= cnt) {
          throw new IllegalArgumentException();
        }
        final int len = arr[pos++] & 0xff;
        final int newPos = pos + len;
        if (newPos > cnt) {
          throw new IllegalArgumentException();
        }
        if (opt >= optionTypes.length) {
          pos = newPos;
          continue;
        }
        final byte type = optionTypes[opt];
        if (type < 0) {
          pos = newPos;
          continue;
        }
        // Bit 0x10 marks a list and bit 0x20 lets an empty list be skipped silently. For example,
        // type 0x14 gives a list of kind 4 that throws on length 0.
        final boolean scalar = (type & 0x01 << 4) == 0;
        if (!scalar && len == 0) {
          if ((type & 0x01 << 5) != 0) {
            pos = newPos;
          } else {
            throw new IllegalArgumentException();
          }
          continue;
        }
        switch (type & 15) {
          case 0: // no other data
            if (!scalar || len != 0 || values[opt] != null) {
              throw new IllegalArgumentException();
            }
            values[opt] = Boolean.TRUE;
            break;
          case 1: // boolean (any non-zero = true)
            if (!scalar || len != 1 || values[opt] != null) {
              throw new IllegalArgumentException();
            }
            // Any non-zero byte reads as true, so a value byte of 2 also gives Boolean.TRUE.
            values[opt] = arr[pos] == 0 ? Boolean.FALSE : Boolean.TRUE;
            break;
          case 2: // byte
            if (scalar) {
              if (len != 1) {
                throw new IllegalArgumentException();
              }
              // A repeated scalar byte replaces the earlier value, unlike the other scalar kinds,
              // which throw on a repeat.
              values[opt] = Byte.valueOf(arr[pos]);
            } else {
              appendBytesValue(arr, pos, newPos, opt);
            }
            break;
          case 3: // short
            if (scalar) {
              if (len != 2 || values[opt] != null) {
                throw new IllegalArgumentException();
              }
              values[opt] = Integer.valueOf(ByteUtils.readUShort(arr, pos));
            } else {
              // A list of 2-byte values needs an even length; a length of 6 gives 3 values.
              if ((len & 0x01) != 0) {
                throw new IllegalArgumentException();
              }
              appendInts(arr, pos, newPos, opt, len >> 1, 2);
            }
            break;
          case 4: // int
            if (scalar) {
              if (len != 4 || values[opt] != null) {
                throw new IllegalArgumentException();
              }
              values[opt] = Integer.valueOf(ByteUtils.readInt(arr, pos));
            } else {
              if ((len & 0x03) != 0) {
                throw new IllegalArgumentException();
              }
              appendInts(arr, pos, newPos, opt, len >> 2, 4);
            }
            break;
          case 5: // int + int
            // Each pair takes 8 bytes, so a length of 16 gives 2 pairs, stored flat as first,
            // second, first, second.
            if (scalar || (len & 0x07) != 0) {
              throw new IllegalArgumentException();
            }
            appendIntPairs(arr, pos, newPos, opt, len >> 3);
            break;
          case 6: // string
            // A string seen earlier, for instance in the main area before the overloaded fields,
            // is kept and later copies are skipped.
            if (values[opt] != null) {
              // Don't overwrite previous value.
              pos = newPos;
            } else if (len != 0) {
              // Maps each byte to one char. A zero byte is allowed only as the last byte and is
              // dropped, so the bytes 'a', 'b', 0 give "ab", while a zero in the middle throws.
              final StringBuilder bld = new StringBuilder(newPos - pos);
              while (pos < newPos) {
                final int b = arr[pos++] & 0xff;
                if (b != 0) {
                  bld.append((char) b);
                } else if (pos != newPos) {
                  throw new IllegalArgumentException();
                }
              }
              values[opt] = bld.toString();
            } else {
              throw new IllegalArgumentException();
            }
            break;
          case 7: // bytes
            if (len == 0 || values[opt] != null) {
              throw new IllegalArgumentException();
            }
            // The value is copied so the table does not share the packet buffer.
            final byte[] barr = new byte[len];
            System.arraycopy(arr, pos, barr, 0, len);
            values[opt] = barr;
            break;
        }
        // Every kind that does not throw ends here and resumes at the next option, however far pos
        // moved inside the case.
        pos = newPos;
      }
    }

    /**
     * Merges new bytes into any earlier list and drops duplicates, keeping first-seen order. The
     * array is sized for the worst case, then trimmed. For example, existing {1,3} plus new
     * {3,6,6} gives {1,3,6}.
     */
    private void appendBytesValue(final byte[] arr, int pos, final int newPos, final int opt) {
      final byte[] cur = (byte[]) values[opt];
      byte[] newArr;
      int cnt;
      if (cur == null) {
        newArr = new byte[newPos - pos];
        cnt = 0;
      } else {
        cnt = cur.length;
        newArr = new byte[cnt + newPos - pos];
        System.arraycopy(cur, 0, newArr, 0, cnt);
      }
    outer:
      while (pos < newPos) {
        final byte ch = arr[pos++];
        for (int i = cnt; --i >= 0; ) {
          if (newArr[i] == ch) {
            continue outer;
          }
        }
        newArr[cnt++] = ch;
      }
      values[opt] = Arrays.copyOf(newArr, cnt);
    }

    /**
     * Appends 8-byte pairs to any earlier flat array. A pair that exactly matches one already
     * stored, from this option or an earlier one, throws instead of being dropped.
     */
    private void appendIntPairs(final byte[] arr, int pos, final int newPos, final int opt, final int cnt) {
      final int[] cur = (int[]) values[opt];
      int[] newArr;
      int len;
      if (cur == null) {
        len = 0;
        newArr = new int[cnt * 2];
      } else {
        len = cur.length;
        newArr = new int[len + cnt * 2];
        System.arraycopy(cur, 0, newArr, 0, len);
      }
      while (pos < newPos) {
        final int o1 = ByteUtils.readInt(arr, pos);
        pos += 4;
        final int o2 = ByteUtils.readInt(arr, pos);
        pos += 4;
        for (int i = len - 2; i >= 0; i -= 2) {
          if (newArr[i] == o1 && newArr[i + 1] == o2) {
            throw new IllegalArgumentException();
          }
        }
        newArr[len++] = o1;
        newArr[len++] = o2;
      }
      values[opt] = newArr;
    }

    /**
     * Reads values of sz bytes (2 or 4) and appends them to any earlier list. A value already
     * present throws, unlike byte lists, which drop duplicates.
     */
    private void appendInts(final byte[] arr, int pos, final int newPos, final int opt, final int cnt, final int sz) {
      final int[] cur = (int[]) values[opt];
      int[] newArr;
      int len;
      if (cur == null) {
        len = 0;
        newArr = new int[cnt];
      } else {
        len = cur.length;
        newArr = new int[len + cnt];
        System.arraycopy(cur, 0, newArr, 0, len);
      }
      for (; pos < newPos; pos += sz) {
        final int ival = sz == 4 ? ByteUtils.readInt(arr, pos) : ByteUtils.readUShort(arr, pos);
        for (int i = len; --i >= 0; ) {
          if (newArr[i] == ival) {
            throw new IllegalArgumentException();
          }
        }
        newArr[len++] = ival;
      }
      values[opt] = newArr;
    }

    /**
     * Emits present options in ascending code order from 1 to 254, then the end marker. Each write
     * first checks that its two header bytes plus the value fit before cnt, the exclusive limit.
     * Returns the position just after the 255 byte.
     */
    int writeOptions(final byte[] arr, int pos, final int cnt) {
      for (int i = 1; i < 255; i++) {
        final Object value = values[i];
        if (value == null) {
          continue;
        }
        final byte type = optionTypes[i];
        if (type < 0) {
          throw new IllegalArgumentException();
        }
        final boolean scalar = (type & 0x01 << 4) == 0;
        switch (type & 15) {
          case 0: // no other data
            if (pos + 2 > cnt) {
              throw new IllegalArgumentException();
            }
            arr[pos++] = (byte) i;
            arr[pos++] = 0;
            break;
          case 1: // boolean
            if (pos + 2 + 1 > cnt) {
              throw new IllegalArgumentException();
            }
            arr[pos++] = (byte) i;
            arr[pos++] = 1;
            arr[pos++] = (byte) ((Boolean) value ? 0x01 : 0x00);
            break;
          case 2: // byte
            if (!scalar) {
              throw new IllegalArgumentException();
            }
            if (pos + 2 + 1 > cnt) {
              throw new IllegalArgumentException();
            }
            arr[pos++] = (byte) i;
            arr[pos++] = 1;
            arr[pos++] = (Byte) value;
            break;
          case 3: // short
            if (scalar) {
              if (pos + 2 + 2 > cnt) {
                throw new IllegalArgumentException();
              }
              arr[pos++] = (byte) i;
              arr[pos++] = 2;
              ByteUtils.writeUShort(arr, pos, (Integer) value);
              pos += 2;
            } else {
              pos = writeIntsOption(arr, pos, cnt, i, (int[]) value, 2);
            }
            break;
          case 4: // int
            if (scalar) {
              if (pos + 2 + 4 > cnt) {
                throw new IllegalArgumentException();
              }
              arr[pos++] = (byte) i;
              arr[pos++] = 4;
              ByteUtils.writeInt(arr, pos, (Integer) value);
              pos += 4;
            } else {
              pos = writeIntsOption(arr, pos, cnt, i, (int[]) value, 4);
            }
            break;
          case 5: // int + int
            break;
          case 6: // string
            break;
          case 7: // bytes
            pos = writeBytesOption(arr, pos, cnt, i, (byte[]) value);
            break;
          default:
        }
      }
      // One more byte must be free for the end marker.
      if (pos >= cnt) {
        throw new IllegalArgumentException();
      }
      arr[pos++] = (byte) 0xff;
      return pos;
    }

    /**
     * The length byte holds count times size, so one option carries at most 255 bytes; 64 ints
     * would need 256 and throw. Returns the position after the value.
     */
    private int writeIntsOption(final byte[] arr, int pos, final int cnt, final int idx, final int[] value, final int sz) {
      final int capacity = value.length * sz;
      if (capacity > 255 || pos + 2 + capacity > cnt) {
        throw new IllegalArgumentException();
      }
      arr[pos++] = (byte) idx;
      arr[pos++] = (byte) capacity;
      final int vlen = pos + capacity;
      for (int i = 0; pos < vlen; pos += sz, i++) {
        if (sz == 4) {
          ByteUtils.writeInt(arr, pos, value[i]);
        } else {
          ByteUtils.writeUShort(arr, pos, value[i]);
        }
      }
      return vlen;
    }

    /**
     * Same framing as writeIntsOption for a raw byte value: the value must be 255 bytes or fewer
     * and must fit before cnt.
     */
    private int writeBytesOption(final byte[] arr, int pos, final int cnt, final int idx, final byte[] value) {
      final int len = value.length;
      if (len > 255 || pos + 2 + len > cnt) {
        throw new IllegalArgumentException();
      }
      arr[pos++] = (byte) idx;
      arr[pos++] = (byte) len;
      System.arraycopy(value, 0, arr, pos, len);
      return pos + len;
    }
  }

  /**
   * Ties the client's hardware address and optional client identifier to the address handed out.
   */
  private static final class Lease {
    final long hwAddr;
    final byte[] clientId;
    final int address;

    Lease(final long hwAddr, final byte[] clientId, final int address) {
      this.hwAddr = hwAddr;
      this.clientId = clientId;
      this.address = address;
    }

  }

  static final class PacketHandler {
    private static final byte[] vendorClass = {0x4d, 0x53, 0x46, 0x54, 0x20, 0x35, 0x2e, 0x30};
    /**
     * Gives the DNS servers, MTU, headroom and reply buffers, and is passed to sendUdp to carry
     * the reply.
     */
    private final Protocols.ProtocolHandler link;
    /**
     * The single lease; null means none is held.
     */
    private Lease lease;

    PacketHandler(final Protocols.ProtocolHandler link) {
      this.link = link;
    }

    /**
     * Client identifiers must be equal, both null or the same bytes. When an identifier is present
     * it alone decides the match; otherwise the hardware address must match. A lease made without
     * an identifier therefore does not match a later request that carries one, even from the same
     * hardware address.
     */
    private Lease findLease(final long hwAddr, final byte[] clientId) {
      return lease != null && Arrays.equals(clientId, lease.clientId) && (clientId != null || hwAddr == lease.hwAddr) ?
        lease : null;
    }

    private void addLease(final Lease found) {
      lease = found;
    }

    private void addServerOptions(final OptionTable opt, final byte[] prl) {
      // Subnet mask 255.255.255.0
      opt.setInt(1, 0xFFFFFF00);
      // Router 192.168.117.1
      opt.setInts(3, new int[] { 0xC0A87501 });
      // DNS servers come from the link as a list option. The lease time set next is -1, all bits
      // set, which DHCP reads as an infinite lease.
      opt.setInts(6, link.dnsServers);
      // Lease time
      opt.setInt(51, -1);
    }

    /**
     * Clears the one lease held, whichever lease is passed.
     */
    private void expireLease(final Lease found) {
      lease = null;
    }

    /**
     * The BOOTP message starts at offset and spans length bytes. Options are parsed, the message
     * type picks a reply, and the reply is built and sent to the destination chosen at the end.
     */
    void handlePacket(final byte[] packet, final int offset, final int length, final int srcAddr, final int srcPort, final int dstAddr, final int dstPort)
    {
      // 44 bytes reach the end of the 16-byte chaddr field, which starts at byte 28, so every
      // header read below stays in bounds.
      if (length < 44) {
        // Too short
        return;
      }
      final int op = packet[offset] & 0xff;
      final int htype = packet[offset + 1] & 0xff;
      final int hlen = packet[offset + 2] & 0xff;
      final int xid = ByteUtils.readInt(packet, offset + 4);
      final int flags = ByteUtils.readUShort(packet, offset + 0xa);
      int ciaddr = ByteUtils.readInt(packet, offset + 0xc);
      int yiaddr = ByteUtils.readInt(packet, offset + 0x10);
      int siaddr = ByteUtils.readInt(packet, offset + 0x14);
      final int giaddr = ByteUtils.readInt(packet, offset + 0x18);
      // Only the first 6 bytes of the chaddr field are read, matching the hlen of 6 checked below.
      final long chaddr = ByteUtils.readMac48(packet, offset + 0x1c);
      // Only requests (op 1) are handled, with Ethernet hardware type 1 and a 6-byte address.
      if (op != 1 || htype != 1 || hlen != 6) {
        // Bad packet
        return;
      }
      final OptionTable opts = new OptionTable();
      final int cnt = length + offset;
      // Options follow the 236-byte fixed BOOTP header and the 4-byte magic cookie.
      int pos = offset + 236;
      if (cnt - pos < 4) {
        // Too short
        return;
      }
      try {
        final int magic = ByteUtils.readInt(packet, pos);
        if (magic != 0x63825363) {
          // Bad magic
          return;
        }
        pos += 4;
        opts.parseOptions(packet, pos, cnt);
        // Option 52 says whether more options sit in the file field (bit 1) and the sname field
        // (bit 2). It is read only after the main area is parsed, because it is carried there.
        final int overload = opts.getByteOrDefault(52, (byte) 0);
        if ((overload & 0x01) != 0) {
          // Options overloaded into the file field
          opts.parseOptions(packet, offset + 108, offset + 236);
        }
        if ((overload & 0x02) != 0) {
          // Options overloaded into the sname field
          opts.parseOptions(packet, offset + 44, offset + 108);
        }
      } catch (final RuntimeException e) {
        // Any runtime failure while parsing, including a bad cast of option 52, drops the packet
        // without a reply.
        return;
      }
      if (!opts.has(53)) {
        // Required
        return;
      }
      // Clamps the client's maximum message size first to at least 576, then to at most the link
      // MTU, so the MTU wins if it is below 576. For example, a client asking for 1500 on a 1400
      // MTU link gets 1400, and one asking for 300 gets 576.
      int maxLen = opts.getIntOrDefault(57, 576);
      if (maxLen < 576) {
        maxLen = 576;
      }
      if (maxLen > link.mtu) {
        maxLen = link.mtu;
      }
      final byte[] clientId = opts.getBytes(61);
      OptionTable reply = new OptionTable();
      int resultType;
      switch (opts.getByte(53)) {
        case 1: // DISCOVER
          // A DISCOVER that matches no lease creates one, and addLease replaces any lease held by
          // another client.
          Lease found = findLease(chaddr, clientId);
          if (found == null) {
            // Client address 192.168.117.2
            found = new Lease(chaddr, clientId, 0xC0A87502);
            addLease(found);
          }
          ciaddr = 0;
          yiaddr = found.address;
          siaddr = 0xC0A87501;
          reply.setInt(54, 0xC0A87501);
          // With option 80 (rapid commit), the reply is an ACK (5) that echoes the option;
          // otherwise it is an OFFER (2).
          if (opts.getBooleanOrDefault(80, false)) {
            resultType = 5;
            reply.setBoolean(80, true);
          } else {
            resultType = 2;
          }
          addServerOptions(reply, opts.getBytes(55));
          break;
        case 3: // REQUEST
          // If a lease is held but does not match this client, the request is dropped without a
          // reply; if no lease is held, one is created, so a REQUEST without a prior DISCOVER
          // still works.
          found = findLease(chaddr, clientId);
          if (found == null) {
            // Discover not received, or expired
            if (lease != null) {
              return;
            }
            found = new Lease(chaddr, clientId, 0xC0A87502);
            addLease(found);
          }
          // Follows the DHCP client-state rules: a server identifier means SELECTING, and a
          // requested address without one means INIT-REBOOT, so both require ciaddr to be 0; with
          // neither, the client is renewing or rebinding and ciaddr must be set.
          if (opts.has(54)) {
            // Server identifier given
            if (opts.getInt(54) != 0xC0A87501) {
              // Not for us
              expireLease(found);
              return;
            }
            if (ciaddr != 0) {
              // Invalid packet
              return;
            }
          } else {
            if (opts.has(50)) {
              if (ciaddr != 0) {
                // Invalid packet
                return;
              }
            } else {
              if (ciaddr == 0) {
                // Invalid packet
                return;
              }
            }
          }
          // With ciaddr 0, a missing requested-address option reads as 0 and is compared with the
          // lease address like any other value.
          if (ciaddr == 0) {
            // Selecting state
            if (opts.getIntOrDefault(50, 0) == found.address) {
              // Valid
              resultType = 5;
            } else {
              resultType = 6;
            }
          } else {
            // Renewing or Rebinding state
            if (ciaddr == found.address) {
              resultType = 5;
            } else {
              resultType = 6;
            }
          }
          // A NAK carries only the server identifier and zero addresses; an ACK also gets the
          // leased address and the server options.
          yiaddr = 0;
          siaddr = 0;
          reply.setInt(54, 0xC0A87501);
          if (resultType == 5) {
            yiaddr = found.address;
            siaddr = 0xC0A87501;
            addServerOptions(reply, opts.getBytes(55));
          } else {
            ciaddr = 0;
          }
          break;
        case 7: // RELEASE
          // A RELEASE must name this server; it never gets a reply.
          if (opts.getIntOrDefault(54, 0) != 0xC0A87501) {
            // Not for us
            return;
          }
          found = findLease(chaddr, clientId);
          if (found != null) {
            expireLease(found);
          }
          return;
        default:
          return;
      }
      reply.setByte(53, (byte) resultType);
      // The interface-MTU option is added only when the link differs from the Ethernet default of
      // 1500.
      if (link.mtu != 1500) {
        reply.setInt(26, link.mtu);
      }
      // The vendor class is echoed, with a fixed vendor-specific option 43, only when the client's
      // option 60 bytes equal vendorClass exactly.
      if (Arrays.equals(vendorClass, opts.getBytes(60))) {
        reply.setBytes(60, vendorClass);
        // Set it to client
        reply.setBytes(43, new byte[] { 0x03, 0x04, 0x00, 0x00, 0x00, 0x01 });
      }
      final int headroom = link.headroom;
      // IPv4 header + UDP header
      final int overhead = 20 + 8;
      // The buffer holds the headroom plus maxLen, and the BOOTP message starts after 28 bytes
      // kept for the IPv4 and UDP headers.
      final byte[] arr = link.newBuffer(headroom + maxLen);
      int optPos = headroom + overhead;
      arr[optPos++] = 0x02; // reply
      arr[optPos++] = (byte) htype;
      arr[optPos++] = (byte) hlen;
      arr[optPos++] = 0;
      ByteUtils.writeInt(arr, optPos, xid);
      optPos += 4;
      ByteUtils.writeUShort(arr, optPos, 0);
      optPos += 2;
      // The client's flags, including the broadcast bit, are echoed unchanged.
      ByteUtils.writeUShort(arr, optPos, flags);
      optPos += 2;
      ByteUtils.writeInt(arr, optPos, ciaddr);
      optPos += 4;
      ByteUtils.writeInt(arr, optPos, yiaddr);
      optPos += 4;
      ByteUtils.writeInt(arr, optPos, siaddr);
      optPos += 4;
      ByteUtils.writeInt(arr, optPos, giaddr);
      optPos += 4;
      ByteUtils.writeMac48(arr, optPos, chaddr);
      // chaddr, sname and file
      optPos += 16 + 64 + 128;
      ByteUtils.writeInt(arr, optPos, 0x63825363);
      optPos += 4;
      // write options
      int replyLen = ((reply.writeOptions(arr, optPos, maxLen + headroom) - headroom + 3) & ~3) - overhead;
      // replyLen above: options may run up to maxLen past the headroom, and the end position minus
      // headroom is rounded up to a multiple of 4 before the header overhead is removed. For
      // example, an end at headroom plus 330 rounds to 332, giving a UDP payload of 304.
      final int replyPort;
      final int replyAddr;
      // A relayed request goes to the relay on port 67. A NAK, or a reply to a client without an
      // address, is broadcast to all-ones (-1) on port 68. A client with ciaddr set is reached by
      // unicast.
      if (giaddr != 0) {
        replyAddr = giaddr;
        replyPort = 67;
      } else if (resultType == 6) {
        replyAddr = -1;
        replyPort = 68;
      } else if (ciaddr != 0) {
        replyAddr = ciaddr;
        replyPort = 68;
      } else {
        replyAddr = -1;
        replyPort = 68;
      }
      UdpForwarder.sendUdp(link, arr, replyLen, 0xC0A87501, replyAddr, 67, replyPort);
    }
  }
}
