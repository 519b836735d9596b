/*
 * Stand-in for Google Maps' BitmapDescriptor, which no registry serves: names the drawable a
 * marker shows.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
