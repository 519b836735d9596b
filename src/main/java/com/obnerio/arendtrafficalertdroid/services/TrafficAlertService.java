/*
 * IntentService that takes its worker name through the constructor and does nothing with incoming
 * work intents.
 */
package com.obnerio.arendtrafficalertdroid.services;

import android.app.IntentService;
import android.content.Intent;

public class TrafficAlertService extends IntentService {
		
	public TrafficAlertService(String name) {
		super(name);
	} 

	@Override
	protected void onHandleIntent(Intent workIntent) {	
		
	}
}
