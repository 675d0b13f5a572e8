package de.evbelor.net.mcast.packets.v1;

import de.evbelor.net.mcast.utils.DataContainer;
import de.evbelor.net.mcast.utils.MCastTools;

import java.net.DatagramPacket;

/**
 * The 12-byte v1 header: magic at 0, version (1) at 1, command at 2 (2 is a beacon). The
 * remaining bytes are not read here.
 */
public class DatagramHeader extends DataContainer {
	
	public DatagramHeader(DatagramPacket p) {
		byte[] input = p.getData();
		int offset = p.getOffset();
		setProperty("hMagic", input[offset + 0] & 0xFF);
		setProperty("hVersion", input[offset + 1] & 0xFF);
		setProperty("hCommand", MCastTools.getShort(input, offset + 2));
	}
	
	public short getCommand() {
		return getPropertyShort("hCommand");
	}

}
