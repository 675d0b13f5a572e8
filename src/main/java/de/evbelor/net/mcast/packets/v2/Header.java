/*
 * Maps a 22-byte packet header to named properties and back. One constructor reads the fields from
 * a byte array at a given offset, and getInstance builds a default header for a command and source
 * type. getBytes writes the stored properties into a new 22-byte array at the same offsets the
 * parser reads.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.DataContainer;
import de.evbelor.net.mcast.utils.MCastTools;

public class Header extends DataContainer  {
	
	
	
	/**
	 * The fields span offset to offset+21, so input needs at least 22 bytes from offset. Single
	 * bytes are masked with 0xFF so they are stored as 0 to 255 rather than negative.
	 */
	public Header(byte[] input, int offset) {
		setProperty("hMagic", input[offset + 0] & 0xFF);
		System.out.println(input[offset + 0] & 0xFF);
		
		setProperty("hVersion", input[offset + 1] & 0xFF);
		setProperty("hCommand", MCastTools.getShort(input, offset + 2));
		setProperty("hMac", MCastTools.getBytes(input, offset + 6, 6));
		setProperty("hType", MCastTools.getShort(input, offset + 12));
		setProperty("hIP", MCastTools.getBytes(input, offset + 14, 4));
		setProperty("hNetmask", MCastTools.getBytes(input, offset + 18, 4));
	}
	public Header(){
	}
	/**
	 * The defaults are a zero MAC, a zero netmask and the loopback IP 127.0.0.1.
	 */
	public static Header getInstance(short cmd, short srcType){
		Header header=new Header();
		header.setProperty("hMagic", (byte) 3);
		header.setProperty("hVersion", (byte) 2);
		header.setProperty("hCommand", cmd);
		header.setProperty("hMac", new byte[6]);
		header.setProperty("hType", srcType);
		header.setProperty("hIP", new byte[]{(byte) 127, (byte) 0, (byte) 0, (byte) 1});
		header.setProperty("hNetmask", new byte[4]);
		return header;
	}
	public byte[] getBytes(){
		// Any byte the setters below do not write stays zero, because Java zero-fills new arrays.
		byte[] ret=new byte[22];
		ret[0] = getPropertyByte("hMagic");
		ret[1] = getPropertyByte("hVersion");
		MCastTools.setShort(getPropertyShort("hCommand"), ret, 2);
		MCastTools.setBytes(getPropertyByteArray("hMac"), ret, 6, 6);
		MCastTools.setShort(getPropertyShort("hType"), ret, 12);
		MCastTools.setBytes(getPropertyByteArray("hIP"), ret, 14, 4);
		MCastTools.setBytes(getPropertyByteArray("hNetmask"), ret, 18, 4);
		return ret;
	}

}
