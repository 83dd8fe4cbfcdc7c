/*
 * Terminates TCP flows that arrive as IP packets from a tunnel and relays each one over a real
 * socket. onPacket finds a flow by binary search in a sorted table of at most 128 connections. A
 * verified bare SYN starts a TcpConnection whose own thread connects, answers with a SYN-ACK and
 * streams socket data back as segments. Segments from the tunnel are written to the socket on the
 * caller's thread, under the connection's monitor. Segments that match no flow get a reset or are
 * dropped.
 */
package bellator.phone;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

final class TcpForwarder
{
	/**
	 * Adds the carries back in twice. For example, 131071 gives 65535 + 1 = 65536, then 65536 + 1
	 * = 65537, which masks to 1.
	 */
	static int foldChecksum(int checksum)
	{
		checksum = (checksum & 65535) + (checksum >>> 16);
		checksum += (checksum >>> 16);
		return (checksum & 65535);
	}

	/**
	 * Kind 0 ends the option list, kind 1 is a single skipped byte, and every other kind carries a
	 * length byte that counts the kind and length bytes too. A length below 2, or one running past
	 * end, returns -1 so the caller drops the segment. Kind 2 with two data bytes gives the MSS:
	 * for example 2, 4, 5, 180 gives 1460. A result of 0 means no MSS option was present.
	 */
	private static int parseMss(byte[] packet, int offset, int end)
	{
		int mss = 0;
		while (offset < end)
		{
			int option = (packet[offset++] & 255);
			if (option > 1)
			{
				if (offset >= end)
				{
					return -1;
				}
				int dataStart = offset + 1;
				int dataLength = ((packet[offset] & 255) - 2);
				if (dataLength < 0)
				{
					return -1;
				}
				offset = dataStart + dataLength;
				if (offset > end)
				{
					return -1;
				}

				switch (option)
				{
					case 2:
					{
						if (dataLength == 2)
						{
							mss = ByteUtils.readUShort(packet, dataStart);
						}
						break;
					}
				}
			}
			else if (option == 0)
			{
				break;
			}
		}
		return mss;
	}

	private final IP.PacketQueue ipTunnel;

	private volatile boolean closed;

	/**
	 * Sorted by compareKey, with only the first count slots in use; both the lookup and the
	 * shifting insert depend on that order.
	 */
	private final TcpConnection[] entries = new TcpConnection[128];

	private int count;

	TcpForwarder(IP.PacketQueue ipTunnel)
	{
		this.ipTunnel = ipTunnel;
	}

	void onPacket(byte[] packet, int offset, int length, int source, int destination)
	{
		if (length < 20)
		{
			return;
		}
		// The data offset is the high nibble of byte 12, counted in 32-bit words. Shifting right
		// by 2 and masking with 60 gives bytes, so 0x50 gives 20.
		int headerLength = ((packet[offset + 12] >> 2) & 60);
		if (length < headerLength)
		{
			return;
		}
		final int sourcePort = ByteUtils.readUShort(packet, offset + 0);
		final int destPort = ByteUtils.readUShort(packet, offset + 2);
		int sequence = ByteUtils.readInt(packet, offset + 4);
		int acknowledgement = ByteUtils.readInt(packet, offset + 8);
		final byte flags = packet[offset + 13];
		int window = ByteUtils.readUShort(packet, offset + 14);
		final int endpoints = (sourcePort << 16) | (destPort & 65535);

		// binary search over the connections, which are kept sorted by their key
		int low = 0;
		// When nothing matches, low ends at the insertion point that keeps the order.
		for (int size = count; size > 0;)
		{
			int half = (size >> 1);
			int mid = low + half;
			int comparison = entries[mid].compareKey(source, destination, endpoints);
			if (comparison < 0)
			{
				low = (mid + 1);
				size -= (half + 1);
			}
			else if (comparison == 0)
			{
				// Segments for known flows skip the checksum and option checks below.
				entries[mid].onSegment(sequence, acknowledgement, flags, window, packet, offset + headerLength, length - headerLength);
				return;
			}
			else
			{
				size = half;
			}
		}

		// A new flow needs a checksum, seeded with the pseudo header sum for protocol 6, that
		// comes out as 65535.
		int checksum = IP.calculateChecksum(packet, offset, length, IP.partialChecksum(source, destination, 6, length));
		if (checksum != 65535)
		{
			return;
		}
		int mss = parseMss(packet, offset + 20, offset + headerLength);
		if (mss < 0)
		{
			return;
		}
		switch (IP.classifyRoute(ipTunnel, source, destination))
		{
			case 1:
			{
				sendControl(ipTunnel, destination, source, destPort, sourcePort, sequence, acknowledgement, flags, length - headerLength);
				return;
			}
			case 2:
			{
				// Mask 22 covers SYN, RST and ACK, so only a bare SYN passes. The expected
				// sequence skips the SYN, any payload and a FIN.
				if ((flags & 22) == 2)
				{
					// Closed entries are purged first and the insertion point is lowered to match.
					// A full table, or a socket that cannot be configured, drops the SYN.
					int index = removeClosed(low);
					if (count != 128)
					{
						try
						{
							TcpConnection connection = new TcpConnection(ipTunnel, source, destination, sourcePort, destPort, sequence, sequence + 1 + (length - headerLength) + (flags & 1), mss);
							connection.start();
							System.arraycopy(entries, index, entries, index + 1, count - index);
							++count;
							entries[index] = connection;
						}
						catch (IOException exception)
						{
						}
					}
				}
				else if ((flags & 20) == 16)
				{
					// An ACK without RST gets a bare RST whose sequence is the acknowledged
					// number.
					sendSegment(ipTunnel, destination, source, destPort, sourcePort, acknowledgement, 0, 4, 0);
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Stops connections from the last slot down, and each stop joins that connection's thread.
	 */
	void close()
	{
		synchronized (this)
		{
			if (closed)
			{
				return;
			}
			closed = true;
		}
		while (count > 0)
		{
			entries[--count].stop();
		}
		Arrays.fill(entries, null);
	}

	/**
	 * Compacts the table in order and lowers index by one for each removed entry before it; for
	 * example, index 3 with slots 0 and 2 closing returns 1.
	 */
	private int removeClosed(int index)
	{
		int input = 0;
		int output = 0;
		int position = index;
		for (; input < count; ++input)
		{
			if (entries[input].closing)
			{
				if (input < position)
				{
					--position;
				}
			}
			else
			{
				entries[output++] = entries[input];
			}
		}
		count = output;
		while (output < input)
		{
			entries[output++] = null;
		}
		return position;
	}

	/**
	 * A RST is never answered. Without ACK, the reply is RST plus ACK covering everything the
	 * segment used; otherwise it is a bare RST that uses the received acknowledgement as its
	 * sequence.
	 */
	private static void sendControl(IP.PacketQueue ipTunnel, int source, int destination, int sourcePort, int destPort, int sequence, int acknowledgement, int flags, int length)
	{
		if ((flags & 4) != 0)
		{
			return;
		}
		if ((flags & 16) == 0)
		{
			// For example, a SYN at 1000 with no data is acknowledged with 1001.
			acknowledgement = (sequence + length + (flags & 1) + ((flags & 2) >> 1));
			sequence = 0;
			flags = 20;
		}
		else
		{
			sequence = acknowledgement;
			acknowledgement = 0;
			flags = 4;
		}
		sendSegment(ipTunnel, source, destination, sourcePort, destPort, sequence, acknowledgement, flags, 0);
	}

	/**
	 * Builds a header-only segment after the headroom and sums the field values directly instead
	 * of reading the buffer back.
	 */
	private static void sendSegment(IP.PacketQueue ipTunnel, int source, int destination, int sourcePort, int destPort, int sequence, int acknowledgement, int flags, int window)
	{
		byte[] buffer = ipTunnel.newBuffer(ipTunnel.headroom + 40);
		int offset = IP.writeIpHeader(buffer, ipTunnel.headroom, 20, (byte) 6, source, destination);
		ByteUtils.writeUShort(buffer, offset + 0, sourcePort);
		ByteUtils.writeUShort(buffer, offset + 2, destPort);
		ByteUtils.writeInt(buffer, offset + 4, sequence);
		ByteUtils.writeInt(buffer, offset + 8, acknowledgement);
		// 80 sets a 20-byte data offset. The 20480 below is that byte as the high half of the
		// checksum word whose low half is the flags.
		buffer[offset + 12] = 80;
		buffer[offset + 13] = (byte) flags;
		ByteUtils.writeUShort(buffer, offset + 14, window);
		int checksum = (sequence >>> 16);
		checksum += (sequence & 65535);
		checksum += (acknowledgement >>> 16);
		checksum += (acknowledgement & 65535);
		checksum += 20480 + (flags & 255);
		checksum += (window & 65535);
		checksum += (sourcePort & 65535);
		checksum += (destPort & 65535);
		checksum += IP.partialChecksum(source, destination, 6, 20);
		ByteUtils.writeUShort(buffer, offset + 16, ~foldChecksum(checksum));
		ipTunnel.transmit(buffer, offset + 20, destination);
	}

	/**
	 * Fills the header template and returns the sum of its fixed fields plus the pseudo header for
	 * 20 bytes; finishPacket adds the per-segment fields.
	 */
	private static int initChecksum(byte[] buffer, int source, int destination, int sourcePort, int destPort)
	{
		int offset = IP.writeHeader(buffer, (byte) 6, source, destination);
		ByteUtils.writeUShort(buffer, offset + 0, sourcePort);
		ByteUtils.writeUShort(buffer, offset + 2, destPort);
		buffer[offset + 12] = 80;
		int checksum = 20480;
		checksum += (destPort & 65535);
		checksum += (sourcePort & 65535);
		checksum += IP.partialChecksum(source, destination, 6, 20);
		return checksum;
	}

	/**
	 * One relayed flow. onSegment runs on the caller of onPacket and run runs on the flow's own
	 * thread, and the two share these fields under the monitor. After SYN_SENT, state 2 is
	 * established, 3 means a FIN went to the tunnel and 4 that it was acknowledged. State 5 means
	 * the tunnel's FIN came first, and states 6 and 7 mean FINs have passed both ways.
	 */
	private static final class TcpConnection implements Runnable
	{
		private static final int CLOSED = 0;
		private static final int SYN_SENT = 1;

		private static final int LINGER_MS = 0;

		private static final int RTT_INITIAL = 1000;
		private static final int RTT_MAX = 4000;
		private static final int RTT_INFINITE = 5000;

		private final Socket socket = new Socket();

		private final int remoteAddr;
		private final int remotePort;
		private final int localAddr;
		private final int localPort;

		private final int initialSeq;
		private final int maxPayload;
		private final int peerInitialSeq;
		private final int mss;
		private final Thread thread;
		private final int packetOffset;
		private final byte[] header;

		private final int pseudoSum;
		private final IP.PacketQueue ip;
		private int state;
		/**
		 * recvSeq is the next sequence expected from the tunnel, sendSeq the next one to send, and
		 * ackSeq the highest accepted acknowledgement. These values wrap, so they are compared by
		 * difference.
		 */
		private int recvSeq;
		private int ackSeq;
		private int sendSeq;
		private int peerSeq;
		/**
		 * The segment that last set peerWindow, kept so that an older segment cannot overwrite it.
		 */
		private int peerAckSeq;
		private int sendWindow;
		private int peerWindow;
		/**
		 * Read without the lock by removeClosed.
		 */
		volatile boolean closing;

		private OutputStream output;

		TcpConnection(IP.PacketQueue ip, int local, int remote, int localPort, int remotePort, int peerSequence, int sequence, int mss) throws SocketException
		{
			this.header = new byte[40];
			this.state = CLOSED;
			socket.setSoLinger(true, LINGER_MS);
			socket.setOOBInline(true);
			this.ip = ip;
			this.localAddr = local;
			this.remoteAddr = remote;
			this.localPort = localPort;
			this.remotePort = remotePort;
			thread = new Thread(this, "tcp-" + IP.toAddressString(remote) + ":" + remotePort+";"+localPort);
			thread.setPriority(Thread.MAX_PRIORITY);
			packetOffset = (ip.headroom + 40);
			pseudoSum = initChecksum(header, remote, local, remotePort, localPort);
			initialSeq = ((int) (System.currentTimeMillis() * 250L));
			int maxPayload = (ip.mtu - 40);
			// With an MTU of 1500, an MSS of 0 becomes 536 and 9000 becomes 1460. The lower bound
			// is applied first.
			if (mss < 536)
			{
				this.mss = 536;
			}
			else if (mss > maxPayload)
			{
				this.mss = maxPayload;
			}
			else
			{
				this.mss = mss;
			}
			this.peerInitialSeq = peerSequence;
			this.maxPayload = maxPayload;
			this.recvSeq = sequence;
		}

		/**
		 * The tunnel's source is the local side and its destination the remote one. Ports compare
		 * first, as signed ints.
		 */
		int compareKey(int source, int destination, int endpoints)
		{
			int comparison = Integer.compare(((localPort << 16) | (remotePort & 65535)), endpoints);
			if (comparison == 0)
			{
				comparison = Integer.compare(remoteAddr, destination);
				if (comparison == 0)
				{
					comparison = Integer.compare(localAddr, source);
				}
			}
			return comparison;
		}

		void start()
		{
			thread.start();
		}

		synchronized void onSegment(int sequence, int acknowledgement, int flags, int window, byte[] buffer, int offset, int length)
		{
			if (closing)
			{
				sendControl(ip, remoteAddr, localAddr, remotePort, localPort, sequence, acknowledgement, flags, length);
				return;
			}
			if (state == CLOSED)
			{
				return;
			}
			if (sequence != recvSeq)
			{
				// Data ahead of recvSeq is dropped with a duplicate ACK. Data behind it is trimmed
				// to start at recvSeq, so sequence 990 with 30 bytes and recvSeq 1000 keeps the
				// last 20 bytes.
				int delta = (sequence - recvSeq);
				if (delta > 0)
				{
					if ((flags & 4) == 0)
					{
						sendPacket(sendSeq, recvSeq, 16, sendWindow);
					}
					return;
				}
				// An old SYN takes one sequence number, so it is cleared and counted in the
				// overlap.
				if ((flags & 2) != 0)
				{
					flags &= -3;
					++delta;
				}
				length += delta;
				if (length + (flags & 1) <= 0)
				{
					if ((flags & 4) == 0)
					{
						sendPacket(sendSeq, recvSeq, 16, sendWindow);
					}
					return;
				}
				offset -= delta;
				sequence = recvSeq;
			}
			// Data that reaches the window edge loses its FIN, and a zero window keeps only ACK,
			// RST and URG.
			if (sendWindow > 0)
			{
				int size = (length + ((flags & 2) >> 1));
				if (size >= sendWindow)
				{
					length = (sendWindow - ((flags & 2) >> 1));
					flags &= -2;
				}
			}
			else
			{
				length = 0;
				flags &= 52;
			}
			if ((flags & 4) != 0)
			{
				shutdown();
			}
			else if ((flags & 2) != 0)
			{
				// A SYN inside the window gets a RST, with ACK added when the SYN had none.
				flags = 4 | ((flags & 16) ^ 16);
				sendPacket(sendSeq, (sequence + 1), flags, 0);
				shutdown();
			}
			else if ((flags & 16) != 0)
			{
				if (state == SYN_SENT)
				{
					// An acknowledgement outside ackSeq..sendSeq gets a RST. Only one that covers
					// the SYN-ACK completes the handshake and wakes it.
					if (((acknowledgement - sendSeq) > 0) || ((acknowledgement - ackSeq) < 0))
					{
						sendPacket(acknowledgement, 0, 4, 0);
						return;
					}
					if (acknowledgement == sendSeq)
					{
						ackSeq = acknowledgement;
						// relay compares the peer's window with the unacknowledged bytes.
						peerWindow = window;
						peerSeq = sequence;
						peerAckSeq = acknowledgement;
						state = 2;
						notify();
					}
				}
				else
				{
					if ((acknowledgement - sendSeq) > 0)
					{
						sendPacket(sendSeq, recvSeq, 16, sendWindow);
						return;
					}
					if ((acknowledgement - ackSeq) >= 0)
					{
						ackSeq = acknowledgement;
						// The window is taken only from a segment no older, by sequence and then
						// by acknowledgement, than the one that last set it.
						if (((peerSeq - sequence) < 0) || ((peerSeq == sequence) && ((peerAckSeq - acknowledgement) <= 0)))
						{
							peerWindow = window;
							peerSeq = sequence;
							peerAckSeq = acknowledgement;
						}
						if (acknowledgement == sendSeq)
						{
							if (state >= 6)
							{
								shutdown();
								return;
							}
							if (state == 3)
							{
								state = 4;
							}
						}
						notify();
					}
				}
				// Data is written in states 2 to 4 while holding the lock; a failed write sends
				// RST plus ACK and ends the flow.
				if ((length > 0) && (state >= 2) && (state <= 4))
				{
					try
					{
						output.write(buffer, offset, length);
					}
					catch (IOException exception)
					{
						sendPacket(sendSeq, recvSeq, 20, 0);
						shutdown();
						return;
					}
					recvSeq += length;
					sendPacket(sendSeq, recvSeq, 16, sendWindow);
				}
				if ((flags & 1) == 0)
				{
					return;
				}
				// The FIN takes one sequence number. States 1 and 2 half-close the socket, 3 waits
				// for our FIN's ack, and 4 half-closes toward the server and ends the flow.
				switch (state)
				{
					case SYN_SENT:
					case 2:
					{
						shutdownOutputStream();
						state = 5;
						break;
					}
					case 3:
					{
						state = 6;
						break;
					}
					case 4:
					{
						shutdownOutputStream();
						shutdown();
						break;
					}
				}
				++recvSeq;
				sendPacket(sendSeq, recvSeq, 16, sendWindow);
			}
		}

		void stop()
		{
			shutdown();
			try
			{
				thread.join();
			}
			catch (InterruptedException exception)
			{
			}
		}

		/**
		 * connect runs outside the lock so onSegment is not blocked. A close during the connect is
		 * caught under the lock before handshake, and every exit closes the socket.
		 */
		@Override
		public void run()
		{
			try
			{
				socket.connect(new InetSocketAddress(IP.toAddressString(remoteAddr), remotePort));
				InputStream input;
				synchronized (this)
				{
					if (closing)
					{
						return;
					}
					input = socket.getInputStream();
					output = socket.getOutputStream();
					// The wait inside handshake releases this monitor, so onSegment can deliver
					// the ACK it is waiting for.
					handshake();
				}
				thread.setPriority(Thread.NORM_PRIORITY);
				relay(input);
			}
			catch (IOException exception)
			{
				abort();
			}
			finally
			{
				closeSocket();
			}
		}

		/**
		 * Sends a SYN-ACK carrying an MSS option of maxPayload at 0, 1 and 3 seconds. It throws at
		 * 7 seconds if no ACK has arrived, or earlier once the flow is closing.
		 */
		private void handshake() throws IOException
		{
			state = SYN_SENT;
			ackSeq = initialSeq;
			sendSeq = (initialSeq + 1);
			peerSeq = peerInitialSeq;
			peerAckSeq = initialSeq;
			recvSeq = (peerInitialSeq + 1);
			sendWindow = (maxPayload << 3);
			byte[] buffer = ip.newBuffer(packetOffset + 4);
			buffer[packetOffset + 0] = 2;
			buffer[packetOffset + 1] = 4;
			ByteUtils.writeUShort(buffer, packetOffset + 2, maxPayload);
			// pseudo header sum plus the MSS option and the larger data offset
			int base = (pseudoSum + (maxPayload & 65535) + 4 + 512 + 4096);
			int timeout = RTT_INITIAL;
			do
			{
				System.arraycopy(header, 0, buffer, ip.headroom, 40);
				// A data offset of 6 words (24 bytes) covers the option, replacing the template's
				// 20.
				buffer[packetOffset -8] = 96;
				finishPacket(initialSeq, recvSeq, 18, sendWindow, buffer, 4, base);
				long deadline = (SystemClock.uptimeMillis() + timeout);
				long delay = timeout;
				do
				{
					try
					{
						wait(delay);
					}
					catch (InterruptedException exception)
					{
					}
					if (ackSeq == sendSeq)
					{
						return;
					}
					if (closing)
					{
						throw new IOException("syn-closing");
					}
					delay = (deadline - SystemClock.uptimeMillis());
				}
				while (delay > 0);
			}
			while ((timeout = (timeout << 1)) <= RTT_MAX);
			throw new IOException("syn-timeout");
		}

		/**
		 * Keeps up to 16 unacknowledged segments in a ring. position holds the oldest and new
		 * segments go to (position - pending) & 15, so with position 5 and two pending, the next
		 * one goes to slot 3.
		 */
		private void relay(InputStream input) throws IOException
		{
			long[] expiration = new long[16];
			int[] sequence = new int[16];
			int[] checksum = new int[16];
			byte[][] buffers = new byte[16][];

			int position = 0;
			int pending = 0;
			int readTimeout = 0;
			byte[] buffer = ip.newBuffer(packetOffset + mss);

			reading:
			for (;;)
			{
				System.arraycopy(header, 0, buffer, ip.headroom, 40);
				int delta = 0;
				// A read timeout leaves delta at 0 so retransmission gets checked. Any other read
				// error drops input, which fails the flow as soon as nothing is pending.
				try
				{
					socket.setSoTimeout(readTimeout);
					delta = input.read(buffer, packetOffset, mss);
				}
				catch (InterruptedIOException exception)
				{
				}
				catch (IOException exception)
				{
					input = null;
				}
				int packetLength = (packetOffset + (delta > 0 ? delta : 0));
				// Kept with the segment so resend can reuse it.
				int partialChecksum = IP.calculateChecksum(buffer, packetOffset, packetLength - packetOffset, pseudoSum);
				int sendSequence = 0;
				int recvSequence = 0;
				int sendWin = 0;
				synchronized (this)
				{
					if (delta < 0)
					{
						sendFin();
						input = null;
					}
					int backoff = 3000;

					for (;;)
					{
						if (closing)
						{
							return;
						}
						while ((pending != 0) && (ackSeq - sequence[position]) >= 0)
						{
							position = ((position - 1) & 15);
							--pending;
							backoff = 3000;
						}
						if (pending != 0)
						{
							long waitTime = (expiration[position] - SystemClock.uptimeMillis());
							if (waitTime > 0)
							{
								// send more only while the peer's window and the queue have room
								if ((delta > 0) && ((sendSeq - ackSeq) < peerWindow) && (pending != 16))
								{
									break;
								}
							}
							else
							{
								// The oldest segment is resent once its time runs out, the backoff
								// doubles, and the flow fails once the backoff exceeds 12 s.
								if (backoff > 12000)
								{
									throw new IOException("timeout");
								}
								// With a nonzero window and nothing retired, resends follow at 3,
								// 9 and 21 seconds and the flow fails at 45 seconds; a zero window
								// resends every 5 seconds instead.
								resend(buffers[position], checksum[position]);
								if (peerWindow != 0)
								{
									backoff <<= 1;
									waitTime = backoff;
								}
								else
								{
									waitTime = RTT_INFINITE;
								}
								expiration[position] = SystemClock.uptimeMillis() + waitTime;
							}
							try
							{
								wait(waitTime);
							}
							catch (InterruptedException exception)
							{
							}
							continue;
						}
						if (delta <= 0)
						{
							if (delta < 0)
							{
								awaitFinAck();
								// State 4 takes the computer's data until its FIN ends the flow.
								while (!closing)
								{
									try
									{
										wait();
									}
									catch (InterruptedException exception)
									{
									}
								}
								return;
							}
							if (input == null)
							{
								throw new IOException("reset");
							}
							continue reading;
						}
						break;
					}
					sendSequence = sendSeq;
					recvSequence = recvSeq;
					sendWin = sendWindow;
					sendSeq += delta;
				}
				finishPacket(sendSequence, recvSequence, (delta < mss) ? 24 : 16, sendWin, buffer, delta, partialChecksum);
				long now = SystemClock.uptimeMillis();
				int index = ((position - pending) & 15);
				expiration[index] = (now + 3000);
				sequence[index] = (sendSequence + delta);
				checksum[index] = partialChecksum;
				// The slot's previous buffer is recycled for the next read.
				byte[] current = buffers[index];
				buffers[index] = buffer;
				++pending;
				if (current != null)
				{
					buffer = current;
				}
				else
				{
					buffer = ip.newBuffer(packetOffset + mss);
				}
				long waitTime = (expiration[position] - now);
				// A timeout of 0 would mean no limit, so an already expired segment gets 1 ms.
				if (waitTime <= 0)
				{
					readTimeout = 1;
				}
				else
				{
					readTimeout = (int) waitTime;
				}
			}
		}

		private void sendPacket(int sequence, int acknowledgement, int flags, int window)
		{
			byte[] buffer = ip.newBuffer(packetOffset);
			System.arraycopy(header, 0, buffer, ip.headroom, 40);
			finishPacket(sequence, acknowledgement, flags, window, buffer, 0, pseudoSum);
		}

		/**
		 * Reuses the stored sequence, flags, payload and checksum with the current recvSeq and
		 * window. The payload length is the 16-bit total at headroom + 2, less 40 header bytes.
		 */
		private void resend(byte[] packet, int partialChecksum)
		{
			int packetLength = ByteUtils.readUShort(packet, ip.headroom + 2);
			int sequence = ByteUtils.readInt(packet, packetOffset - 20 + 4);
			int flags = packet[packetOffset - 20 + 13];
			byte[] buffer = ip.newBuffer(ip.headroom + packetLength);
			System.arraycopy(packet, packetOffset, buffer, packetOffset, packetLength - 40);
			System.arraycopy(header, 0, buffer, ip.headroom, 40);
			finishPacket(sequence, recvSeq, flags, sendWindow, buffer, packetLength - 40, partialChecksum);
		}

		/**
		 * Adds length to base because the pseudo header sum covered only 20 bytes; the packet is
		 * sent to localAddr.
		 */
		private void finishPacket(int sequence, int acknowledgement, int flags, int window, byte[] buffer, int length, int base)
		{
			int offset = IP.writeHeaderFields(buffer, ip.headroom, 20 + length);
			ByteUtils.writeInt(buffer, offset + 4, sequence);
			ByteUtils.writeInt(buffer, offset + 8, acknowledgement);
			buffer[offset + 13] = (byte) flags;
			ByteUtils.writeUShort(buffer, offset + 14, window);
			int checksum = base;
			checksum += (length & 65535);
			checksum += (window & 65535);
			checksum += (flags & 0xFF);
			checksum += (acknowledgement >>> 16) + (acknowledgement & 65535);
			checksum += (sequence >>> 16) + (sequence & 65535);
			ByteUtils.writeUShort(buffer, offset + 16, ~foldChecksum(checksum));
			ip.transmit(buffer, packetOffset + length, localAddr);
		}

		/**
		 * notifyAll wakes any waits in handshake, relay and awaitFinAck so they see closing.
		 */
		private synchronized void shutdown()
		{
			if (!closing)
			{
				closing = true;
				shutdownInputStream();
				closeSocket();
				notifyAll();
			}
		}

		/**
		 * Acts only in states 1, 2 or 5; the FIN takes one sequence number.
		 */
		private void sendFin()
		{
			if (closing)
			{
				return;
			}
			switch (state)
			{
				case 2:
				case SYN_SENT:
				{
					state = 3;
					break;
				}
				case 5:
				{
					state = 7;
					break;
				}
				default:
				{
					return;
				}
			}
			sendPacket(sendSeq++, recvSeq, 17, sendWindow);
			shutdownInputStream();
		}

		/**
		 * Resends the FIN at 1 and 3 seconds, and throws at 7 seconds or as soon as the flow is
		 * closing.
		 */
		private void awaitFinAck() throws IOException
		{
			if (ackSeq == sendSeq)
			{
				return;
			}
			int timeout = RTT_INITIAL;
			for (;;)
			{
				long deadline = (timeout + SystemClock.uptimeMillis());
				long delay = timeout;
				do
				{
					try
					{
						wait(delay);
					}
					catch (InterruptedException exception)
					{
					}
					if (ackSeq == sendSeq)
					{
						return;
					}
					if (closing)
					{
						throw new IOException("fin-closing");
					}
					delay = (deadline - SystemClock.uptimeMillis());
				}
				while (delay > 0);
				timeout <<= 1;
				if (timeout > RTT_MAX)
				{
					throw new IOException("fin-timeout");
				}
				sendPacket(sendSeq - 1, recvSeq, 17, sendWindow);
			}
		}

		/**
		 * Leaves closing the socket to the finally block in run; RST plus ACK goes out only in
		 * states up to 5.
		 */
		private synchronized void abort()
		{
			if (closing)
			{
				return;
			}
			closing = true;
			if (state <= 5)
			{
				sendPacket(sendSeq, recvSeq, 20, 0);
			}
		}

		private synchronized void shutdownOutputStream()
		{
			try
			{
				socket.shutdownOutput();
			}
			catch (IOException exception)
			{
			}
		}

		private synchronized void shutdownInputStream()
		{
			try
			{
				socket.shutdownInput();
			}
			catch (IOException exception)
			{
			}
		}

		private synchronized void closeSocket()
		{
			try
			{
				socket.close();
			}
			catch (IOException exception)
			{
			}
		}
	}
}
