/*
 * Parses incoming IPv4 packets, dispatches their payloads to the TCP, UDP or ICMP forwarder, and
 * provides the header, checksum and routing helpers those forwarders share. onPacket checks the
 * version, header length, total length and header checksum, and answers TTL 0 with an ICMP
 * time-exceeded message. It hands fragments to handleFragment and passes any other payload on with
 * its source and destination. PacketQueue is the outgoing side: producers call enqueue, and a
 * thread running run drains entries in FIFO order into deliver. The identification counter is
 * static, so every instance draws from one sequence.
 */
package bellator.phone;

import static bellator.phone.ByteUtils.readInt;
import static bellator.phone.ByteUtils.readUShort;
import static bellator.phone.ByteUtils.writeInt;
import static bellator.phone.ByteUtils.writeUShort;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

final class IP{
	private final PacketQueue writer;
	private final IcmpHandler icmp;
	private final UdpForwarder udp;
	private final TcpForwarder tcp;
	//counter for the IPv4 identification field
	private static final AtomicInteger idCounter=new AtomicInteger();
	
	IP(PacketQueue writer,Dhcp.PacketHandler dhcp){
		this.writer=writer;
		icmp=new IcmpHandler(writer);
		udp=new UdpForwarder(writer,dhcp);
		tcp=new TcpForwarder(writer);
	}
	
	/**
	 * Get partial TCP/UDP checksum
	 */
	static int partialChecksum(int srcIp,int dstIp,int protocol,int datagramLength){
		// Returns the unfolded pseudo-header sum, with each address split into 16-bit halves; the
		// result is neither folded nor complemented.
		return (((srcIp>>>16)&0xffff)+(srcIp&0xffff)+
				((dstIp>>>16)&0xffff)+(dstIp&0xffff)+
				protocol+
				datagramLength);
	}
	/**
	 * Decide where to forward the packet
	 * @return 0 nowhere, 1 to 192.168.117.1, 2 elsewhere, 3 broadcast
	 */
	static int classifyRoute(PacketQueue writer,int src,int dst){
		if(dst==src)
			//same source and destination
			return 0;
		if(src==-1062701823/*192.168.117.1*/)
			return 0;
		if(src>>>24==0x7f||(src>>>28)==0xe)//src is multicast or loopback
			return 0;
		if(dst>>>24==0x7f||(dst>>>28)==0xe)//dst is multicast or loopback
			return 0;
		// Setting the top three bytes leaves -1 only when the last byte is 255.
		if((src|0xffffff00)==(-1))
			//from x.x.x.255
			return 0;
		if((dst&0xffffff00)==0)
			//to 0.0.0.y
			return 0;
		if(dst==-1062701823/*192.168.117.1*/)
			return 1;
		if(dst==(-1))
			return 3;
		return 2;
	}
	/**
	 * Fills only the version/IHL byte, TTL, protocol and addresses at offset 0. Length,
	 * identification and checksum are left for writeHeaderFields, and all other header bytes must
	 * already be zero.
	 */
	static int writeHeader(byte[] buf,byte protocol,int srcIp,int dstIp){
		buf[0]=(byte)((4<<4)|5);
		buf[8]=(byte)0x80;
		buf[9]=protocol;
		writeInt(buf,12,srcIp);
		writeInt(buf,16,dstIp);
		return 20;
	}
	/**
	 * Adds even-offset bytes as high bytes and odd-offset bytes as low bytes over IHL*4 bytes;
	 * e.g. first byte 0x45 gives (0x45<<2)&0x3c = 20. Two folds absorb the carries. A header whose
	 * checksum is correct sums to 0xffff.
	 */
	private static int checksumHeader(byte[] buf,int pos){
		int sum1=0,sum2=0;
		for(int i=pos,e=pos+((buf[pos]<<2)&0x3c);i<e;i+=4){
			sum1+=buf[i]&0xff;
			sum2+=buf[i+1]&0xff;
			sum1+=buf[i+2]&0xff;
			sum2+=buf[i+3]&0xff;
		}
		sum1=sum2+(sum1<<8);
		sum1=(sum1>>>16)+(sum1&0xffff);
		sum1=(sum1>>16)+(sum1&0xffff);
		return sum1&0xffff;
	}
	/**
	 * Write a 20-byte IPv4 header at off, returns the offset after it
	 */
	static int writeIpHeader(byte[] buf,int off,int totallen,
			byte protocol,int srcIp,int dstIp){
		buf[off]=(byte)((4<<4)|5);
		buf[off+1]=0;//TOS
		// totallen is the payload length; the 20 header bytes are added here.
		writeUShort(buf,off+2,totallen+20);
		writeUShort(buf,off+4,idCounter.getAndIncrement());
		buf[off+6]=0;//offset
		buf[off+7]=0;//offset
		buf[off+8]=(byte)0x80;//TTL
		buf[off+9]=protocol;
		buf[off+10]=0;//checksum
		buf[off+11]=0;//checksum
		writeInt(buf,off+12,srcIp);
		writeInt(buf,off+16,dstIp);
		// The checksum bytes are zeroed above so the sum leaves them out.
		writeUShort(buf,off+10,~checksumHeader(buf,off));
		return off+20;
	}
	
	/**
	 * The checksum bytes at off+10 must still be zero, as in a newly allocated buffer, or the
	 * computed sum is wrong.
	 */
	static int writeHeaderFields(byte[] buf,int off,int totallen){
		writeUShort(buf,off+2,totallen+20);//total length
		writeUShort(buf,off+4,idCounter.getAndIncrement());
		writeUShort(buf,off+10,~checksumHeader(buf,off));//checksum
		return off+20;
	}
	static native int calculateChecksum(byte[] b,int pos,int len,int initVal);
	void close(){
		udp.shutdown();
		tcp.close();
	}
	
	void onPacket(byte[] b,int pos,int length){
		if(length<20)
			return;
		if((b[pos+0]>>>4)!=4)
			return;
		int hlen=(b[pos+0]<<2)&0x3c;
		if(hlen<20)
			return;
		// This is the total length including the header until the header is subtracted below. A
		// buffer shorter than this means a truncated packet.
		int payloadLength=readUShort(b,pos+2);
		if(length<payloadLength||payloadLength<hlen)
			return;
		
		int ipId=readUShort(b,pos+4);
		int flagsAndOffset=readUShort(b,pos+6);
		int ttl=b[pos+8]&0xff;
		byte protocol=b[pos+9];
		int srcIp=readInt(b,pos+12);
		int dstIp=readInt(b,pos+16);
		if(checksumHeader(b,pos)!=0xffff)
			return;
		if(ttl==0){
			//ttl==0, inject an ICMP time exceeded message
			if(hlen+8>payloadLength)
				return;
			// The quote is the IP header plus the first 8 payload bytes; the check above skips
			// packets too short to supply them.
			icmp.sendTimeExceeded(b,pos,hlen+8,-1062701823/*192.168.117.1*/,srcIp);
			return;
		}
		pos=pos+hlen;payloadLength-=hlen;
		// The mask 0x3fff keeps the more-fragments bit and the 13-bit offset but not
		// don't-fragment, so unfragmented packets with DF set still pass.
		if((flagsAndOffset&0x3fff)!=0){
			//more-fragments flag or fragment offset set
			this.handleFragment(b, pos, payloadLength, ipId, flagsAndOffset, protocol, srcIp, dstIp);
			return;
		}
		// Any other protocol number is ignored.
		if(protocol==6/*TCP*/){
			//tcp
			tcp.onPacket(b,pos,payloadLength,srcIp,dstIp);
		}else if(protocol==17/*UDP*/){
			//udp
			udp.handlePacket(b,pos,payloadLength,srcIp,dstIp);
		}else if(protocol==1/*ICMP*/){
			//icmp
			icmp.onIcmp(b,pos,payloadLength,srcIp,dstIp);
		}
	}
	//fragmented packets are dropped
	private void handleFragment(byte[] b,int pos,int payloadLength,
			int ipId,int flagsAndOffset,byte protocol,
			int srcIp,int dstIp){
	}
	static String toAddressString(int ip){
		return ((ip>>>24)&0xff)+"."+((ip>>>16)&0xff)+
				"."+((ip>>>8)&0xff)+"."+((ip>>>0)&0xff);
	}
	/**
	 * 256-slot ring: head is the oldest entry and new entries go at head-count, wrapping, so both
	 * ends move downward through the array.
	 */
	static abstract class PacketQueue implements Runnable{
		final int headroom;
		private final int alignment;
		final int mtu;//excluding headroom 
		private boolean closed;
		
		protected int head,count;
		protected final byte[][] queue=new byte[256][];
		protected final int[] lengths=new int[256];
		
		protected PacketQueue(int headroom,int mtu,int alignment){
			this.headroom=headroom;
			this.mtu=mtu;
			this.alignment=alignment;
		}
		
		/**
		 * Drops any queued packets and wakes a waiting run thread so that it returns.
		 */
		final synchronized void close(){
			if(closed)return;
			closed=true;
			count=0;
			Arrays.fill(queue,null);//free these
			this.notifyAll();
		}
		
		/**
		 * When the queue is closed or already holds 256 entries, the packet is silently dropped.
		 */
		protected final synchronized void enqueue(byte[] b,int len){
			if(closed)return;
			if(count>=256)
				return;
			// Trace: with head 0 and count 0 the first packet goes to slot 0 and the next to -1,
			// wrapped to 255; run then takes slot 0, then 255.
			int pos=head-count;
			count++;
			if(pos<0)pos+=256;
			queue[pos]=b;
			lengths[pos]=len;
			this.notifyAll();
		}
		
		final byte[] newBuffer(int size){
			return new byte[alignedSize(size)];
		}
		/**
		 * alignment works as a low-bit mask; with 3, size 29 becomes 32 and size 28 stays 28.
		 */
		final int alignedSize(int size){
			return (size+alignment)&(~alignment);
		}
		
		abstract void flush();
		protected abstract void deliver(byte[] b,int length);
		abstract void transmit(byte[] b,int end,int destAddr);
		
		@Override
		public final void run(){
			while(true){
				byte[] b;
				int len;
				synchronized(this){
					while(true){
						if(closed)return;
						if(count>0)break;
						// Interrupts are ignored; only close ends the loop.
						try{this.wait();}catch(InterruptedException ex){}
					}
					count--;
					int pos=head;
					if(((--head)<0))head+=256;
					b=queue[pos];
					queue[pos]=null;
					len=lengths[pos];
				}
				// deliver runs outside the lock, so enqueue is not blocked while a packet is
				// handled.
				deliver(b,len);
			}
		}
	}
}
