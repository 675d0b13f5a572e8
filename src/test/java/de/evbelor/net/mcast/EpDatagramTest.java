/*
 * Round-trips a built v2 beacon through its bytes and checks that short input is rejected; every
 * datagram here comes from EpDatagram's factories, so no network is used.
 */
package de.evbelor.net.mcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.evbelor.net.mcast.packets.v2.BodyBeaconEP;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import org.junit.Test;

public class EpDatagramTest {

	@Test
	public void beaconKeepsHeaderAndBodyFieldsThroughItsBytes() {
		EpDatagram dg = EpDatagram.getBeaconDatagram((short) 0x0800);
		dg.getHeader().setProperty("hMac", new byte[]{1, 2, 3, 4, 5, 6});
		dg.getHeader().setProperty("hIP", new byte[]{10, 0, 0, 7});
		BodyBeaconEP body = (BodyBeaconEP) dg.getBody();
		// 40000 doesn't fit a signed short: it is stored as -25536 and read back through & 0xffff.
		body.setProperty("bPortHttp", (short) 40000);
		body.setProperty("bName", "Stage left");
		// Big-endian 0x0001E240, which getSerialNrString turns into 123456.
		body.setProperty("bSerialNr", new byte[]{0, 1, (byte) 0xE2, 0x40});
		// (byte) 200 is -56; getCompleteVersion masks each byte, giving 2.10.200.
		body.setProperty("bVersion", new byte[]{2, 10, (byte) 200});

		byte[] bytes = dg.getBytes();
		EpDatagram back = new EpDatagram(bytes, 0, bytes.length);
		assertEquals(3, back.getHeader().getPropertyByte("hMagic"));
		assertEquals(2, back.getHeader().getPropertyByte("hVersion"));
		assertEquals(2, back.getHeader().getPropertyShort("hCommand"));
		assertEquals(0x0800, back.getHeader().getPropertyShort("hType"));
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, back.getHeader().getPropertyByteArray("hMac"));
		// getByAddress gives an address without a host name, so toString starts with a slash.
		assertEquals("/10.0.0.7", back.getHeader().getInetAddress("hIP").toString());
		BodyBeaconEP b = (BodyBeaconEP) back.getBody();
		assertEquals(40000, b.getPropertyShort("bPortHttp") & 0xffff);
		assertEquals("Stage left", b.getPropertyString("bName"));
		assertEquals("123456", b.getSerialNrString());
		assertEquals("2.10.200", b.getCompleteVersion());
	}

	@Test
	public void datagramCutShortThrows() {
		// A beacon is 22 + 41 = 63 bytes: 21 fails the header check and 62 fails the body check.
		byte[] bytes = EpDatagram.getBeaconDatagram((short) 2).getBytes();
		// Shorter than the header, and a beacon without the whole body.
		assertThrows(IllegalArgumentException.class, () -> new EpDatagram(bytes, 0, 21));
		assertThrows(IllegalArgumentException.class, () -> new EpDatagram(bytes, 0, bytes.length - 1));
	}

}
