package de.evbelor.net.mcast.packets.v1;

import de.evbelor.net.mcast.utils.MCastTools;

/**
 * A v1 beacon: its header and a copy of the bytes from the body's offset on.
 */
public class Beacon {
	
	private DatagramHeader header;
	private byte[] body;
	
	public Beacon(DatagramHeader header, byte[] data, int offset) {
		this.header = header;
		// Copied, as the receive buffer is reused for the next datagram.
		body = MCastTools.getBytes(data, offset, data.length - offset);
	}

}
