/*
 * Updates the shared AppConstants._CONNECTED flag from NetworkUtils.isConnected each time a
 * broadcast reaches this receiver, so readers of that flag see the latest state.
 */
package com.obnerio.arendtrafficalertdroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnerio.arendtrafficalertdroid.valueobjects.AppConstants;
import com.obnerio.arendtrafficalertdroid.valueobjects.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		AppConstants._CONNECTED = NetworkUtils.isConnected(context);
	}
}
