package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

/**
 * A v2 datagram: the 22-byte Header, then the body. A beacon (command 2) has a BodyBeaconEP body;
 * other commands keep their body bytes as they came.
 */
public class EpDatagram {
	
	private Header header;
	private Object body;
	
	/**
	 * Reads only length bytes from offset, and throws IllegalArgumentException when they are too
	 * few for the header or for a beacon's body.
	 */
	public EpDatagram(byte[] bytes, int offset, int length) {
		if (length < 22) {
			throw new IllegalArgumentException("datagram of " + length + " bytes is shorter than its header");
		}
		header = new Header(bytes, offset);
		if (header.getPropertyShort("hCommand") == 2) {
			if (length < 22 + BodyBeaconEP.LENGTH) {
				throw new IllegalArgumentException("beacon of " + length + " bytes is shorter than its body");
			}
			body = new BodyBeaconEP(bytes, offset + 22);
		} else {
			body = MCastTools.getBytes(bytes, offset + 22, length - 22);
		}
	}
	
	private EpDatagram(Header header, Object body) {
		this.header = header;
		this.body = body;
	}
	
	public static EpDatagram getDiscoverDatagram(short type) {
		return new EpDatagram(Header.getInstance((short) 1, type), new byte[0]);
	}
	
	public static EpDatagram getBeaconDatagram(short type) {
		return new EpDatagram(Header.getInstance((short) 2, type), new BodyBeaconEP());
	}
	
	public Header getHeader() {
		return header;
	}
	
	/**
	 * A BodyBeaconEP for a beacon, else the body bytes.
	 */
	public Object getBody() {
		return body;
	}
	
	public byte[] getBytes() {
		byte[] b = body instanceof BodyBeaconEP ? ((BodyBeaconEP) body).getBytes() : (byte[]) body;
		byte[] ret = new byte[22 + b.length];
		MCastTools.setBytes(header.getBytes(), ret, 0, 22);
		MCastTools.setBytes(b, ret, 22, b.length);
		return ret;
	}

}
