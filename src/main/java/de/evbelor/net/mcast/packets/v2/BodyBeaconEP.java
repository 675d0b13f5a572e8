package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.DataContainer;
import de.evbelor.net.mcast.utils.MCastTools;

import java.nio.charset.StandardCharsets;

/**
 * The body of a v2 beacon, 41 bytes after the header:
 * bPortHttp at 0 (2 bytes), bSerialNr at 2 (4 bytes, an unsigned number), bVersion at 6 (3 bytes,
 * major, minor, patch) and bName at 9 (32 bytes of UTF-8, padded with zeros).
 */
public class BodyBeaconEP extends DataContainer {
	
	public static final int LENGTH = 41;
	
	/**
	 * Reads the same layout that getBytes writes, so input needs at least offset + LENGTH bytes.
	 */
	public BodyBeaconEP(byte[] input, int offset) {
		setProperty("bPortHttp", MCastTools.getShort(input, offset + 0));
		setProperty("bSerialNr", MCastTools.getBytes(input, offset + 2, 4));
		setProperty("bVersion", MCastTools.getBytes(input, offset + 6, 3));
		String name = new String(input, offset + 9, 32, StandardCharsets.UTF_8);
		// The name ends at the first zero of its padding.
		setProperty("bName", name.indexOf(0) < 0 ? name : name.substring(0, name.indexOf(0)));
	}
	
	/**
	 * An empty body: port 0, serial number 0, version 0.0.0 and no name.
	 */
	public BodyBeaconEP() {
		this(new byte[LENGTH], 0);
	}
	
	public String getSerialNrString() {
		long nr = 0;
		for (byte b : getPropertyByteArray("bSerialNr")) {
			nr = (nr << 8) | (b & 0xFF);
		}
		return String.valueOf(nr);
	}
	
	public String getCompleteVersion() {
		byte[] v = getPropertyByteArray("bVersion");
		return (v[0] & 0xFF) + "." + (v[1] & 0xFF) + "." + (v[2] & 0xFF);
	}
	
	public byte[] getBytes() {
		byte[] ret = new byte[LENGTH];
		MCastTools.setShort(getPropertyShort("bPortHttp"), ret, 0);
		MCastTools.setBytes(getPropertyByteArray("bSerialNr"), ret, 2, 4);
		MCastTools.setBytes(getPropertyByteArray("bVersion"), ret, 6, 3);
		// A name longer than 32 bytes is cut off.
		MCastTools.setBytes(getPropertyString("bName").getBytes(StandardCharsets.UTF_8), ret, 9, 32);
		return ret;
	}

}
