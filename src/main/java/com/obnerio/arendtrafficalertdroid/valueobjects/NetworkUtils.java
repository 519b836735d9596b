package com.obnerio.arendtrafficalertdroid.valueobjects;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity helper shared by the splash screen and NetworkChangeReceiver.
 */
public class NetworkUtils {

	/** whether the phone has a connected network */
	public static Boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and that counts as not
		// connected here.
		return networkInfo != null && networkInfo.isConnected();
	}
}
