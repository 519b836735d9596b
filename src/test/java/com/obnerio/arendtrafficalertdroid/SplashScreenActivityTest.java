/*
 * Robolectric tests of the splash screen's launch path. It asks to enable a disabled GPS, loads
 * the advertisements, then opens the map, and shows error dialogs for no connection, a server that
 * answers NOTOK, a reply that is not JSON, and no server. Each test starts from a new Phone. Some
 * replace the phone's server with badServer, an HttpServer on the app's port that gives one fixed
 * body to any request, and tearDown stops it.
 */
package com.obnerio.arendtrafficalertdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.obnerio.arendtrafficalertdroid.valueobjects.AppConstants;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	private Phone phone;
	/**
	 * Set only by serverAnswering; it stays null in the other tests, which is why tearDown checks
	 * it.
	 */
	private HttpServer badServer;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@After
	public void tearDown() {
		if (badServer != null) {
			badServer.stop(0);
		}
	}

	private void gps(boolean enabled) {
		// The splash reads the GPS provider's state from this shadowed LocationManager when it
		// starts.
		shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
	}

	/** the dialog that the splash shows once its request has an answer */
	private AlertDialog dialog() throws Exception {
		// The dialog appears only after the splash's request gets an answer, so the test waits for
		// it instead of reading it at once.
		phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** a server in place of the stand-in that answers every request with that body */
	private void serverAnswering(String body) throws Exception {
		// The phone's server is stopped first so that badServer can bind the same host and port
		// the app calls.
		Phone.stopServer();
		badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(AppConstants._PORT)), 0);
		badServer.createContext("/", exchange -> {
			// The declared length is body.length(), which matches the written bytes only while the
			// body is single-byte text, as both bodies used here are.
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		badServer.start();
	}

	@Test
	public void asksToEnableTheDisabledGps() throws Exception {
		gps(false);
		SplashScreenActivity splash = (SplashScreenActivity) phone.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(dialog).getMessage());
		// The GPS dialog cannot be dismissed by back or an outside tap, so one of its buttons must
		// be pressed.
		assertFalse(shadowOf(dialog).isCancelable());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(20);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, phone.otherIntents.get(0).getAction());
		gps(true);
		// Coming back from settings restarts the splash, which finds GPS on this time and goes on
		// to the map.
		phone.comeBack();
		// the splash restarted and checks again: GPS is on now
		assertNotSame(splash, phone.activity());
		phone.runUntil(() -> phone.activity() instanceof MainActivity);
	}

	@Test
	public void goesOnWithoutGpsWhenTheUserSaysNo() throws Exception {
		gps(false);
		phone.launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.runUntil(() -> phone.activity() instanceof MainActivity);
		// The No button skips GPS but still loads both advertisements before the map opens.
		assertEquals(2, AppConstants.advertisementList.size());
	}

	@Test
	public void loadsTheAdvertisementsThenOpensTheMap() throws Exception {
		long launched = System.currentTimeMillis();
		assertTrue(phone.launch() instanceof SplashScreenActivity);
		phone.runUntil(() -> phone.activity() instanceof MainActivity);
		// The splash stays up at least 2000 ms, even with the server answering at once.
		assertTrue(System.currentTimeMillis() - launched >= 2000);
		assertEquals(2, AppConstants.advertisementList.size());
		assertEquals("A1", AppConstants.advertisementList.get(0).getOid());
		assertEquals("http://example.org/ad-two", AppConstants.advertisementList.get(1).getAdsUrl());
		assertNotNull(phone.map());
	}

	@Test
	public void withoutConnectionShowsTheNetworkErrorAndIgnoreOpensTheMap() throws Exception {
		// A null active network makes the app see no connection before it sends any request.
		shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		phone.launch();
		AlertDialog dialog = dialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		assertEquals(phone.app.getString(R.string.err_msg_network_error), shadowOf(dialog).getMessage());

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		phone.run(20);
		// The neutral button opens the map anyway and leaves _CONNECTED false.
		assertTrue(phone.activity() instanceof MainActivity);
		assertFalse(AppConstants._CONNECTED);
	}

	@Test
	public void aServerThatRepliesNotokShowsTheServerErrorAndCancelClosesTheApp() throws Exception {
		serverAnswering("NOTOK");
		SplashScreenActivity splash = (SplashScreenActivity) phone.launch();
		AlertDialog dialog = dialog();
		assertEquals(phone.app.getString(R.string.err_msg_server_error), shadowOf(dialog).getMessage());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(20);
		// Cancel finishes the splash without starting the map, so the splash is still the current
		// activity.
		assertTrue(splash.isFinishing());
		assertSame(splash, phone.activity());
	}

	@Test
	public void aReplyThatIsNotJsonShowsTheActionFailedError() throws Exception {
		serverAnswering("<html>not JSON</html>");
		phone.launch();
		// A body that cannot be parsed gives the action-failed message rather than the
		// server-error one.
		assertEquals(phone.app.getString(R.string.err_msg_action_failed), shadowOf(dialog()).getMessage());
	}

	@Test
	public void noServerShowsTheNetworkErrorAndRetryAsksAgain() throws Exception {
		Phone.stopServer();
		phone.launch();
		AlertDialog dialog = dialog();
		assertEquals(phone.app.getString(R.string.err_msg_network_error), shadowOf(dialog).getMessage());

		// The server is started again before Retry, so the repeated request succeeds and the map
		// opens with both advertisements.
		Phone.server();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.runUntil(() -> phone.activity() instanceof MainActivity);
		assertEquals(2, AppConstants.advertisementList.size());
	}
}
