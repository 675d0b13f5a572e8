/*
 * Receives datagrams from a multicast group on every usable network interface, checks byte 1 of
 * each for the packet format version, and passes the parsed beacons and config datagrams to the
 * registered DatagramListener objects. The constructor opens the sockets and starts the listener
 * threads at once, so datagrams can be dispatched before start() is called. sendBytes writes one
 * packet to the group on every socket and backs both the periodic beacons and the delayed replies
 * to discover requests. interrupt() is the shutdown path: it closes each socket, so a listener
 * blocked in receive wakes up, leaves the group and stops the beacons.
 */
package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v1.DatagramHeader;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens one MulticastSocket per non-loopback, multicast-capable interface, each read by its own
 * listener thread. run() only starts the beacons when sendBeacons is set; this thread's interrupt
 * flag serves as the stop signal the listener and beacon threads poll.
 */
public class MulticastThread extends Thread {
	
	public static final String DEFAULT_IP = "239.192.168.27";
	public static final int DEFAULT_PORT = 1735;
	
	/**
	 * Set by the static initializer below; stays null if the name lookup fails.
	 */
	public static InetAddress DEFAULT_GROUP_ADDRESS = null;
	
	/**
	 * Index-aligned with listenerThread: interrupt() closes sockets.get(i) next to
	 * listenerThread[i].
	 */
	private ArrayList<MulticastSocket> sockets = new ArrayList<MulticastSocket>();
	// Copy-on-write: listener threads iterate it while add/removeListener change it.
	private CopyOnWriteArrayList<DatagramListener> listeners = new CopyOnWriteArrayList<DatagramListener>();
	
	/**
	 * Written into every beacon datagram this object sends.
	 */
	private short ownerType = 0;
	
	private InetAddress inetAddress;
	private int port;
	
	private boolean sendBeacons = true;
	private Thread beaconThread = null;
	/**
	 * Sends one beacon, then sleeps 30 s, until this MulticastThread is interrupted. stopBeacons
	 * interrupts the beacon thread itself, and the sleep then throws. If that interrupt lands
	 * during a send, the next sleep throws at once, so the loop still ends.
	 */
	private Runnable beaconSender = new Runnable(){


		@Override
		public void run() {
			while(!MulticastThread.this.isInterrupted()){
				MulticastThread.this.sendBytes(EpDatagram.getBeaconDatagram(ownerType).getBytes());
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					break;
				}
			}			
		}

	};
	
	static {
		try {
			DEFAULT_GROUP_ADDRESS = InetAddress.getByName(DEFAULT_IP);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	
	
	private Thread[] listenerThread;
	
	@Override
	public void interrupt() {
		super.interrupt();		
		// Closing the socket makes a blocked receive throw, and the listener loop then sees
		// isClosed() and exits. Interrupting the thread alone would not end a receive call.
		for(int i=0; listenerThread != null && i<listenerThread.length; i++){
			System.out.println("INTERRUPTING LISTENER");
			listenerThread[i].interrupt();
			sockets.get(i).close();
		}
	}
	
	public MulticastThread(InetAddress address, int port, short type, boolean sendBeacons) {
		ownerType = type;
		inetAddress = address;
		this.port = port;
		this.sendBeacons = sendBeacons;
		
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				if (iface.isLoopback() || !iface.supportsMulticast()) {
					continue;
				}
				try {
					// MulticastSocket enables address reuse, so every socket can bind the same
					// port. An interface whose socket cannot be created or bound is skipped.
					MulticastSocket mcs = new MulticastSocket(port);
					mcs.setNetworkInterface(iface);
					sockets.add(mcs);
					System.out.println("bound multicast socket to " + iface.getDisplayName());
				} catch (Exception e) {
					continue;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// One listener thread per socket, named after its interface. Listeners added after
		// construction miss any datagrams that arrive before addListener.
		listenerThread = new Thread[sockets.size()];
		for(int i=0; i<sockets.size(); i++){
			try {
				listenerThread[i] = new Thread(new MulticastListener(sockets.get(i)), "MulticastSocket_"+sockets.get(i).getNetworkInterface().getDisplayName());
				listenerThread[i].start();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds one packet for the configured group and port and sends it on every socket. A failure
	 * on one interface is logged and the rest are still tried. With no sockets, nothing is sent.
	 */
	public void sendBytes(byte[] b){

		System.out.println("sendBytes(byte[]) " + sockets.size() );
		DatagramPacket dp = new DatagramPacket(b, b.length, inetAddress, port);
		Iterator<MulticastSocket> msit = sockets.iterator();
		while (msit.hasNext()) {
			MulticastSocket mcs = msit.next();
			NetworkInterface ni = null;
			try {
				ni = mcs.getNetworkInterface();
				mcs.send(dp);				
			} catch (Exception e) {
				System.err.println("failed to send on interface: " + (null == ni ? "" : ni.getDisplayName()) + ": " + e.getMessage());
			}
		}
	}
	
		
	@Override
	public void run() {
		if (sendBeacons) {
			startBeacons();
		}
	}
	
	
	public void startBeacons(){
		// A live beacon thread is stopped first, so at most one beacon loop runs per object.
		if (beaconThread != null && beaconThread.isAlive()){		
			stopBeacons();
		}
		beaconThread = new Thread(beaconSender);
		beaconThread.start();
	}
	
	public void stopBeacons(){
		if(beaconThread != null){
			beaconThread.interrupt();
			beaconThread = null;
		}
	}

	class MulticastListener implements Runnable {
		MulticastSocket socket;
		
		public MulticastListener(MulticastSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				System.out.println("Listening on interface "+socket.getNetworkInterface().getDisplayName());
				// If the join fails, it is only logged and the loop still runs.
				socket.joinGroup(inetAddress);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// One 1024-byte buffer is reused for every receive; bytes beyond 1024 in a datagram
			// are dropped.
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			while (!MulticastThread.this.isInterrupted() && !socket.isClosed()) {
				System.out.println("isInterrupted: "+MulticastThread.this.isInterrupted());
				System.out.println("closed: "+socket.isClosed());
				try {
					socket.receive(p);
				} catch (IOException e) {
					// p still holds the previous datagram, so nothing is dispatched.
					System.err.println(e.getMessage());
					continue;
				}
				
				try {
					// Byte 1 holds the format version: 1 and 2 are parsed and other values are
					// ignored. A handler exception is caught here, so one bad datagram does not
					// end the listener.
					switch(p.getData()[1]){
						case 1:
							gotDatagramV1(p);
							break;
						case 2:
							gotDatagramV2(p);
							break;
						default:
							break;
					}
				} catch (Exception e2) {					
					e2.printStackTrace();
				}
			
			}	
			
			System.out.println("Finished MulticastListener");
			
			try{
				// The first listener to exit stops beacons for the whole object.
				stopBeacons();
				socket.leaveGroup(inetAddress);								
			} catch (IOException e1){
				e1.printStackTrace();
			}
			
		}
	}
	
	private LinkedList<Integer> jsonUniquePacketNoHistory = new LinkedList<Integer>();
	
	private void gotDatagramV1(DatagramPacket p) {
		
			DatagramHeader dh = new DatagramHeader(p);
			switch (dh.getCommand()) {

			case 2: // Beacon
				// The beacon body starts at offset 12 of the buffer, after the v1 header.
				Beacon b = new Beacon(dh, p.getData(), 12);
				gotBeaconV1(b);
			break;

			default:
				break;
			}
		
	}
	
	private void gotBeaconV1(Beacon b) {
		Iterator<DatagramListener> dlit = listeners.iterator();
		while (dlit.hasNext()) {
			dlit.next().receivedBeacon(b);
		}
	}

	
	
	private void gotDatagramV2(DatagramPacket p) throws Exception{
		EpDatagram datagram;
		try {
			// Parses only the received length, not the whole buffer. A datagram that fails to
			// parse is logged and dropped.
			datagram = new EpDatagram(p.getData(), 0, p.getLength());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		switch (datagram.getHeader().getPropertyShort("hCommand")) {
		//DISCOVER DATAGRAM
		case 1:
			//Beacon with delay (avoid network storm)
			new Thread() {   

				public void run() {   
                    //Waiting randomly up to 3 seconds
					try {
						// nextInt(3000) gives a delay of 0 to 2999 ms, and every discover request
						// starts its own reply thread.
						Thread.sleep(new Random().nextInt(3000));
					} catch (InterruptedException e) {
						// Catching the exception clears the flag, so it is set again to skip the
						// send below.
						interrupt();
					}
					if (!isInterrupted()){
						EpDatagram dg = EpDatagram.getBeaconDatagram(ownerType);
						if(dg != null){
							sendBytes(dg.getBytes());
						}
					}
				}   
			}.start();
			break;

		//BEACON DATAGRAM	
		case 2:				
			// Beacons are passed on only for these hType values; others are dropped.
			switch(datagram.getHeader().getPropertyShort("hType")){
			case 2:
			case 4:
			case 0x0100:
			case 0x0400:
			case 0x0800:
			case 0x1000:
			case 0x2000:
				gotBeaconV2(datagram);
				break;
			default:
				break;
			}
			break;
			
		//CONFIG DATAGRAM	
		case 4:				
			Iterator<DatagramListener> dlitC = listeners.iterator();
			while (dlitC.hasNext()) {
				try {
					// Each listener gets the sender's address and port so it can reply. An
					// exception in one listener does not keep the config from the others.
					dlitC.next().receivedConfig(datagram, p.getAddress(), p.getPort());				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			
		// Commands 5, 6 and 7 are accepted and ignored.
		case 5:				
			
			break;

		case 6:		
			
			break;
			
		case 7:		
			
			break;
			
		//JSON DATAGRAM	
		case 8:
					
            throw new Exception("BodyJSON missing");
            

		default:
			datagram.getHeader().getPropertyShort("hCommand");
			break;
		}
	}
	
		

	private void gotBeaconV2(EpDatagram b) {
		Iterator<DatagramListener> dlit = listeners.iterator();
		while (dlit.hasNext()) {
			dlit.next().receivedBeacon(b);
		}
	}
	
	/**
	 * Listeners are called from every listener thread, so callbacks can run at the same time on
	 * several interfaces.
	 */
	public synchronized void addListener(DatagramListener dl) {
		listeners.add(dl);
	}

	public synchronized void removeListener(DatagramListener dl) {
		listeners.remove(dl);
	}
	
	

}
