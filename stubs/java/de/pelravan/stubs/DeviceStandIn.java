package de.pelravan.stubs;

import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v2.BodyBeaconEP;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Stand-in for a DMX gateway device, which is hardware that can't be had here. It joins
 * MulticastThread's default group and port on every multicast interface of the network namespace
 * it runs in, and answers each v2 discover datagram with one beacon: its device type, the IPv4
 * address and MAC of the first such interface, and the name, serial number, version and HTTP port
 * it was given. Run it only inside a network namespace made for the run (stubs/netns).
 *
 * java -cp target/classes:target/test-classes de.pelravan.stubs.DeviceStandIn TYPE NAME SERIALNR VERSION HTTPPORT
 */
public class DeviceStandIn extends Thread {
	
	private MulticastSocket socket;
	private byte[] beacon;
	
	public DeviceStandIn(short type, String name, long serialNr, String version, int httpPort) throws IOException {
		socket = new MulticastSocket(MulticastThread.DEFAULT_PORT);
		NetworkInterface out = null;
		for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (iface.isLoopback() || !iface.supportsMulticast()) {
				continue;
			}
			socket.joinGroup(new InetSocketAddress(MulticastThread.DEFAULT_GROUP_ADDRESS, MulticastThread.DEFAULT_PORT), iface);
			if (out == null) {
				out = iface;
			}
		}
		socket.setNetworkInterface(out);
		
		EpDatagram dg = EpDatagram.getBeaconDatagram(type);
		dg.getHeader().setProperty("hMac", out.getHardwareAddress());
		for (InetAddress a : Collections.list(out.getInetAddresses())) {
			if (a instanceof Inet4Address) {
				dg.getHeader().setProperty("hIP", a.getAddress());
			}
		}
		BodyBeaconEP body = (BodyBeaconEP) dg.getBody();
		body.setProperty("bPortHttp", (short) httpPort);
		body.setProperty("bName", name);
		body.setProperty("bSerialNr", ByteBuffer.allocate(4).putInt((int) serialNr).array());
		String[] v = version.split("\\.");
		body.setProperty("bVersion", new byte[]{(byte) Integer.parseInt(v[0]), (byte) Integer.parseInt(v[1]), (byte) Integer.parseInt(v[2])});
		beacon = dg.getBytes();
	}
	
	@Override
	public void run() {
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		while (!socket.isClosed()) {
			try {
				socket.receive(p);
				// Byte 1 is 2 for v2, command 1 is a discover.
				if (p.getData()[1] == 2 && new EpDatagram(p.getData(), 0, p.getLength()).getHeader().getPropertyShort("hCommand") == 1) {
					System.out.println("discover from " + p.getAddress() + ", sending beacon");
					socket.send(new DatagramPacket(beacon, beacon.length, MulticastThread.DEFAULT_GROUP_ADDRESS, MulticastThread.DEFAULT_PORT));
				}
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	}
	
	public void close() {
		socket.close();
	}
	
	public static void main(String[] args) throws IOException {
		new DeviceStandIn(Integer.decode(args[0]).shortValue(), args[1], Long.parseLong(args[2]), args[3], Integer.parseInt(args[4])).start();
	}

}
