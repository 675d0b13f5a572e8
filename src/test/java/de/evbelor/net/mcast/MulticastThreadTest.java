/*
 * Starts MulticastThread instances on the default group and port, sends datagrams to that group
 * from a separate socket, and checks what a shared Recorder gets. Each test starts its threads
 * through start, which registers the Recorder, and polls the Recorder's lists with await; stop
 * interrupts whatever threads the test started.
 */
package de.evbelor.net.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.packets.v2.Header;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * Runs in the test JVM's own network namespace (stubs/netns), so nothing leaves this machine.
 */
public class MulticastThreadTest {

	private MulticastThread owner;
	private MulticastThread receiver;
	private Recorder recorded = new Recorder();

	/** Keeps what a listener gets: beacon types, config senders and v1 beacons. */
	static class Recorder implements DatagramListener {
		/**
		 * Copy-on-write lists, as listener threads add to them while the test thread reads them.
		 */
		List<Short> beaconTypes = new CopyOnWriteArrayList<Short>();
		List<String> configs = new CopyOnWriteArrayList<String>();
		List<Beacon> v1Beacons = new CopyOnWriteArrayList<Beacon>();

		public void receivedBeacon(EpDatagram b) {
			beaconTypes.add(b.getHeader().getPropertyShort("hType"));
		}
		public void receivedBeacon(Beacon b) {
			v1Beacons.add(b);
		}
		public void receivedConfig(EpDatagram b, InetAddress srcAddr, int srcPort) {
			configs.add(b.getHeader().getPropertyShort("hCommand") + " " + srcAddr.getHostAddress() + ":" + srcPort);
		}
		public void receivedJSON(EpDatagram b, InetAddress srcAddr, int srcPort) {
		}
	}

	@After
	public void stop() {
		// Either field may be null when a test started only one thread or its start threw.
		for (MulticastThread t : new MulticastThread[]{owner, receiver}) {
			if (t != null) {
				t.interrupt();
			}
		}
	}

	private MulticastThread start(short type, boolean sendBeacons) throws Exception {
		MulticastThread t = new MulticastThread(InetAddress.getByName(MulticastThread.DEFAULT_IP), MulticastThread.DEFAULT_PORT, type, sendBeacons);
		t.addListener(recorded);
		t.start();
		// Each listener thread joins the group on its own after the constructor returns.
		Thread.sleep(300);
		return t;
	}

	/** Sends from an ephemeral port on the namespace's first multicast interface; returns that port. */
	public static int send(byte[] b) throws Exception {
		try (MulticastSocket s = new MulticastSocket()) {
			for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!iface.isLoopback() && iface.supportsMulticast()) {
					s.setNetworkInterface(iface);
					break;
				}
			}
			s.send(new DatagramPacket(b, b.length, MulticastThread.DEFAULT_GROUP_ADDRESS, MulticastThread.DEFAULT_PORT));
			// Returned so a test can match the source port a listener reports.
			return s.getLocalPort();
		}
	}

	private static void await(List<?> list, int size) throws InterruptedException {
		// Polls for up to 100 × 50 ms = 5 s and returns quietly on timeout, leaving the failure to
		// the caller's assertion.
		for (int i = 0; i < 100 && list.size() < size; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void listenerGetsAcceptedBeaconsConfigAndV1Beacons() throws Exception {
		owner = start((short) 8, false);
		// With the owner at type 8, the test expects 0x0400 to be passed on and 0x0003 to be
		// dropped.
		send(EpDatagram.getBeaconDatagram((short) 0x0003).getBytes());
		send(EpDatagram.getBeaconDatagram((short) 0x0400).getBytes());
		await(recorded.beaconTypes, 1);
		assertTrue(recorded.beaconTypes.contains((short) 0x0400));
		assertFalse(recorded.beaconTypes.contains((short) 0x0003));

		// A bare header with command 4; the Recorder formats it as command, sender address and
		// port, which the pattern checks against the port send returned.
		int port = send(Header.getInstance((short) 4, (short) 2).getBytes());
		await(recorded.configs, 1);
		assertTrue(recorded.configs.get(0), recorded.configs.get(0).matches("4 10\\.201\\.0\\.\\d:" + port));

		// v1: magic, version 1, command 2 (beacon), then the rest of the 12-byte header and a body.
		byte[] v1 = new byte[20];
		v1[1] = 1;
		// The command is read big-endian from bytes 2 and 3, so 0 and 2 give command 2.
		v1[3] = 2;
		send(v1);
		await(recorded.v1Beacons, 1);
		assertFalse(recorded.v1Beacons.isEmpty());
	}

	@Test
	public void discoverIsAnsweredWithTheOwnersBeacon() throws Exception {
		owner = start((short) 0x1000, false);
		// Both threads share the Recorder, so the test only checks that a beacon of the owner's
		// type arrives after the discover.
		receiver = start((short) 8, false);
		send(EpDatagram.getDiscoverDatagram((short) 0x0800).getBytes());
		// The answer comes after a random delay of up to 3 seconds.
		await(recorded.beaconTypes, 1);
		assertTrue(recorded.beaconTypes.contains((short) 0x1000));
	}

	@Test
	public void startSendsBeaconsWhenAsked() throws Exception {
		// Started first, so it is listening before the owner sends.
		receiver = start((short) 8, false);
		owner = start((short) 0x2000, true);
		await(recorded.beaconTypes, 1);
		assertTrue(recorded.beaconTypes.contains((short) 0x2000));
	}

	@Test
	public void interruptEndsListenersWithoutDeliveringAgain() throws Exception {
		owner = start((short) 8, false);
		send(Header.getInstance((short) 4, (short) 2).getBytes());
		await(recorded.configs, 1);
		// Lets any further copies of the config arrive, so the count taken next is final.
		Thread.sleep(500);
		int delivered = recorded.configs.size();
		owner.interrupt();
		// Waits up to 5 s for each thread named MulticastSocket_, which the test expects to end
		// after the interrupt.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("MulticastSocket_")) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
		assertEquals(delivered, recorded.configs.size());
	}

}
