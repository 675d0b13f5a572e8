package de.pelravan.duodmx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;

import de.evbelor.net.mcast.MulticastThreadTest;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.pelravan.dmxgateway.DMXGateway;
import de.pelravan.dmxgateway.DMXGatewayTest;
import de.pelravan.stubs.DeviceStandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The plug-in as Cordova's exec reaches it in the started app. Runs in the test JVM's own network
 * namespace (stubs/netns), beside the device stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CVNativePluginTest {

	private ActivityController<DMXGateway> controller;
	private CordovaPlugin plugin;
	private List<String> results = new CopyOnWriteArrayList<String>();
	private CallbackContext callback;

	@Before
	public void start() throws Exception {
		controller = Robolectric.buildActivity(DMXGateway.class).setup();
		plugin = DMXGatewayTest.appView(controller.get()).getPluginManager().getPlugin("CVNativePlugin");
		callback = new CallbackContext("CVNativePlugin1", DMXGatewayTest.appView(controller.get())) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result.getMessage());
			}
		};
	}

	@After
	public void stop() throws Exception {
		plugin.execute("STOP_DISCOVERY", new JSONArray(), callback);
	}

	private void execute(String action, Object... args) throws JSONException {
		assertTrue(plugin.execute(action, new JSONArray(args), callback));
	}

	/**
	 * The plug-in's multicast lock, or null. The test holds each lock it checks: Robolectric's
	 * active-lock count also drops when a dropped lock is finalized, so it can't be read here.
	 */
	private WifiManager.MulticastLock lock() throws Exception {
		java.lang.reflect.Field f = CVNativePlugin.class.getDeclaredField("lock");
		f.setAccessible(true);
		return (WifiManager.MulticastLock) f.get(plugin);
	}

	/** Waits until discovery's own thread has taken its lock. */
	private WifiManager.MulticastLock awaitLock() throws Exception {
		for (int i = 0; i < 100 && lock() == null; i++) {
			Thread.sleep(50);
		}
		return lock();
	}

	/** A stopped discovery leaves no listener thread running. */
	private static void assertListenersEnd() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("MulticastSocket_")) {
				t.join(5000);
				assertFalse(t.getName(), t.isAlive());
			}
		}
	}

	@Test
	public void helloAndTestSayHello() throws Exception {
		execute("hello");
		execute("TEST");
		assertEquals(Arrays.asList("\"Plugin says HELLO!\"", "\"Plugin says HELLO!\""), results);
	}

	@Test
	public void discoveryReportsAcceptedDevicesUntilStopped() throws Exception {
		DeviceStandIn[] devices = {
			new DeviceStandIn((short) 0x0800, "Desk", 4711, "1.4.2", 8080),
			new DeviceStandIn((short) 0x0100, "Truss", 305419896, "2.0.17", 40000),
			new DeviceStandIn((short) 0x0010, "Dimmer", 99, "3.1.0", 80),
		};
		try {
			for (DeviceStandIn d : devices) {
				d.start();
			}
			execute("STOP_DISCOVERY");
			// A second start replaces the first discovery, its thread and its lock.
			execute("START_DISCOVERY");
			WifiManager.MulticastLock first = awaitLock();
			execute("START_DISCOVERY");
			for (int i = 0; i < 100 && !(results.toString().contains("Desk") && results.toString().contains("Truss")); i++) {
				Thread.sleep(50);
			}
			Thread.sleep(500);
			WifiManager.MulticastLock second = lock();
			assertFalse(first.isHeld());
			assertTrue(second.isHeld());

			// Each device may be reported once per interface; the dropped type never is.
			Set<String> reported = new HashSet<String>();
			for (String r : results) {
				JSONObject o = new JSONObject(r);
				assertTrue(o.getString("host"), o.getString("host").startsWith("/10.201.0."));
				reported.add(o.getString("name") + " " + o.getInt("port") + " " + o.getString("sernr") + " " + o.getString("version"));
			}
			assertEquals(new HashSet<String>(Arrays.asList("Desk 8080 4711 1.4.2", "Truss 40000 305419896 2.0.17")), reported);

			execute("STOP_DISCOVERY");
			assertFalse(second.isHeld());
			assertNull(lock());
			assertListenersEnd();
			results.clear();
			// A discover from elsewhere makes the stand-ins answer again; no result may follow.
			MulticastThreadTest.send(EpDatagram.getDiscoverDatagram((short) 0x0800).getBytes());
			Thread.sleep(1000);
			assertTrue(results.toString(), results.isEmpty());

			// A stop before the discovery's own thread runs takes no lock either.
			execute("START_DISCOVERY");
			execute("STOP_DISCOVERY");
			Thread.sleep(300);
			assertNull(lock());

			// Destroying the app ends a running discovery.
			execute("START_DISCOVERY");
			WifiManager.MulticastLock third = awaitLock();
			controller.pause().stop().destroy();
			assertFalse(third.isHeld());
			assertListenersEnd();
		} finally {
			for (DeviceStandIn d : devices) {
				d.close();
			}
		}
	}

	@Test
	public void orientationFollowsKnownValues() throws Exception {
		String[] values = {"LANDSCAPE", "PORTRAIT", "FREE"};
		int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR};
		for (int i = 0; i < values.length; i++) {
			execute("SET_ORIENTATION", values[i]);
			assertEquals(values[i], orientations[i], controller.get().getRequestedOrientation());
		}
		execute("SET_ORIENTATION", "UPSIDE_DOWN");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, controller.get().getRequestedOrientation());
		assertThrows(JSONException.class, () -> plugin.execute("SET_ORIENTATION", new JSONArray(), callback));
	}

	@Test
	public void fullscreenIsStored() throws Exception {
		execute("SET_FULLSCREEN", true);
		assertTrue(controller.get().getSharedPreferences("CVMobileApp", Context.MODE_PRIVATE).getBoolean("fullscreen_mode", false));
		execute("SET_FULLSCREEN", false);
		assertFalse(controller.get().getSharedPreferences("CVMobileApp", Context.MODE_PRIVATE).getBoolean("fullscreen_mode", true));
	}

}
