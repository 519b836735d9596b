/*
 * Tests of the map screen's options menu, other-settings dialog, offline cache, proximity
 * notifications with speech, and timed advertisements, using Robolectric shadows. They build on
 * the MapScreen base, which supplies phone, main and the screen helpers. Each test drives the app
 * through a menu item, a click or a fix. It then moves the phone's clock with run, skip or
 * runUntil before it checks markers, preferences, notifications or the server's stored items. Some
 * tests replace phone with a new Phone to act as the app's next launch and check what carried over
 * from the first one.
 */
package com.obnerio.arendtrafficalertdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obnerio.arendtrafficalertdroid.valueobjects.AppConstants;
import com.obnerio.arendtrafficalertdroid.valueobjects.POI4FixFlashDTO;

/** jobs 10 to 15: the options menu, the notifications and the advertisements */
public class MenuAlertsAndAdsTest extends MapScreen {

	/** the options menu as the action bar shows it */
	private Menu menu() {
		// Each call builds a new menu and fills it through the activity's own onCreateOptionsMenu.
		// setsTheMapType keeps one menu so that it can watch check states change across choices.
		Menu menu = new MenuBuilder(phone.activity());
		phone.activity().onCreateOptionsMenu(menu);
		return menu;
	}

	/** chooses the menu item */
	private MenuItem choose(Menu menu, int id) throws Exception {
		MenuItem item = menu.findItem(id);
		// FEATURE_OPTIONS_PANEL has the activity handle the item as a tap in its options menu.
		// run(20) then lets the work the choice posts happen before the caller reads the item's
		// check state.
		phone.activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		phone.run(20);
		return item;
	}

	/** opens the other settings and ticks or unticks the item */
	private void toggleSetting(int which) throws Exception {
		choose(menu(), R.id.otherSettingsMenu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is auto refresh, 1 is notifications and 2 is run in background, as the asserts in
		// notificationsAndAutoRefreshGoTogether show.
		shadowOf(dialog).clickOnItem(which);
		dialog.dismiss();
		// Reset after dismissing, so a later getLatestAlertDialog finds only a dialog opened after
		// this one.
		ShadowAlertDialog.reset();
	}

	private String preference(String key) {
		// Reads the same MyPrefsFile the app saves to; a key that was never written gives an empty
		// string rather than null.
		return phone.app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString(key, "");
	}

	private NotificationManager notifications() {
		return (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String notificationText(int id) {
		Notification notification = shadowOf(notifications()).getNotification(id);
		// Null when nothing with that id is posted, so a test can assert that a POI was not
		// notified.
		return notification == null ? null : shadowOf(notification).getContentText().toString();
	}

	/** refreshes the POIs at that place, as the refresh button does */
	private void refreshAt(double latitude, double longitude) throws Exception {
		phone.fix(latitude, longitude, 0);
		click(R.id.refreshBtn);
		click(main.getString(R.string.refresh));
		phone.run(600);
		// After the clicks start the load, this waits until the progress bar is GONE so that the
		// following checks see the reloaded POIs and any notifications they raise.
		phone.runUntil(() -> main.findViewById(R.id.refreshPB).getVisibility() == View.GONE);
	}

	@Test
	public void setsTheMapType() throws Exception {
		Menu menu = menu();
		// Item 0's submenu holds the map types, with normal checked before any choice.
		assertTrue(menu.getItem(0).getSubMenu().findItem(R.id.normal).isChecked());
		assertTrue(choose(menu, R.id.satellite).isChecked());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, phone.map().getMapType());
		// Choosing satellite unchecks normal in the same menu, so only one map type is checked at
		// a time.
		assertFalse(menu.findItem(R.id.normal).isChecked());
		choose(menu, R.id.terrain);
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, phone.map().getMapType());
		choose(menu, R.id.hybrid);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, phone.map().getMapType());
		assertTrue(choose(menu, R.id.normal).isChecked());
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, phone.map().getMapType());
	}

	@Test
	public void switchesTheLanguageThroughTheSplash() throws Exception {
		choose(menu(), R.id.fr);
		// The choice is saved before the app restarts through the splash screen, whose loading
		// text must already be the French one.
		assertEquals("fr", preference("LANGUAGE_KEY"));
		assertTrue(phone.activity() instanceof SplashScreenActivity);
		ArrayList<View> views = new ArrayList<View>();
		phone.activity().getWindow().getDecorView().findViewsWithText(views, "Chargement…", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, views.size());

		phone.runUntil(() -> phone.activity() instanceof MainActivity);
		main = (MainActivity) phone.activity();
		// run(500) and assertSame check that the map, once back, does not restart the app a second
		// time.
		phone.run(500);
		assertSame(main, phone.activity());
		assertEquals("Rayon : 5 km", text(R.id.radiusTextView));
	}

	@Test
	public void theLanguageChosenIsKeptForTheNextLaunch() throws Exception {
		choose(menu(), R.id.pk);
		// Waiting for the map lets the Urdu restart finish in the first process before the next
		// launch begins.
		phone.runUntil(() -> phone.activity() instanceof MainActivity);
		// the next launch: a new process, in the phone's language, that restarts in Urdu
		phone = new Phone();
		main = phone.launchToMap();
		// The map that launchToMap returns is already destroyed because the app, finding the saved
		// language, restarts itself, so the wait needs a MainActivity other than main.
		assertTrue(main.isDestroyed());
		phone.runUntil(() -> phone.activity() instanceof MainActivity && phone.activity() != main);
		main = (MainActivity) phone.activity();
		phone.run(500);
		assertSame(main, phone.activity());
		assertEquals("رداس : 5 کلومیٹر", text(R.id.radiusTextView));
	}

	@Test
	public void autoRefreshReloadsThePOIsOnATimerAndIsKept() throws Exception {
		firstFix();
		toggleSetting(0);
		assertTrue(AppConstants.AUTO_REFRESH);
		assertEquals("true", preference("AUTO_REFRESH_KEY"));
		Marker fixFlash = marker("Fixed flash F1");
		Marker mobileFlash = marker("Mobile flash M1");
		// a fix at walking speed refreshes every 5 min
		phone.skip(300000);
		// Markers are compared by identity because a reload puts new Marker objects on the map.
		// The null check on M1 waits until mobile flashes are drawn again, since != alone also
		// holds while M1 is missing.
		phone.runUntil(() -> marker("Fixed flash F1") != fixFlash && marker("Mobile flash M1") != mobileFlash
				&& marker("Mobile flash M1") != null);

		phone = new Phone();
		phone.launchToMap();
		// On the next launch auto refresh is on again while notifications stay off, so turning
		// auto refresh on does not turn notifications on.
		assertTrue(AppConstants.AUTO_REFRESH);
		assertFalse(AppConstants.NOTIFICATION_ENABLED);
	}

	@Test
	public void turningNotificationsOnKeepsOneRefreshTimer() throws Exception {
		firstFix();
		toggleSetting(0);
		phone.skip(100000);
		// Notifications are turned on 100 s after auto refresh, which starts a timer of its own.
		// The refresh is then awaited from about 400 s, and the check runs at about 600 s plus
		// runUntil's time and 1 s.
		toggleSetting(1);
		Marker fixFlash = marker("Fixed flash F1");
		phone.skip(300000);
		phone.runUntil(() -> marker("Fixed flash F1") != fixFlash && marker("Mobile flash M1") != null);
		Marker refreshed = marker("Fixed flash F1");
		// a second timer, from auto refresh's turn, would refresh again 10 min after it
		phone.skip(200000);
		phone.run(1000);
		assertSame(refreshed, marker("Fixed flash F1"));
	}

	@Test
	public void notificationsAndAutoRefreshGoTogether() throws Exception {
		toggleSetting(1);
		// Turning notifications on also turns auto refresh on and saves it.
		assertTrue(AppConstants.NOTIFICATION_ENABLED);
		assertTrue(AppConstants.AUTO_REFRESH);
		assertEquals("true", preference("AUTO_REFRESH_KEY"));
		toggleSetting(0);
		// Turning auto refresh off then turns notifications off too, and saves that as well.
		assertFalse(AppConstants.AUTO_REFRESH);
		assertFalse(AppConstants.NOTIFICATION_ENABLED);
		assertEquals("false", preference("NOTIFICATION_ENABLED_KEY"));

		choose(menu(), R.id.otherSettingsMenu);
		// Item 2 only shows the under-construction message and leaves RUN_IN_BACKGROUND false.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(main.getString(R.string.under_construction), dialogMessage());
		assertFalse(AppConstants.RUN_IN_BACKGROUND);
	}

	@Test
	public void keepsOfflineDataAndShowsItWithoutConnection() throws Exception {
		firstFix();
		choose(menu(), R.id.km10);
		// The wait is on the traffic-light file, and the fixed and mobile flash lists are read
		// right after it, so these must be saved by then.
		phone.runUntil(() -> main.getFileStreamPath("cachedPoi4TrafficLightListKey").exists());
		List<String> cached = new ArrayList<String>();
		for (Object poi : (List<?>) MainActivity.readObject(main, "cachedPoi4FixFlashListKey")) {
			cached.add(((POI4FixFlashDTO) poi).getName());
		}
		assertEquals("[Fixed flash F1, Fixed flash F2, Fixed flash F3, Fixed flash F4]", cached.toString());
		assertEquals(3, ((List<?>) MainActivity.readObject(main, "cachedPoi4MobileFlashListKey")).size());

		connected(false);
		Phone.stopServer();
		click(R.id.refreshBtn);
		((SeekBar) main.findViewById(R.id.radiusSeekBar)).setProgress(14);
		click(main.getString(R.string.refresh));
		assertEquals("[Fixed flash F1, Traffic light T1, Traffic light T2, Mobile flash M1, Mobile flash M2]",
				titles().toString());
	}

	@Test
	public void offlineTheTimerBeforeTheFirstFixShowsNoPOI() throws Exception {
		firstFix();
		toggleSetting(0);
		choose(menu(), R.id.km10);
		phone.runUntil(() -> main.getFileStreamPath("cachedPoi4TrafficLightListKey").exists());
		// the next launch, offline before its first fix
		phone = new Phone();
		main = phone.launchToMap();
		connected(false);
		// Auto refresh was saved by the earlier launch. The 20 s that pass without any fix must
		// leave the map empty even though cached lists exist.
		phone.skip(20000);
		assertTrue(titles().isEmpty());
	}

	@Test
	public void notifiesAndSpeaksTheNearestPOIOfEachKind() throws Exception {
		firstFix();
		toggleSetting(1);
		refreshAt(LAT, LON);
		// Notification ids 1, 2 and 3 hold the nearest fixed flash, traffic light and mobile
		// flash.
		assertEquals("Fixed flash found near you at 299 m", notificationText(1));
		assertEquals("Traffic light found near you at 150 m", notificationText(2));
		assertEquals("Mobile flash found near you at 399 m", notificationText(3));
		List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		// Speech says "meters" where the notification says "m", and speaks the three kinds in the
		// same order as the ids.
		assertEquals("[Fixed flash found near you at 299 meters, Traffic light found near you at 150 meters, "
				+ "Mobile flash found near you at 399 meters]", spoken.toString());
	}

	@Test
	public void aPOIIsNotifiedOnceUntilItHasLeftTheDistance() throws Exception {
		firstFix();
		toggleSetting(1);
		refreshAt(LAT, LON);
		notifications().cancelAll();
		refreshAt(LAT, LON);
		// A second refresh at the same place posts no new notification for F1, since it has not
		// left the distance.
		assertNull(notificationText(1));

		// about 100 m from F2, 2 km east: F1 has left the distance, F2 is the nearest
		refreshAt(LAT, LON + 0.0213);
		assertEquals("Fixed flash found near you at 104 m", notificationText(1));
		notifications().cancelAll();
		refreshAt(LAT, LON);
		// Back at the start F1 is notified again, because the move to F2 took it out of the
		// distance.
		assertEquals("Fixed flash found near you at 299 m", notificationText(1));
	}

	@Test
	public void showsAnAdvertisementAndOpensItsPage() throws Exception {
		phone.skip(30000);
		assertTrue(shown(R.id.advertisementLayout));
		BitmapDrawable image = (BitmapDrawable) ((ImageView) main.findViewById(R.id.advertisementImageView)).getDrawable();
		// The advertisement appears 30 s after the map opens, with its image bitmap 240 pixels
		// wide.
		assertEquals(240, image.getBitmap().getWidth());

		click(R.id.advertisementImageView);
		Intent page = phone.otherIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://example.com/ad-one", page.getDataString());
		// The click is recorded on the server in the background, so the test waits until A1 has an
		// nbrOfClicks field before reading it.
		phone.runUntil(() -> serverItem("AdvertismentServ", "A1").has("nbrOfClicks"));
		assertEquals(1, serverItem("AdvertismentServ", "A1").get("nbrOfClicks").getAsInt());
	}

	@Test
	public void theNextAdvertisementShowsFiveMinutesLaterForEightSeconds() throws Exception {
		phone.skip(30000);
		phone.skip(8000);
		phone.run(600);
		assertFalse(shown(R.id.advertisementLayout));
		// 30000 + 8000 + 600 + (300000 - 8600) puts this check 300000 ms after the first
		// advertisement appeared, and the earlier check shows it hidden 8 s after it appeared.
		phone.skip(300000 - 8600);
		assertTrue(shown(R.id.advertisementLayout));
		click(R.id.advertisementImageView);
		assertEquals("http://example.org/ad-two", phone.otherIntents.get(0).getDataString());
		phone.runUntil(() -> serverItem("AdvertismentServ", "A2").has("nbrOfClicks"));
		assertEquals(1, serverItem("AdvertismentServ", "A2").get("nbrOfClicks").getAsInt());
	}
}
