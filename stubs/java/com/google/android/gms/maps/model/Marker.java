/*
 * Stand-in for Google Maps' Marker, which no registry serves: a marker of the stand-in GoogleMap,
 * with what it shows, where it stands and whether its info window is open.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> map;
	/**
	 * Unlike Google Maps, only the position can change after creation.
	 */
	private final MarkerOptions options;
	private LatLng position;
	private boolean infoWindowShown;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.options = options;
		this.position = options.position;
	}

	public void remove() {
		map.remove(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public float getRotation() {
		return options.rotation;
	}

	public boolean isDraggable() {
		return options.draggable;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
