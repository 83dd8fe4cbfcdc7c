/*
 * Answers ARP for one fixed local address and keeps a single learned IP-to-MAC pair in MacTable.
 * onPacket accepts only Ethernet/IPv4 ARP bodies, refreshes the pair when the sender IP matches,
 * learns the sender when the target is the local address, and answers requests through sendArp.
 */
package bellator.phone;

import static bellator.phone.ByteUtils.readInt;
import static bellator.phone.ByteUtils.readMac48;
import static bellator.phone.ByteUtils.readUShort;
import static bellator.phone.ByteUtils.writeInt;
import static bellator.phone.ByteUtils.writeMac48;
import static bellator.phone.ByteUtils.writeUShort;

final class ArpResponder{
	static final class MacTable{
		private int address;
		private long mac;
		private void set(int address,long mac){
			this.address=address;
			this.mac=mac;
		}
		/**
		 * Returns 0 for an unknown address and the all-ones MAC for the limited broadcast address.
		 */
		synchronized long lookup(int ip){
			if(ip==address)
				return mac;
			if(ip==(-1))
				/* broadcast to 255.255.255.255 -> ff:ff:ff:ff:ff:ff */
				return 0xffffffffffffL;
			return 0L;
		}
		/**
		 * Not synchronized itself; onPacket calls it while holding the table's lock.
		 */
		boolean update(int ip,long mac){
			if(this.address==ip){
				this.mac=mac;
				return true;
			}
			return false;
		}
	}
	private final Protocols.ProtocolHandler device;
	private final MacTable table;
	
	ArpResponder(Protocols.ProtocolHandler device,MacTable table){
		this.device=device;
		this.table=table;
	}

	/**
	 * Builds the 28-byte ARP body after the device's headroom, with the local MAC and IP always as
	 * sender.
	 */
	private void sendArp(int operation,int dstIp,long dstMac){
		int off=device.headroom;
		byte[] b=device.newBuffer(off+28);
		writeUShort(b,off+0,1);//HTYPE
		writeUShort(b,off+2,0x800);
		b[off+4]=6;//hlen
		b[off+5]=4;//plen
		writeUShort(b,off+6,operation);//OPER
		writeMac48(b,off+8,2200859533922L);//02:00:6d:73:62:62
		writeInt(b,off+14,-1062701823);//192.168.117.1
		writeMac48(b,off+18,dstMac);
		writeInt(b,off+24,dstIp);
		device.handleFrame(b,off+28,dstMac,2054);//ARP ethertype
	}
	void onPacket(byte[] b,int pos,int length){
		if(length<28)
			return;
		int htype=readUShort(b,pos+0);
		int ptype=readUShort(b,pos+2);
		int hlen=b[pos+4]&0xff;
		int plen=b[pos+5]&0xff;
		int operation=readUShort(b,pos+6);
		long srcMac=readMac48(b,pos+8);
		int srcIp=readInt(b,pos+14);
		int dstIp=readInt(b,pos+24);
		
		if(htype!=1||hlen!=6||ptype!=0x800||plen!=4)
			return;
		boolean known;
		synchronized(table){
			known=table.update(srcIp,srcMac);
			// Packets aimed at other targets only refresh an existing entry; they are never
			// learned or answered.
			if(dstIp!=-1062701823/*192.168.117.1*/)return;
			if(!known){
				//if not in the table, store it
				table.set(srcIp,srcMac);
			}
		}
		if(operation==1)
			sendArp(2,srcIp,srcMac);//ARP reply [op==2]
	}
}
