/*
 * Shows a full-screen splash layout and first checks whether the GPS provider is on. If it is off,
 * a dialog offers to open location settings or to go on without it. Otherwise a background thread
 * waits two seconds and stores the network state in AppConstants._CONNECTED. When connected, it
 * POSTs the advertisement action to the server, fills AppConstants.advertisementList from the JSON
 * reply and opens MainActivity. Every failure path sets errorMsg and then calls showErrorMsg,
 * whose buttons retry, quit or go on to MainActivity anyway.
 */
package com.obnerio.arendtrafficalertdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obnerio.arendtrafficalertdroid.valueobjects.AdvertisementDTO;
import com.obnerio.arendtrafficalertdroid.valueobjects.AppConstants;
import com.obnerio.arendtrafficalertdroid.valueobjects.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
	
	// Activity
	final Context context = this;
	
	// Variables
	private String errorMsg = "";
	/**
	 * Set to true only by the "Yes" button of the GPS dialog, just after the settings screen is
	 * launched; onResume reads it to restart this activity so the GPS check runs again.
	 */
	private Boolean commingFromSetting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// hide title bar of application
		// you can do the same thing through manifest file 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// making application full screen, for full screen you can do same by
		// defining theme in android manifest file
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_splash_screen);

		// Variables init
		commingFromSetting = false;

		// Checks if the GPS is enabled.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is tested, so network-based location being on does not skip the
		// dialog.
		if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
			buildAlertMessageNoGps();        	
        }else{
        	splashScreenBackgroundProcess();
        }
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        
		// onResume also runs right after onCreate, when the flag is still false, so the restart
		// happens only on the return from the settings screen.
		if (commingFromSetting)
			restartApplication();
	}
    
	private void splashScreenBackgroundProcess(){
		// The delay and the network check run off the main thread so the splash layout stays
		// responsive while it waits.
		Thread background = new Thread() {
			public void run() {
				try {
					// Thread will sleep for 2 seconds
					sleep(2*1000);
					
					// The result goes into shared static state, which NetworkChangeReceiver also
					// overwrites whenever it receives a broadcast.
					AppConstants._CONNECTED = NetworkUtils.isConnected(context);				
					
					if (AppConstants._CONNECTED){
						getAllAvailableAdvertisements();
					}else{
						errorMsg = getString(R.string.err_msg_network_error);
						// Dialogs must be shown from the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								showErrorMsg();
							}
						});
					}
					
				} catch (Exception e) {
					
				}
			}
		};
		
		// Start SplashScreen background process
		background.start();
	}
	
	/**
	 * Builds a new request queue on every call, including each retry from the error dialog, and
	 * stops it once the answer or the error is in. Volley delivers the listener callbacks on the
	 * main thread, so they may show dialogs directly.
	 */
	private void getAllAvailableAdvertisements(){
		// Initialization
		final RequestQueue queue = Volley.newRequestQueue(this);
		String url = AppConstants._TRAFFIC_ALERT_ADVERTISEMENT_SERV_URL;
		
		// Request a string response from the provided URL.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				// onResponse
				new Response.Listener<String>() {					
					@Override
					public void onResponse(String response) {
						queue.stop();
						// The server reports failure with the plain body NOTOK (compared
						// case-insensitively); anything else is parsed as a JSON object.
						if (!response.equalsIgnoreCase("NOTOK")){							
							try{
								JSONObject respObj = new JSONObject(response);
								
								// If the echoed action differs from the one sent, no branch runs:
								// no dialog is shown and no activity is opened. A missing "action"
								// key throws and ends in the "action failed" dialog.
								if (respObj.getString("action").equals(AppConstants.GETALLADVERTISEMENTSFORMOBILE)){									
									// Reinitialisation of advertisement list
									AppConstants.advertisementList = new ArrayList<AdvertisementDTO>();									
									
									JSONArray advertisementObjList = new JSONArray();
									
									// A missing or non-array "data" leaves the empty array, so
									// MainActivity still opens, with no advertisements.
									try{
										advertisementObjList = respObj.getJSONArray("data");
									}catch (Exception e){
										e.printStackTrace();
									}	
									
									if (advertisementObjList.length() > 0){										
										for (int idx = 0; idx < advertisementObjList.length(); idx++){											
											// An element that is not a JSON object fails the cast
											// and goes to the outer catch; entries added before it
											// stay in the list.
											JSONObject jsonObj1 = (JSONObject) advertisementObjList.get(idx);									
											
											AppConstants.advertisementList.add(new AdvertisementDTO(jsonObj1));
										}
									}
									
									// Launch mainActivity activity
									Intent i = new Intent (getBaseContext(), MainActivity.class);
									startActivity(i);
									// Finishing the splash keeps the back button from returning to
									// it.
									finish();									
								}
							} catch (Exception e){
								e.printStackTrace();
								
								errorMsg = getString(R.string.err_msg_action_failed);
								showErrorMsg();					   
							}
						} else {
							errorMsg = getString(R.string.err_msg_server_error);
							showErrorMsg();
						} 
					}// End onResponse 
				},
				// onErrorResponse 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						queue.stop();
						// Every Volley error, timeouts included, is reported with the same
						// network-error text.
						errorMsg = getString(R.string.err_msg_network_error);
						showErrorMsg();
					}
				}// End onErrorResponse 
		) // End StringRequest 
		{
			// Volley sends these params as the form-encoded body of the POST.
			@Override
			protected Map<String, String> getParams() {
				// Initialize variable 
				Map<String, String> params = new HashMap<String, String>();
				
				try {
					params.put("action", AppConstants.GETALLADVERTISEMENTSFORMOBILE);					
				} catch (Exception e){
					e.printStackTrace();
				}
				
				return params;
			}
		};
		
		// Each attempt gets 30 seconds; the default retry count and backoff multiplier decide how
		// many retries follow and how the timeout grows between them.
		int MY_SOCKET_TIMEOUT_MS = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(
				MY_SOCKET_TIMEOUT_MS, 
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
		        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		 
		postRequest.setRetryPolicy(policy);
		
		queue.add(postRequest);
	}
	
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                   commingFromSetting = true;
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	                    // "No" goes on without GPS and starts the same delayed network process as
	                    // the GPS-on path.
	                    splashScreenBackgroundProcess();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * The caller must set errorMsg first. Retry calls the request directly, with no delay and no
	 * fresh connectivity check.
	 */
	public void showErrorMsg(){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(getString(R.string.error));
		alert.setMessage(errorMsg);
		alert.setPositiveButton(R.string.retry,new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			getAllAvailableAdvertisements();
		}
		});

		alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
			finish();
		}
		});	

		// Ignore opens MainActivity with whatever advertisementList holds, which may be empty or
		// left over from an earlier load.
		alert.setNeutralButton(R.string.ignore,new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Ignored: continue to the main activity
			Intent i = new Intent (getBaseContext(), MainActivity.class);
			startActivity(i);
			finish();
		}
		});							

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	
	/**
	 * Starts a new splash instance and finishes this one, so onCreate runs the GPS check again.
	 */
	public void restartApplication(){
		Intent i = new Intent(context, SplashScreenActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		finish();
	}
}
