/*
 * Stand-in for Google Maps' MarkerOptions, which no registry serves.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;
	float rotation;
	boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	/**
	 * This stub ignores anchor and flat, while Google Maps keeps them for getAnchorU, getAnchorV
	 * and isFlat.
	 */
	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		return this;
	}
}
