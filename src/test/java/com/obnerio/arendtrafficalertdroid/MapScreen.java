package com.obnerio.arendtrafficalertdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The map screen, opened from the launcher against the server stand-in, and what a user does on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapScreen {

	// the seed data's centre
	static final double LAT = 36.8065;
	/**
	 * LAT and LON are the seed data's centre, which the POI positions in the tests are measured
	 * from.
	 */
	static final double LON = 10.1815;

	Phone phone;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new Phone, so the server data and the app's statics start as seeded.
		phone = new Phone();
		main = phone.launchToMap();
	}

	/** the titles of the POI markers on the map (direction arrows have none) */
	List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// The order follows getMarkers, which is the order the app added them.
		for (Marker marker : phone.map().getMarkers()) {
			if (marker.getTitle() != null) {
				titles.add(marker.getTitle());
			}
		}
		return titles;
	}

	/**
	 * This returns the first marker with that title, or null. Direction arrows never match,
	 * because their title is null.
	 */
	Marker marker(String title) {
		for (Marker marker : phone.map().getMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		return null;
	}

	int icon(String title) {
		return marker(title).getIcon().getResourceId();
	}

	/** the first fix, and the POIs that it brings */
	void firstFix() throws Exception {
		phone.fix(LAT, LON, 0);
		phone.runUntil(() -> marker("Mobile flash M1") != null);
	}

	void click(int id) throws Exception {
		main.findViewById(id).performClick();
		// The 20 ms step runs what the click posted.
		phone.run(20);
	}

	/** clicks the first view that shows that text */
	void click(String text) throws Exception {
		click(text, View.FIND_VIEWS_WITH_TEXT);
	}

	/** clicks the first view that a content description names */
	void clickDescribed(String description) throws Exception {
		click(description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
	}

	private void click(String text, int flags) throws Exception {
		ArrayList<View> views = new ArrayList<View>();
		main.getWindow().getDecorView().findViewsWithText(views, text, flags);
		// findViewsWithText matches any view whose text contains the given text, ignoring case.
		// The first one in tree order is clicked.
		views.get(0).performClick();
		phone.run(20);
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** the message of the dialog that shows, once it shows */
	String dialogMessage() throws Exception {
		// This waits up to runUntil's 15 s for a dialog to appear.
		phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clearing the latest dialog makes the next call wait for a new one instead of returning
		// this one.
		ShadowAlertDialog.reset();
		return shadowOf(dialog).getMessage().toString();
	}

	/** taps the marker, then its info window */
	void details(String title) throws Exception {
		Marker marker = marker(title);
		phone.map().getOnMarkerClickListener().onMarkerClick(marker);
		// This checks that the tap reached the app's listener before the info window is tapped.
		assertTrue(marker.isInfoWindowShown());
		phone.map().getOnInfoWindowClickListener().onInfoWindowClick(marker);
		// 600 ms gives the details panel time to show.
		phone.run(600);
	}

	/** what the server holds under that oid, in the list of that servlet */
	JsonObject serverItem(String servlet, String oid) throws Exception {
		for (JsonElement item : Phone.server().getData().getAsJsonArray(servlet)) {
			if (item.getAsJsonObject().get("oid").getAsString().equals(oid)) {
				return item.getAsJsonObject();
			}
		}
		return null;
	}

	void connected(boolean connected) throws Exception {
		// Only going offline changes the network. Coming back relies on the caller setting an
		// active network first.
		if (!connected) {
			shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(null);
		}
		// The broadcast lets the app's receiver update _CONNECTED, and the 20 ms step delivers it.
		phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		phone.run(20);
	}
}
