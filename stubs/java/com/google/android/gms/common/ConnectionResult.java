/*
 * Stand-in for Google Play services' ConnectionResult, which no registry serves: the stand-in
 * services are always present, so no result has a resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		// Always false here, unlike Play services, where it depends on the error.
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
	}
}
