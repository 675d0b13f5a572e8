package de.evbelor.net.mcast.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Named properties of a packet part. Numbers may be stored as any Number type (a parsed Header
 * holds hMagic as an int, a built one as a byte); the getters narrow them to the type asked for.
 */
public class DataContainer {
	
	private HashMap<String, Object> properties = new HashMap<String, Object>();
	
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
	
	public byte getPropertyByte(String name) {
		return ((Number) properties.get(name)).byteValue();
	}
	
	public short getPropertyShort(String name) {
		return ((Number) properties.get(name)).shortValue();
	}
	
	public byte[] getPropertyByteArray(String name) {
		return (byte[]) properties.get(name);
	}
	
	public String getPropertyString(String name) {
		return (String) properties.get(name);
	}
	
	/**
	 * The address property (4 bytes for IPv4) as an InetAddress, or null when no address has its length.
	 */
	public InetAddress getInetAddress(String name) {
		try {
			return InetAddress.getByAddress(getPropertyByteArray(name));
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	}

}
