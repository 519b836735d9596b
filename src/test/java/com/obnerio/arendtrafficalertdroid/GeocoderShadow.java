package com.obnerio.arendtrafficalertdroid;

import java.util.ArrayList;
import java.util.List;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's geocoder in the tests: every Geocoder finds the address a test gives, or none.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

	/**
	 * The field is static, so every Geocoder instance answers with the same address.
	 */
	public static Address address;

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// maxResults is ignored, and the list holds at most one address.
		List<Address> addresses = new ArrayList<Address>();
		if (address != null) {
			addresses.add(address);
		}
		return addresses;
	}

	@Resetter
	public static void reset() {
		address = null;
	}
}
