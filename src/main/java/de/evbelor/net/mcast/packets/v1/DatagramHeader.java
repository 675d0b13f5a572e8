package de.evbelor.net.mcast.packets.v1;

import de.evbelor.net.mcast.utils.DataContainer;
import de.evbelor.net.mcast.utils.MCastTools;

import java.net.DatagramPacket;

/**
 * The 12-byte v1 header: magic at 0, version (1) at 1, command at 2 (2 is a beacon). Only the
 * command is read here; MulticastThread checks the version itself.
 */
public class DatagramHeader extends DataContainer {
	
	public DatagramHeader(DatagramPacket p) {
		byte[] input = p.getData();
		int offset = p.getOffset();
		setProperty("hCommand", MCastTools.getShort(input, offset + 2));
	}
	
	public short getCommand() {
		return getPropertyShort("hCommand");
	}

}
