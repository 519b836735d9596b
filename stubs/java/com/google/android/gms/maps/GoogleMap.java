/*
 * Stand-in for Google Maps' GoogleMap, which no registry serves. It draws nothing: it keeps what
 * the map would show (its type, its camera and its markers) and the app's listeners, so that a run
 * can read the map, tap a marker, its info window or the map through them, and drag a draggable
 * marker with dragMarker.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMarkerDragListener onMarkerDragListener;
	private OnMapClickListener onMapClickListener;

	/**
	 * Empty here, as on all four layer setters: nothing is drawn.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setBuildingsEnabled(boolean enabled) {
	}

	public void setIndoorEnabled(boolean enabled) {
	}

	public void setTrafficEnabled(boolean enabled) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * Moves at once and calls onFinish before returning, where Maps animates over durationMs and
	 * finishes later.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * a user's drag of a draggable marker to that point: the marker moves there in a few steps and
	 * the drag listener hears its start, each step and its end, as the map reports them
	 */
	public void dragMarker(Marker marker, LatLng to) {
		if (!marker.isDraggable()) {
			return;
		}
		LatLng from = marker.getPosition();
		if (onMarkerDragListener != null) {
			onMarkerDragListener.onMarkerDragStart(marker);
		}
		for (int step = 1; step <= 4; step++) {
			marker.setPosition(new LatLng(from.latitude + (to.latitude - from.latitude) * step / 4,
					from.longitude + (to.longitude - from.longitude) * step / 4));
			if (onMarkerDragListener != null) {
				onMarkerDragListener.onMarkerDrag(marker);
			}
		}
		if (onMarkerDragListener != null) {
			onMarkerDragListener.onMarkerDragEnd(marker);
		}
	}

	/** the markers on the map, in the order they were added */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}
}
