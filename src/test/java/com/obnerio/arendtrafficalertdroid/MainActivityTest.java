package com.obnerio.arendtrafficalertdroid;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.maps.model.Marker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// the seed data's centre
	static final double LAT = 36.8065;
	static final double LON = 10.1815;

	private Phone phone;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		main = phone.launchToMap();
	}

	/** the titles of the POI markers on the map (direction arrows have none) */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : phone.map().getMarkers()) {
			if (marker.getTitle() != null) {
				titles.add(marker.getTitle());
			}
		}
		return titles;
	}

	private Marker marker(String title) {
		for (Marker marker : phone.map().getMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		return null;
	}

	/** the first fix, and the POIs that it brings */
	private void firstFix() throws Exception {
		phone.fix(LAT, LON, 0);
		phone.runUntil(() -> marker("Mobile flash M1") != null);
	}

	@Test
	public void showsThePOIsAroundTheDriver() throws Exception {
		phone.fix(LAT, LON, 0);
		assertEquals(LAT, phone.map().getCameraPosition().target.latitude, 1e-9);
		phone.run(2500);
		assertTrue(titles().isEmpty());

		phone.runUntil(() -> marker("Mobile flash M1") != null);
		assertEquals("[Fixed flash F1, Fixed flash F2, Fixed flash F3, Traffic light T1, Traffic light T2, "
				+ "Traffic light T3, Mobile flash M1, Mobile flash M2, Mobile flash M3]", titles().toString());
		assertEquals("Avenue A - click here for more info", marker("Fixed flash F1").getSnippet());
		assertEquals(R.drawable.ic_poi_flash_mobile_being_validated,
				marker("Mobile flash M2").getIcon().getResourceId());
		// the direction arrows of F1, F3, T2 and M2
		List<Float> arrows = new ArrayList<Float>();
		for (Marker marker : phone.map().getMarkers()) {
			if (marker.getTitle() == null) {
				assertEquals(R.drawable.ic_arrow, marker.getIcon().getResourceId());
				arrows.add(marker.getRotation());
			}
		}
		assertEquals("[90.0, 180.0, 45.0, 270.0]", arrows.toString());
	}
}
