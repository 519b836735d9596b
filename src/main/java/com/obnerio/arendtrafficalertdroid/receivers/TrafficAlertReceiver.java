/*
 * Broadcast receiver whose onReceive takes no action and whose only constructor is private.
 */
package com.obnerio.arendtrafficalertdroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TrafficAlertReceiver extends BroadcastReceiver {
	 
	private TrafficAlertReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
	}
}
