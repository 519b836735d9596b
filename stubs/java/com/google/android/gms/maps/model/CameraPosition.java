/*
 * Stand-in for Google Maps' CameraPosition, which no registry serves.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	/**
	 * Unlike Google Maps, there is no null-target or tilt check and no bearing normalization here.
	 */
	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static Builder builder(CameraPosition camera) {
		return new Builder(camera);
	}

	public static final class Builder {

		private final CameraPosition camera;

		Builder(CameraPosition camera) {
			this.camera = camera;
		}

		public CameraPosition build() {
			return new CameraPosition(camera.target, camera.zoom, camera.tilt, camera.bearing);
		}
	}
}
