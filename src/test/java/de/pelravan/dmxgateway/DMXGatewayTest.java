/*
 * Starts the app's activity under Robolectric and checks the web view it shows: its settings, its
 * system UI flags, the start page, and that the flags come back after a pause and resume.
 */
package de.pelravan.dmxgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DMXGatewayTest {

	/**
	 * The system UI visibility flags the activity is expected to set on its web view.
	 */
	static final int FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	/** CordovaActivity's appView is protected; Cordova's plug-ins reach it the same way. */
	public static CordovaWebView appView(CordovaActivity activity) throws Exception {
		// Looked up on CordovaActivity itself, as the field is declared there and not on the app's
		// subclass.
		java.lang.reflect.Field f = CordovaActivity.class.getDeclaredField("appView");
		f.setAccessible(true);
		return (CordovaWebView) f.get(activity);
	}

	@Test
	public void startShowsStartPageWithSettingsAndFlags() throws Exception {
		ActivityController<DMXGateway> controller = Robolectric.buildActivity(DMXGateway.class).setup();
		// The engine's view is expected to be an Android WebView.
		WebView webView = (WebView) appView(controller.get()).getEngine().getView();

		WebSettings settings = webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getUseWideViewPort());
		assertTrue(settings.getLoadWithOverviewMode());
		assertFalse(settings.supportZoom());
		assertEquals(FLAGS, webView.getSystemUiVisibility());
		assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());

		controller.pause();
		// Clears the flags while paused, so the check after resume shows they were set again.
		webView.setSystemUiVisibility(0);
		controller.resume();
		assertEquals(FLAGS, webView.getSystemUiVisibility());
	}

}
