package com.obnerio.arendtrafficalertdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.obnerio.arendtrafficalertdroid.valueobjects.AppConstants;

/** jobs 4 to 9 and 16: the POIs on the map, their details, votes and additions, Back, connectivity */
public class MainActivityTest extends MapScreen {

	@Test
	public void showsThePOIsAroundTheDriver() throws Exception {
		// A fix at the seed centre at speed 0 moves the camera onto it at once, because Phone
		// turns centring on the current position on.
		phone.fix(LAT, LON, 0);
		assertEquals(LAT, phone.map().getCameraPosition().target.latitude, 1e-9);
		// The POIs are fetched 3 s after the first fix, so after 2.5 s no titled marker is on the
		// map yet.
		phone.run(2500);
		assertTrue(titles().isEmpty());

		phone.runUntil(() -> marker("Mobile flash M1") != null);
		// The expected order is fixed flashes, then traffic lights, then mobile flashes, as the
		// map returns its markers.
		assertEquals("[Fixed flash F1, Fixed flash F2, Fixed flash F3, Traffic light T1, Traffic light T2, "
				+ "Traffic light T3, Mobile flash M1, Mobile flash M2, Mobile flash M3]", titles().toString());
		assertEquals("Avenue A - click here for more info", marker("Fixed flash F1").getSnippet());
		// F3's snippet has no road part, only the hint.
		assertEquals("click here for more info", marker("Fixed flash F3").getSnippet());
		// the direction arrows of F1, F3, T2 and M2
		List<Float> arrows = new ArrayList<Float>();
		for (Marker marker : phone.map().getMarkers()) {
			// Direction arrows are the markers without a title. Each carries the arrow icon,
			// turned by its POI's angle.
			if (marker.getTitle() == null) {
				assertEquals(R.drawable.ic_arrow, marker.getIcon().getResourceId());
				arrows.add(marker.getRotation());
			}
		}
		assertEquals("[90.0, 180.0, 45.0, 270.0]", arrows.toString());
	}

	@Test
	public void theMarkerIconTellsTypeAndStatus() throws Exception {
		// Each expected icon pairs a POI type with its seeded status, from not validated through
		// being validated to validated.
		firstFix();
		assertEquals(R.drawable.ic_poi_flash_fix_validated, icon("Fixed flash F1"));
		assertEquals(R.drawable.ic_poi_flash_fix_being_validated, icon("Fixed flash F2"));
		assertEquals(R.drawable.ic_poi_flash_fix_not_validated, icon("Fixed flash F3"));
		assertEquals(R.drawable.ic_poi_traffic_light_validated, icon("Traffic light T1"));
		assertEquals(R.drawable.ic_poi_traffic_light_being_validated, icon("Traffic light T2"));
		assertEquals(R.drawable.ic_poi_traffic_light_not_validated, icon("Traffic light T3"));
		assertEquals(R.drawable.ic_poi_flash_mobile_not_validated, icon("Mobile flash M1"));
		assertEquals(R.drawable.ic_poi_flash_mobile_being_validated, icon("Mobile flash M2"));
		assertEquals(R.drawable.ic_poi_flash_mobile_validated, icon("Mobile flash M3"));
	}

	@Test
	public void laterFixesSetTheNotificationDistancesFromTheSpeed() throws Exception {
		// Speeds are in m/s. Each later fix resets the distances, and each assertion reads one of
		// the three fields: 20 m/s gives 1000 m for fixed flashes, 30 m/s gives 2000 m for traffic
		// lights, and 3 m/s gives 500 m for mobile flashes.
		firstFix();
		phone.fix(LAT, LON, 20);
		assertEquals(1000, AppConstants.NOTIFICATION_DISTANCE_FOR_FIX_FLASH);
		phone.fix(LAT, LON, 30);
		assertEquals(2000, AppConstants.NOTIFICATION_DISTANCE_FOR_TRAFFIC_LIGHT);
		phone.fix(LAT, LON, 3);
		assertEquals(500, AppConstants.NOTIFICATION_DISTANCE_FOR_MOBILE_FLASH);
	}

	@Test
	public void aMarkerTapHoldsTheCameraUntilATapOnTheMap() throws Exception {
		firstFix();
		// After a marker tap, a fix about 111 m further north (0.001°) leaves the camera where it
		// was. A tap on the map lets the next fix move it again.
		phone.map().getOnMarkerClickListener().onMarkerClick(marker("Fixed flash F1"));
		phone.fix(LAT + 0.001, LON, 10);
		assertEquals(LAT, phone.map().getCameraPosition().target.latitude, 1e-9);
		phone.map().getOnMapClickListener().onMapClick(new LatLng(LAT, LON));
		phone.fix(LAT + 0.002, LON, 10);
		assertEquals(LAT + 0.002, phone.map().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void refreshesWithTheChosenRadius() throws Exception {
		firstFix();
		// Volley threads are counted before the refresh, so the final check fails if the refresh
		// starts another request queue.
		long dispatchers = dispatchers();
		click(R.id.refreshBtn);
		assertTrue(shown(R.id.refreshForm));
		assertEquals("Radius : 5 km", text(R.id.radiusTextView));

		((SeekBar) main.findViewById(R.id.radiusSeekBar)).setProgress(14);
		assertEquals("Radius : 1.5 km", text(R.id.radiusTextView));
		click(main.getString(R.string.refresh));
		// With a 1.5 km radius the farther POIs drop out. The test waits until M3 has gone, then
		// checks which POIs are left.
		phone.runUntil(() -> marker("Mobile flash M3") == null);
		assertEquals("[Fixed flash F1, Traffic light T1, Traffic light T2, Mobile flash M1, Mobile flash M2]",
				titles().toString());
		// The refresh panel hides only after a delay, hence the 600 ms run before the check.
		phone.run(500);
		assertFalse(shown(R.id.refreshForm));
		// the screen's one request queue sends them all
		assertEquals(dispatchers, dispatchers());
	}

	/** the request threads that run */
	private static long dispatchers() {
		// Counts the live threads that are Volley NetworkDispatchers.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	@Test
	public void theRadiusLabelIsInMetresBelowOneKilometre() throws Exception {
		((SeekBar) main.findViewById(R.id.radiusSeekBar)).setProgress(4);
		assertEquals("Radius : 500 m", text(R.id.radiusTextView));
		((SeekBar) main.findViewById(R.id.radiusSeekBar)).setProgress(9);
		assertEquals("Radius : 1 km", text(R.id.radiusTextView));
	}

	@Test
	public void refreshingBeforeTheFirstFixSaysSo() throws Exception {
		// No fix has come yet, so the refresh has no position to search around.
		click(R.id.refreshBtn);
		click(main.getString(R.string.refresh));
		assertEquals(main.getString(R.string.current_location_not_found_yet), dialogMessage());
	}

	@Test
	public void showsTheDetailsOfAPOI() throws Exception {
		firstFix();
		// M1 stands 0.0036° north of the centre, about 400 m, and the details show it as 399 m.
		details("Mobile flash M1");
		assertTrue(shown(R.id.confirmDenyLayout));
		assertEquals("Mobile flash", text(R.id.flashTypeLabel));
		assertEquals("Mobile flash M1", text(R.id.poiName));
		assertEquals("Police radar", text(R.id.poiDescription));
		assertEquals("Avenue A", text(R.id.poiAddress));
		assertEquals("399 m", text(R.id.distance));
		// M1 has no speed limit, so the speed field stays empty.
		assertEquals("", text(R.id.maxAllowedSpeed));
		assertTrue(shown(R.id.creationDurationLayout));
		assertTrue(text(R.id.creationDuration).endsWith(" h"));
		assertTrue(shown(R.id.confirmDenyBtnsBar));

		click(main.getString(R.string.close));
		phone.run(600);
		assertFalse(shown(R.id.confirmDenyLayout));
	}

	@Test
	public void confirmAndDenyShowOnlyForAMobileFlashNotYetValidated() throws Exception {
		firstFix();
		// F2 shows its distance rounded to kilometres and its speed limit, but no creation time,
		// since that only belongs to mobile flashes.
		details("Fixed flash F2");
		assertEquals("Fixed flash", text(R.id.flashTypeLabel));
		assertEquals("2 km", text(R.id.distance));
		assertEquals("70 km/h", text(R.id.maxAllowedSpeed));
		assertFalse(shown(R.id.creationDurationLayout));
		assertFalse(shown(R.id.confirmDenyBtnsBar));
		details("Traffic light T2");
		assertEquals("Traffic light", text(R.id.flashTypeLabel));
		assertFalse(shown(R.id.confirmDenyBtnsBar));
		// M3 is validated and M2 is being validated, so only M2 still takes votes, as M1 does.
		details("Mobile flash M3");
		assertFalse(shown(R.id.confirmDenyBtnsBar));
		details("Mobile flash M2");
		assertTrue(shown(R.id.confirmDenyBtnsBar));
	}

	@Test
	public void confirmsAMobileFlash() throws Exception {
		firstFix();
		details("Mobile flash M1");
		click(main.getString(R.string.confirm));
		// The icon changes only once the server's reply is back, so the test waits for it and then
		// reads the server's stored status.
		phone.runUntil(() -> icon("Mobile flash M1") == R.drawable.ic_poi_flash_mobile_being_validated);
		assertEquals("BEING_VALIDATED", serverItem("POI4MobileFlashServ", "M1").get("poiStatus").getAsString());
		phone.run(600);
		assertFalse(shown(R.id.confirmDenyLayout));
	}

	@Test
	public void aSecondVoteFromTheSameDeviceIsRefused() throws Exception {
		// Phone sets ANDROID_ID to "phone-1", and the server refuses a second vote sent under the
		// same id.
		firstFix();
		details("Mobile flash M1");
		click(main.getString(R.string.confirm));
		phone.runUntil(() -> icon("Mobile flash M1") == R.drawable.ic_poi_flash_mobile_being_validated);
		details("Mobile flash M1");
		click(main.getString(R.string.deny));
		assertEquals(main.getString(R.string.submitter_already_exists), dialogMessage());
		assertEquals("BEING_VALIDATED", serverItem("POI4MobileFlashServ", "M1").get("poiStatus").getAsString());
	}

	@Test
	public void aDeniedMobileFlashLeavesTheMap() throws Exception {
		firstFix();
		details("Mobile flash M2");
		click(main.getString(R.string.deny));
		phone.runUntil(() -> marker("Mobile flash M2") == null);
		// M2 had a direction arrow, so three of the four arrows remain.
		assertEquals("DELETED", serverItem("POI4MobileFlashServ", "M2").get("poiStatus").getAsString());
		// its direction arrow goes too
		assertEquals(3, phone.map().getMarkers().size() - titles().size());
	}

	@Test
	public void votingNeedsToBeCloseToThePOIAndConnected() throws Exception {
		firstFix();
		details("Mobile flash M3");
		// 0.02° north puts the driver about 2.2 km from M1, too far to vote.
		phone.fix(LAT + 0.02, LON, 0);
		details("Mobile flash M1");
		click(main.getString(R.string.confirm));
		assertEquals(main.getString(R.string.err_msg_not_closed_to_poi), dialogMessage());

		phone.fix(LAT, LON, 0);
		// Back at the centre but with no network, the vote is refused before it reaches the
		// server, so M1's status stays as seeded.
		connected(false);
		click(main.getString(R.string.deny));
		assertEquals(main.getString(R.string.err_msg_network_error), dialogMessage());
		assertEquals("NOT_VALIDATED", serverItem("POI4MobileFlashServ", "M1").get("poiStatus").getAsString());
	}

	@Test
	public void addsAMobileFlash() throws Exception {
		// The shadow geocoder returns this address for any position, and the app copies its road,
		// city and country into the new flash.
		GeocoderShadow.address = new Address(Locale.UK);
		GeocoderShadow.address.setThoroughfare("Rue des Oliviers");
		GeocoderShadow.address.setLocality("Tunis");
		GeocoderShadow.address.setCountryName("Tunisia");
		// About 111 m north of the centre, away from any seeded POI, so the new flash can be saved
		// there.
		phone.fix(LAT + 0.001, LON, 0);
		phone.runUntil(() -> marker("Mobile flash M1") != null);
		clickDescribed(main.getString(R.string.add));
		assertTrue(shown(R.id.addPOIForm));
		click(main.getString(R.string.poi_flash_mobile));
		List<Marker> markers = phone.map().getMarkers();
		// The new draggable marker is the last one added, placed at the driver's position.
		Marker added = markers.get(markers.size() - 1);
		assertTrue(added.isDraggable());
		assertEquals(LAT + 0.001, added.getPosition().latitude, 1e-9);
		assertTrue(shown(R.id.updatePOIForm));
		// A tap on the direction image switches to the other side and swaps its drawable.
		click(R.id.directionImg);
		assertTrue(((RadioButton) main.findViewById(R.id.otherSideRB)).isChecked());
		assertEquals(R.drawable.ic_other_side,
				shadowOf(((ImageView) main.findViewById(R.id.directionImg)).getDrawable()).getCreatedFromResId());

		click(main.getString(R.string.save));
		phone.runUntil(() -> main.getString(R.string.poi_added_successfully).equals(ShadowToast.getTextOfLatestToast()));
		JsonObject stored = serverItem("POI4MobileFlashServ", "N1");
		assertEquals("Rue des Oliviers", stored.get("roadName").getAsString());
		assertEquals("Tunis", stored.get("cityName").getAsString());
		assertEquals("Tunisia", stored.get("countryName").getAsString());
		assertEquals("phone-1", stored.get("androidID").getAsString());
		// After the save, the draggable marker is replaced by a POI marker with an empty title.
		assertEquals(R.drawable.ic_poi_flash_mobile_not_validated, icon(""));
		assertEquals("Rue des Oliviers - click here for more info", marker("").getSnippet());
		assertFalse(phone.map().getMarkers().contains(added));
		phone.run(600);
		assertFalse(shown(R.id.updatePOIForm));
	}

	@Test
	public void addingAMobileFlashBeforeTheFirstFixSaysSo() throws Exception {
		clickDescribed(main.getString(R.string.add));
		click(main.getString(R.string.poi_flash_mobile));
		assertEquals(main.getString(R.string.current_location_not_found_yet), dialogMessage());
		assertFalse(shown(R.id.updatePOIForm));
	}

	@Test
	public void aMobileFlashCannotBeAddedWhereOneStands() throws Exception {
		// where M1 stands, 400 m north of the centre
		phone.fix(LAT + 0.0036, LON, 0);
		phone.runUntil(() -> marker("Mobile flash M1") != null);
		clickDescribed(main.getString(R.string.add));
		click(main.getString(R.string.poi_flash_mobile));
		click(main.getString(R.string.save));
		assertEquals(main.getString(R.string.poi_already_exists), dialogMessage());
		// The server's list keeps its seeded size of five, so nothing was sent.
		assertEquals(5, Phone.server().getData().getAsJsonArray("POI4MobileFlashServ").size());
	}

	@Test
	public void aNewMobileFlashIsStoredWhereItsMarkerIsDropped() throws Exception {
		firstFix();
		clickDescribed(main.getString(R.string.add));
		click(main.getString(R.string.poi_flash_mobile));
		List<Marker> markers = phone.map().getMarkers();
		// 200 m south of the driver
		phone.map().dragMarker(markers.get(markers.size() - 1), new LatLng(LAT - 0.0018, LON));
		click(main.getString(R.string.save));
		phone.runUntil(() -> main.getString(R.string.poi_added_successfully).equals(ShadowToast.getTextOfLatestToast()));
		JsonObject stored = serverItem("POI4MobileFlashServ", "N1");
		// The stored position is where the marker was dropped, not the driver's fix.
		assertEquals(LAT - 0.0018, stored.get("latitude").getAsDouble(), 1e-9);
		assertEquals(LON, stored.get("longitude").getAsDouble(), 1e-9);
	}

	@Test
	public void cancelRemovesTheNewMarker() throws Exception {
		firstFix();
		int before = phone.map().getMarkers().size();
		clickDescribed(main.getString(R.string.add));
		click(main.getString(R.string.poi_flash_mobile));
		assertEquals(before + 1, phone.map().getMarkers().size());
		click(main.getString(R.string.cancel));
		// Cancel takes away only the marker it added.
		assertEquals(before, phone.map().getMarkers().size());
		phone.run(600);
		assertFalse(shown(R.id.updatePOIForm));
	}

	@Test
	public void theOtherKindsOfPOIAreUnderConstruction() throws Exception {
		for (int label : new int[] { R.string.traffic_jam, R.string.road_closed, R.string.accident, R.string.other }) {
			clickDescribed(main.getString(R.string.add));
			click(main.getString(label));
			assertEquals(main.getString(R.string.under_construction), dialogMessage());
			clickDescribed(main.getString(R.string.add));
			phone.run(600);
		}
		clickDescribed(main.getString(R.string.add));
		// Choosing a fixed flash shows no dialog here, and the add form closes.
		click(main.getString(R.string.poi_flash_fix));
		phone.run(600);
		assertFalse(shown(R.id.addPOIForm));
	}

	@Test
	public void backClosesTheOpenPanelElseLeaves() throws Exception {
		// Each Back closes the panel that is open: the add form, the refresh form, the details,
		// then the update form. Only a Back with no panel open finishes the activity.
		firstFix();
		clickDescribed(main.getString(R.string.add));
		main.onBackPressed();
		phone.run(600);
		assertFalse(shown(R.id.addPOIForm));
		click(R.id.refreshBtn);
		main.onBackPressed();
		phone.run(600);
		assertFalse(shown(R.id.refreshForm));
		details("Fixed flash F1");
		main.onBackPressed();
		phone.run(600);
		assertFalse(shown(R.id.confirmDenyLayout));
		clickDescribed(main.getString(R.string.add));
		click(main.getString(R.string.poi_flash_mobile));
		phone.run(600);
		main.onBackPressed();
		phone.run(600);
		assertFalse(shown(R.id.updatePOIForm));
		assertFalse(main.isFinishing());

		main.onBackPressed();
		assertTrue(main.isFinishing());
		// gone, it shows no more advertisements
		phone.run(20);
		// Skipping 30 s runs any advertisement timer that falls due. The image view still holds
		// the launcher drawable.
		phone.skip(30000);
		assertEquals(R.drawable.ic_launcher_2,
				shadowOf(((ImageView) main.findViewById(R.id.advertisementImageView)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aConnectivityBroadcastUpdatesTheConnectedFlag() throws Exception {
		// Phone set the flag to false, so it being true shows the app sets it on launch.
		assertTrue(AppConstants._CONNECTED);
		connected(false);
		assertFalse(AppConstants._CONNECTED);
		// connected(true) only sends the broadcast, so a connected Wi-Fi network must be made
		// active first.
		shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		connected(true);
		assertTrue(AppConstants._CONNECTED);
	}
}
