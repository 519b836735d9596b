/*
 * Stand-in for Google Play services' LocationRequest, which no registry serves: the stand-in
 * LocationClient hands on every fix, so the request's settings change nothing.
 */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		// Ignored here; Play services keeps the interval.
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
