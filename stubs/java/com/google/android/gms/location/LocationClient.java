/*
 * Stand-in for Google Play services' LocationClient, which no registry serves. It does the
 * device's part by handing on to Android's LocationManager: connect() reports the connection at
 * once, and the GPS provider's fixes reach each listener until it is removed.
 */
package com.google.android.gms.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/**
	 * Calls onConnected(null) before returning, unlike Play services, whose connect() reports the
	 * connection later.
	 */
	public void connect() {
		connected = true;
		callbacks.onConnected(null);
	}

	public void disconnect() {
		for (android.location.LocationListener listener : listeners.values()) {
			locationManager.removeUpdates(listener);
		}
		listeners.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Ignores the request's interval and priority and hands on every GPS fix, unlike Play
	 * services, which applies them.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, platformListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, platformListener,
				Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager.removeUpdates(platformListener);
		}
	}
}
