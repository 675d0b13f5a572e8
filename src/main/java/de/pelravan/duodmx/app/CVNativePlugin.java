/*
 * Handles JavaScript actions for device discovery, screen orientation and a stored fullscreen
 * setting. START_DISCOVERY builds a MulticastThread on the default group and port without periodic
 * beacons. It adds a listener that turns each v2 beacon into a JSON object, which it sends on the
 * saved callback and keeps open. A background thread then takes a Wi-Fi multicast lock, starts the
 * thread and sends one discover datagram. stopDiscovery interrupts the thread and releases the
 * lock. Both fields are guarded by this object's monitor, which the starter thread also takes.
 */
package de.pelravan.duodmx.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;

import de.evbelor.net.mcast.DatagramListener;
import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.BodyBeaconEP;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVNativePlugin extends CordovaPlugin {
	
	
	private MulticastThread mcast;
	private CallbackContext discoveryCallback = null;
	
	private WifiManager.MulticastLock lock;
	
	/**
     * Constructor.
     */
    public CVNativePlugin() {
        System.out.println("CVNativePlugin constructor...");
    }

	/**
	 * Each action is tested on its own, and true is returned for any action, known or not.
	 * START_DISCOVERY sends no result at once. The callback is stored after startDiscovery
	 * returns, and results come later through it.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if ("hello".equals(action)) {
	            callbackContext.success("Plugin says HELLO!");
	        }
		if ("START_DISCOVERY".equals(action)){
			startDiscovery();
			discoveryCallback = callbackContext;
	    }
		if ("STOP_DISCOVERY".equals(action)){
			stopDiscovery();
			discoveryCallback = null;
	    }
		if ("SET_ORIENTATION".equals(action)){
			// An unknown orientation string is ignored. A missing argument makes getString throw
			// JSONException out of execute.
			if ("FREE".equals(args.getString(0))){
				setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			if ("LANDSCAPE".equals(args.getString(0))){
				setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			if ("PORTRAIT".equals(args.getString(0))){
				setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		if ("SET_FULLSCREEN".equals(action)){
			setFullscreenMode(args.getBoolean(0));
		}
		if ("TEST".equals(action)) {
			
			callbackContext.success("Plugin says HELLO!");
	    }
		
		return true;
	}
	
	private void performTest(){
		
	}
	
	public void startDiscovery(){	
		// A running discovery is stopped first, so its thread and lock are not left behind.
		stopDiscovery();
		initDiscovery();
	}
	
	/**
	 * Synchronized with the starter thread's block, so a lock cannot be taken after this has
	 * released it. Calling it when nothing runs does nothing.
	 */
	public synchronized void stopDiscovery(){
		if (mcast != null){
			mcast.interrupt();
			mcast = null;
		}
		if (lock != null){
			lock.release();
			lock = null;
		}
	}
	
	public void setScreenOrientation(int screenOrientation){
		cordova.getActivity().setRequestedOrientation(screenOrientation);
	}
	
	public void setFullscreenMode(boolean enabled){
		// Stored under fullscreen_mode in the private CVMobileApp preferences; commit() writes
		// before returning.
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences("CVMobileApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("fullscreen_mode", enabled);
		editor.commit();		
	}
	
	private void initDiscovery(){
		try {
			// sendBeacons is false, so this device sends no periodic beacons; it only sends the
			// discover datagram below.
			mcast = new MulticastThread(InetAddress.getByName(MulticastThread.DEFAULT_IP), MulticastThread.DEFAULT_PORT, (short)8,false);
			mcast.addListener(new DatagramListener(){

				@Override
				public void receivedBeacon(EpDatagram b) {
					// Read once: STOP_DISCOVERY may clear the field while this runs.
					CallbackContext callback = discoveryCallback;
					if (callback != null){
						System.out.println("RECEIVED BEACON EpDatagram FROM "+b.getHeader().getInetAddress("hIP"));
						BodyBeaconEP body = (BodyBeaconEP)b.getBody();
						try{
							JSONObject obj = new JSONObject();
							// InetAddress.toString() gives hostname/address, with an empty
							// hostname when none is known.
							obj.put("host", b.getHeader().getInetAddress("hIP").toString());
							// The mask reads the signed short as unsigned: a stored -1 becomes
							// 65535, and 8080 stays 8080.
							obj.put("port", body.getPropertyShort("bPortHttp") & 0xffff);
							obj.put("name", body.getPropertyString("bName"));
							obj.put("sernr", body.getSerialNrString());
							obj.put("version", body.getCompleteVersion());
							PluginResult dataResult = new PluginResult(PluginResult.Status.OK, obj);
				            // Keeps the JavaScript callback open so each further beacon also
				            // reaches it.
				            dataResult.setKeepCallback(true);
				            callback.sendPluginResult(dataResult);
						} catch (JSONException e){
							e.printStackTrace();
						} 
					}		
				}

				@Override
				public void receivedBeacon(Beacon b) {
										
				}

				@Override
				public void receivedConfig(EpDatagram b, InetAddress srcAddr,
						int srcPort) {
					
				}

				@Override
				public void receivedJSON(EpDatagram b, InetAddress srcAddr,
						int srcPort) {
					
				}
				
			});
			
			

			// Captured so the starter thread can tell whether this discovery is still the current
			// one.
			final MulticastThread thread = mcast;
			new Thread() {   

				public void run() {  
					synchronized (CVNativePlugin.this) {
						// Stopped or started again before this ran: nothing to lock or start.
						if (mcast != thread) return;
						WifiManager wifi = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
						if(wifi != null){
							// Without a multicast lock, Android Wi-Fi can filter out incoming
							// multicast packets.
							lock = wifi.createMulticastLock("WifiDevices");
							lock.acquire();					
						}
						mcast.start();
					}
					System.out.println("SENDING DISCOVERY DATAGRAM");
					// Sent outside the monitor, on the captured thread, so a concurrent stop
					// clearing mcast does not affect this call.
					thread.sendBytes(EpDatagram.getDiscoverDatagram((short)0x0800).getBytes());	
				}   
			}.start();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
						
	}
	
	
	@Override
    public void onDestroy(){
    	// Ends a running discovery and releases its lock.
    	stopDiscovery();
    	if(lock != null){
    		lock.release();
    	}
    }
	
}
