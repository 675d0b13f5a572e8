package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.net.InetAddress;

/**
 * Gets what a MulticastThread receives: v2 beacons of an accepted type, v1 beacons, and config
 * and JSON datagrams with the address and port they came from.
 */
public interface DatagramListener {
	
	public void receivedBeacon(EpDatagram b);
	
	public void receivedBeacon(Beacon b);
	
	public void receivedConfig(EpDatagram b, InetAddress srcAddr, int srcPort);
	
	public void receivedJSON(EpDatagram b, InetAddress srcAddr, int srcPort);

}
