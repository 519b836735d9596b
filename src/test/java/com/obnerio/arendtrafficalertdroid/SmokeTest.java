package com.obnerio.arendtrafficalertdroid;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.maps.SupportMapFragment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void opens() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map);
		assertNotNull(f.getMap());
	}
}
