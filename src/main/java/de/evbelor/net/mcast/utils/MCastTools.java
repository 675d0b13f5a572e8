package de.evbelor.net.mcast.utils;

/**
 * Byte helpers for the packet layouts. Shorts are in network byte order (big-endian).
 */
public class MCastTools {
	
	public static short getShort(byte[] b, int offset) {
		return (short) (((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF));
	}
	
	public static byte[] getBytes(byte[] b, int offset, int length) {
		byte[] ret = new byte[length];
		System.arraycopy(b, offset, ret, 0, length);
		return ret;
	}
	
	public static void setShort(short value, byte[] b, int offset) {
		b[offset] = (byte) (value >> 8);
		b[offset + 1] = (byte) value;
	}
	
	/**
	 * Copies at most length bytes of from to offset in to; a shorter from leaves the rest as it was.
	 */
	public static void setBytes(byte[] from, byte[] to, int offset, int length) {
		System.arraycopy(from, 0, to, offset, Math.min(from.length, length));
	}

}
