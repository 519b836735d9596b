package com.obnerio.arendtrafficalertdroid;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obnerio.arendtrafficalertdroid.valueobjects.AppConstants;
import com.obnerio.arendtrafficalertdroid.valueobjects.LocationUtils;
import com.obnerio.arendtrafficalertdroid.valueobjects.POI4FixFlashDTO;
import com.obnerio.arendtrafficalertdroid.valueobjects.POI4MobileFlashDTO;
import com.obnerio.arendtrafficalertdroid.valueobjects.POI4TrafficLightDTO;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for location fixes, Play services connection events, the radius
 * seek bar and the map's marker, info window, drag and click events, so all those callbacks share
 * the fields declared below.
 */
public class MainActivity extends ActionBarActivity implements
		LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		OnSeekBarChangeListener, OnInfoWindowClickListener,
		OnMarkerClickListener, OnMarkerDragListener, OnMapClickListener {

	/**
	 * Alias for the activity so anonymous listeners and runnables, where this means the inner
	 * object, can still pass the activity as a Context.
	 */
	final Context context = this;
	/**
	 * Dialog labels filled in onCreate; positions 0, 1 and 2 match the which index handled in
	 * showSubMenuDialog and the order of the checked-state array built there.
	 */
	private String[] items = new String[3];

	/**
	 * Stays null when Play services are unavailable, because setUpMapIfNeeded assigns it only
	 * after servicesConnected succeeds; map-touching paths go through checkReady first.
	 */
	private GoogleMap googleMap;

	private SeekBar radiusSeekBar;
	private TextView radiusTextView;
	private LinearLayout refreshForm;
	private LinearLayout addPOIForm;
	private LinearLayout advertisementLayout;
	private ImageView advertisementImageView;
	private ImageButton refreshBtn;
	private ProgressBar refreshPB;
	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;
	/**
	 * Latest fix from onLocationChanged, null until the first one arrives; the fetch and add
	 * methods test it before building a request, and every distance shown or compared on this
	 * screen is measured from it.
	 */
	private Location currentLocation;

	private LinearLayout confirmDenyLayout;
	private TextView flashTypeLabel;
	private TextView poiName;
	private TextView poiDescription;
	private TextView poiAddress;
	private LinearLayout creationDurationLayout;
	private TextView creationDuration;
	private TextView distance;
	private TextView maxAllowedSpeed;
	private LinearLayout confirmDenyBtnsBar;
	private LinearLayout updatePOIForm;
	/**
	 * Marker whose info window is currently open, so onMarkerClick can close it before opening
	 * another and can treat a second tap on the same marker as a close.
	 */
	private Marker lastOpenned = null;
	/**
	 * Marker lists are rebuilt on each redraw in the same order as the matching AppConstants POI
	 * list, so a marker's index is also the index of its POI; onInfoWindowClick depends on that
	 * alignment.
	 */
	private ArrayList<Marker> markers4FixFlash = new ArrayList<Marker>();
	private ArrayList<Marker> markers4MobileFlash = new ArrayList<Marker>();
	private ArrayList<Marker> markers4TrafficLight = new ArrayList<Marker>();
	/**
	 * Arrow markers showing each POI's direction, kept apart from the main lists so they can be
	 * removed on redraw without shifting the indexes used for POI lookup.
	 */
	private ArrayList<Marker> markersDirection4FixFlash = new ArrayList<Marker>();
	private ArrayList<Marker> markersDirection4MobileFlash = new ArrayList<Marker>();
	private ArrayList<Marker> markersDirection4TrafficLight = new ArrayList<Marker>();
	private ImageView directionImg;
	private RadioButton mySideRB;
	private RadioButton otherSideRB;
	/**
	 * Single message slot read by showErrorMsg; every error path writes it first, and some paths
	 * only write it without showing a dialog.
	 */
	private String errorMessage = "";

	/**
	 * Search radius in metres for the on-screen fetch, recomputed by onProgressChanged; the
	 * default 5000 equals (49 + 1) * 100 for the initial progress of 49.
	 */
	private Integer radiusInM = 5000;
	/**
	 * Radius in metres for the offline download, set from the options menu just before
	 * downloadOfflineData runs, for example 100000 for the 100 km item.
	 */
	private Integer radiusInMForCache = 50000;
	/**
	 * Delay between automatic refreshes in milliseconds; onLocationChanged rewrites it by speed
	 * and the runnable reads it each time it reposts itself, so a new value takes effect on the
	 * next cycle rather than the pending one.
	 */
	private Integer _Refresh_Interval = 20000;

	private Handler customHandler = new Handler();
	/**
	 * Self-reposting refresh task run by customHandler; callers remove it before posting it again
	 * so only one chain of reposts is pending, and onDestroy removes it.
	 */
	private Runnable updateTimerThread = new Runnable() {

		public void run() {
			getPOIsList();

			customHandler.postDelayed(this, _Refresh_Interval);
		}

	};

	/**
	 * Starts at -1 so the first showAdvertisment call advances it to index 0.
	 */
	private int currentAdIndex = -1;
	private Handler advertisementHandler = new Handler();
	/**
	 * Shows the next advertisement and reposts itself every 300000 ms, which is 5 minutes; the
	 * first run is posted from onCreate after 30 seconds.
	 */
	private Runnable advertisementTimerThread = new Runnable() {

		public void run() {
			showAdvertisment();

			advertisementHandler.postDelayed(this, 300000);
		}

	};

	/**
	 * Animation resource ids filled by loadAnimations; entry i of each list is the in or out half
	 * of the same numbered pair.
	 */
	private ArrayList<Integer> animationsIn = new ArrayList<Integer>();
	private ArrayList<Integer> animationsOut = new ArrayList<Integer>();

	// addPOIForm
	Marker addMarker;

	/**
	 * Details currently shown in the confirm/deny panel; the mobile flash entry is also the target
	 * of confirmBtnHandler and denyBtnHandler. The defaults are empty objects, not null.
	 */
	private POI4FixFlashDTO selectedPOI4FixFlashDTO4Details = new POI4FixFlashDTO();
	private POI4MobileFlashDTO selectedPOI4MobileFlashDTO4Details = new POI4MobileFlashDTO();
	private POI4TrafficLightDTO selectedPOI4TrafficLightDTO4Details = new POI4TrafficLightDTO();

	/**
	 * Distance formats configured in onCreate: dfMeter drops all decimals and dfKm keeps up to
	 * two, so 742.6 m prints as 743 and 1534 m divided by 1000 prints as 1.53.
	 */
	DecimalFormat dfMeter = new DecimalFormat();
	DecimalFormat dfKm = new DecimalFormat();

	/**
	 * True until the first location fix; it selects the initial camera move in onLocationChanged
	 * and keeps onResume from fetching before any position is known.
	 */
	private Boolean firstLoad = true;

	private TextToSpeech tts;
	/**
	 * Request code passed to startActivityForResult for the speech data check and matched again in
	 * onActivityResult.
	 */
	private static int TTS_DATA_CHECK = 1;
	/**
	 * Set asynchronously by the TextToSpeech init callback; while false, notifications use the
	 * default sound and notifyWithSpeech says nothing.
	 */
	private boolean isTTSInitialized = false;

	// one request queue for the screen, stopped when it is destroyed
	private RequestQueue requestQueue;

	/**
	 * Builds the screen unless a saved language differs from the current one; in that case
	 * setLocale restarts through the splash activity and none of the views, clients or timers
	 * below are set up in this instance.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A zero value under the FLAG_FULLSCREEN mask clears that flag, so the status bar stays
		// visible.
		getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// Created before anything can send a request; onDestroy stops it.
		requestQueue = Volley.newRequestQueue(this);

		// Starts the speech data check; its outcome arrives in onActivityResult, which then
		// creates the TextToSpeech engine.
		confirmTTSData();

		String currentLang = getResources().getConfiguration().locale
				.getLanguage();
		String lang = loadPreferences(AppConstants._LANGUAGE_KEY);
		// The length check accepts only two-letter codes, so an absent preference, which
		// loadPreferences returns as an empty string, skips the restart.
		if (null != lang && lang.length() == 2 && !lang.equals(currentLang)) {
			setLocale(lang);
		} else {
			// Stored globally because new POI submissions and the confirm and deny requests send
			// it to the server.
			AppConstants.ANDROID_ID = Secure.getString(getContentResolver(),
					Secure.ANDROID_ID);
			items[0] = getString(R.string.auto_refresh);
			items[1] = getString(R.string.enable_notification);
			items[2] = getString(R.string.run_in_background);

			// Boolean.valueOf returns false for the empty string of a missing key, so both options
			// start off on first run.
			AppConstants.AUTO_REFRESH = Boolean.valueOf(loadPreferences(AppConstants._AUTO_REFRESH_KEY));
			AppConstants.NOTIFICATION_ENABLED = Boolean.valueOf(loadPreferences(AppConstants._NOTIFICATION_ENABLED_KEY));
			if (AppConstants.AUTO_REFRESH) {
				// The first automatic refresh comes one interval later, 20 seconds by default, not
				// immediately.
				customHandler.postDelayed(updateTimerThread, _Refresh_Interval);
			}

			refreshForm = (LinearLayout) findViewById(R.id.refreshForm);
			radiusSeekBar = (SeekBar) findViewById(R.id.radiusSeekBar);
			radiusTextView = (TextView) findViewById(R.id.radiusTextView);
			radiusSeekBar.setOnSeekBarChangeListener(this);
			// Setting progress 49 fires onProgressChanged through the listener attached just
			// above, which sets radiusInM to (49 + 1) * 100 = 5000 and the label to 5 km; the
			// listener has to be attached before this call for the label to be filled.
			radiusSeekBar.setProgress(49); // 5 km
			addPOIForm = (LinearLayout) findViewById(R.id.addPOIForm);
			advertisementLayout = (LinearLayout) findViewById(R.id.advertisementLayout);
			advertisementImageView = (ImageView) findViewById(R.id.advertisementImageView);
			refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
			refreshPB = (ProgressBar) findViewById(R.id.refreshPB);

			// confirmForm
			confirmDenyLayout = (LinearLayout) findViewById(R.id.confirmDenyLayout);
			flashTypeLabel = (TextView) findViewById(R.id.flashTypeLabel);
			poiName = (TextView) findViewById(R.id.poiName);
			poiDescription = (TextView) findViewById(R.id.poiDescription);
			poiAddress = (TextView) findViewById(R.id.poiAddress);
			creationDurationLayout = (LinearLayout) findViewById(R.id.creationDurationLayout);
			creationDuration = (TextView) findViewById(R.id.creationDuration);
			distance = (TextView) findViewById(R.id.distance);
			maxAllowedSpeed = (TextView) findViewById(R.id.maxAllowedSpeed);
			confirmDenyBtnsBar = (LinearLayout) findViewById(R.id.confirmDenyBtnsBar);
			// addPOIForm
			updatePOIForm = (LinearLayout) findViewById(R.id.updatePOIForm);
			directionImg = (ImageView) findViewById(R.id.directionImg);
			mySideRB = (RadioButton) findViewById(R.id.mySideRB);
			otherSideRB = (RadioButton) findViewById(R.id.otherSideRB);

			dfMeter.setMaximumFractionDigits(0);
			dfKm.setMaximumFractionDigits(2);
			// Fix request for the LocationClient: high accuracy with the update and fastest
			// intervals from LocationUtils; it is handed to requestLocationUpdates once the client
			// connects.
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mLocationRequest.setFastestInterval(LocationUtils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);

			// Connection and failure callbacks both go to this activity; the client connects in
			// onStart and disconnects in onStop.
			mLocationClient = new LocationClient(this, this, this);
			setUpMapIfNeeded();

			// Advertisements are scheduled only when the shared list has entries, because
			// showAdvertisment indexes into it; the first appears after 30 seconds.
			if (AppConstants.advertisementList.size() > 0) {
				loadAnimations();
				advertisementHandler.postDelayed(advertisementTimerThread,
						30000);
			}
		}
	}

	/**
	 * Removes location updates while the client is still connected, since removal needs a live
	 * connection, then disconnects; onStart reconnects and onConnected requests updates again.
	 */
	@Override
	public void onStop() {
		// If the client is connected
		if (mLocationClient.isConnected()) {
			stopPeriodicUpdates();
		}

		// After disconnect() is called, the client is considered "dead".
		mLocationClient.disconnect();
		super.onStop();
	}

	/**
	 * Connecting is asynchronous; location updates are requested only in onConnected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mLocationClient.connect();
	}

	/**
	 * Refreshes on every return to the screen after the first fix; before it, onLocationChanged
	 * schedules the first fetch itself.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (!firstLoad) {
			getPOIsList();
		}
	}

	/**
	 * Closes only the first open panel in the order add form, refresh form, confirm/deny panel,
	 * update form, and leaves the activity through super.onBackPressed only when all four are
	 * GONE.
	 */
	@Override
	public void onBackPressed() {
		if (View.GONE != addPOIForm.getVisibility()) {
			// Slides 500 pixels to the left over 400 ms; fillAfter keeps the panel at its slid-out
			// position until the end listener clears the animation and sets it GONE.
			TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// Clearing the animation first drops the kept transform, so a later show
					// starts from the panel's own layout position.
					addPOIForm.clearAnimation();
					addPOIForm.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			addPOIForm.startAnimation(anim);
		} else if (View.GONE != refreshForm.getVisibility()) {
			TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					refreshForm.clearAnimation();
					refreshForm.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			refreshForm.startAnimation(anim);
		} else if (View.GONE != confirmDenyLayout.getVisibility()) {
			// Uses the out half of pair 9, the counterpart of the in animation played by
			// showConfirmDenyLayout.
			Animation anim_out = AnimationUtils.loadAnimation(context,
					R.anim.ads_anim_9_out);
			anim_out.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					confirmDenyLayout.clearAnimation();
					confirmDenyLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			confirmDenyLayout.startAnimation(anim_out);
		} else if (View.GONE != updatePOIForm.getVisibility()) {
			// Also removes the draft marker and resumes map following, not just the panel.
			cancelUpdateBtnHandler(null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Stops speech and removes both pending runnables so no refresh or advertisement is posted to
	 * a destroyed activity, then stops the request queue's dispatchers.
	 */
	@Override
	public void onDestroy() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		customHandler.removeCallbacks(updateTimerThread);
		advertisementHandler.removeCallbacks(advertisementTimerThread);
		requestQueue.stop();
		super.onDestroy();
	}

	/**
	 * Assumes the first item in R.menu.main carries a submenu, since getSubMenu is called on it
	 * directly.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// set the header icon
		menu.getItem(0).getSubMenu().setHeaderIcon(R.drawable.ic_maplayers);
		return true;
	}

	/**
	 * Language items restart the activity through setLocale and then save the choice; finish only
	 * schedules the close, so savePreferences still runs in this call and commit writes the key
	 * before the restarted screen reads it in its onCreate.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.en:
			setLocale("en");
			savePreferences(AppConstants._LANGUAGE_KEY, "en");
			break;

		case R.id.ar:
			setLocale("ar");
			savePreferences(AppConstants._LANGUAGE_KEY, "ar");
			break;

		case R.id.fr:
			setLocale("fr");
			savePreferences(AppConstants._LANGUAGE_KEY, "fr");
			break;

		case R.id.pk:
			setLocale("pk");
			savePreferences(AppConstants._LANGUAGE_KEY, "pk");
			break;

		case R.id.otherSettingsMenu:
			showSubMenuDialog();
			break;

		// Each map type item is ignored with a toast when the map is missing, and the item is
		// checked only when the type was applied.
		case R.id.normal:
			if (checkReady()) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				item.setChecked(true);
			}
			break;
		case R.id.satellite:
			if (checkReady()) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				item.setChecked(true);
			}
			break;
		case R.id.terrain:
			if (checkReady()) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				item.setChecked(true);
			}
			break;
		case R.id.hybrid:
			if (checkReady()) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				item.setChecked(true);
			}
			break;
		// Each distance item sets the cache radius in metres, 10000 for 10 km, and then starts the
		// three-request download chain that ends in saveDataToCache.
		case R.id.km10:
			radiusInMForCache = 10000;
			downloadOfflineData();
			break;
		case R.id.km50:
			radiusInMForCache = 50000;
			downloadOfflineData();
			break;
		case R.id.km100:
			radiusInMForCache = 100000;
			downloadOfflineData();
			break;
		case R.id.km200:
			radiusInMForCache = 200000;
			downloadOfflineData();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/** shows the "other settings" multi-choice dialog */
	public void showSubMenuDialog() {
		// Initial checks come from the current AppConstants flags, and every toggle is saved and
		// applied at once, so the OK button has nothing left to do.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.other_settings);

		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setMultiChoiceItems(
				items,
				new boolean[] { AppConstants.AUTO_REFRESH,
						AppConstants.NOTIFICATION_ENABLED,
						AppConstants.RUN_IN_BACKGROUND },
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Turning auto refresh off also turns notifications off and saves both;
						// turning it on restarts the timer after one interval, and the
						// removeCallbacks before it keeps a second repost chain from starting.
						if (which == 0) {
							AppConstants.AUTO_REFRESH = isChecked;
							
							savePreferences(AppConstants._AUTO_REFRESH_KEY,
									AppConstants.AUTO_REFRESH.toString());
							
							customHandler.removeCallbacks(updateTimerThread);
							if (AppConstants.AUTO_REFRESH) {
								customHandler.postDelayed(updateTimerThread, _Refresh_Interval);
							} else {
								AppConstants.NOTIFICATION_ENABLED = false;
								savePreferences(AppConstants._NOTIFICATION_ENABLED_KEY,
										AppConstants.NOTIFICATION_ENABLED.toString());
							}
						} else if (which == 1) {
							AppConstants.NOTIFICATION_ENABLED = isChecked;
							savePreferences(AppConstants._NOTIFICATION_ENABLED_KEY,
									AppConstants.NOTIFICATION_ENABLED.toString());
							
							// Enabling notifications forces auto refresh on and restarts the
							// timer, so the marker redraws that check alert distances keep
							// running.
							if (AppConstants.NOTIFICATION_ENABLED) {
								AppConstants.AUTO_REFRESH = true;
								savePreferences(AppConstants._AUTO_REFRESH_KEY,
										AppConstants.AUTO_REFRESH.toString());
								
								customHandler.removeCallbacks(updateTimerThread);
								customHandler.postDelayed(updateTimerThread, _Refresh_Interval);
							}
						} else if (which == 2) {
							// The third option is not stored; it only shows the under_construction
							// message and its flag is left unchanged.
							errorMessage = getString(R.string.under_construction);
							showErrorMsg();
						}
					}
				});

		builder.show();
	}

	/**
	 * Applies the locale to the base context's resources and restarts, so every layout and string
	 * is reloaded in the new language; menu callers save the choice, while onCreate calls it with
	 * the already saved one.
	 */
	public void setLocale(String lang) {
		Configuration configuration = new Configuration();
		configuration.locale = new Locale(lang);
		getBaseContext().getResources().updateConfiguration(configuration, null);
		restartApplication();
	}

	/**
	 * Starts the splash activity in a new task with CLEAR_TOP and finishes this instance, so the
	 * screen is rebuilt from scratch.
	 */
	public void restartApplication() {
		Intent i = new Intent(context, SplashScreenActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		finish();
	}

	/**
	 * Reads from the private preferences file named by AppConstants._PREFS_NAME; a missing key
	 * yields an empty string, which callers treat as unset.
	 */
	private String loadPreferences(String key) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				AppConstants._PREFS_NAME, MODE_PRIVATE);
		return sharedPreferences.getString(key, "");
	}

	/**
	 * commit writes synchronously, so the value is on disk before a restart that follows it.
	 */
	private void savePreferences(String key, String value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				AppConstants._PREFS_NAME, MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Maps progress to metres as (progress + 1) * 100, so progress 0 gives 100 m and progress 49
	 * gives 5000 m; values under 1000 print in meters and the rest in kilometers with one decimal,
	 * such as 1500 as 1.5. The new radius is only sent with the next fetch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		radiusInM = (radiusSeekBar.getProgress() + 1) * 100; // min 100m
		String radiusLbl = "";
		// Local one-decimal format that shadows the two-decimal field and is used only for this
		// label.
		DecimalFormat dfKm = new DecimalFormat();
		dfKm.setMaximumFractionDigits(1);
		if (radiusInM < 1000) {
			radiusLbl = radiusInM + " " + getString(R.string.meters);
		} else {
			radiusLbl = dfKm.format(radiusInM / 1000f) + " "
					+ getString(R.string.kilometers);
		}
		radiusTextView.setText(getString(R.string.radius) + " : " + radiusLbl);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/** check if map is ready */
	private boolean checkReady() {
		// Guards every use of googleMap that goes through it; on false the caller skips its map
		// work after a long toast.
		if (googleMap == null) {
			Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_LONG)
					.show();
			return false;
		}
		return true;
	}

	// googleMap settings
	private void setUpMapIfNeeded() {
		// Runs only when Play services are available; otherwise servicesConnected shows the error
		// dialog and googleMap stays null, which checkReady then reports.
		if (servicesConnected()) {
			// Get a handle to the Map Fragment
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			googleMap = fm.getMap();

			// Enables the my-location layer, buildings, indoor maps and live traffic, then routes
			// info window, marker, drag and map clicks to this activity.
			googleMap.setMyLocationEnabled(true);
			googleMap.setBuildingsEnabled(true);
			googleMap.setIndoorEnabled(true);
			googleMap.setTrafficEnabled(true);

			googleMap.setOnInfoWindowClickListener(this);
			googleMap.setOnMarkerClickListener(this);
			googleMap.setOnMarkerDragListener(this);
			googleMap.setOnMapClickListener(this);
		}
	}

	/**
	 * A tap on empty map resumes following the user, which marker taps and the add and details
	 * flows switch off.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		if (!AppConstants.CENTER_ON_CURRENT_POSITION_ENABLED) {
			AppConstants.CENTER_ON_CURRENT_POSITION_ENABLED = true;
		}
	}

	/**
	 * Returning true consumes the tap, so the map's default handling does not run; the info window
	 * is shown here instead, a second tap on the same marker only closes it, and following the
	 * user is paused so later fixes do not move the camera while the window is open.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (null != lastOpenned) { // close the previously opened info window
									// when a new marker is clicked
			lastOpenned.hideInfoWindow();
			if (lastOpenned.equals(marker)) {
				lastOpenned = null;
				return true;
			}
		}
		marker.showInfoWindow();
		lastOpenned = marker;

		AppConstants.CENTER_ON_CURRENT_POSITION_ENABLED = false;

		return true;
	}

	/**
	 * Stores the fix, moves the camera, and derives the refresh interval and notification
	 * distances from the speed in metres per second.
	 */
	@Override
	public void onLocationChanged(Location location) {
		currentLocation = location;
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();

		// Create an instance of LatLng
		LatLng latLng = new LatLng(latitude, longitude);
		if (firstLoad) {
			// First fix: centres on the user at zoom 17 with the tilt argument 90 and the fix's
			// bearing, then fetches POIs 3 seconds later.
			CameraPosition pos = CameraPosition
					.builder(new CameraPosition(latLng, 17, 90,
							location.getBearing())).build();
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(pos));

			// Cleared before scheduling, so later fixes take the follow branch and onResume may
			// refresh.
			firstLoad = false;
			
			// need to add delay
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	getPOIsList();
			    }
			}, 3000);
		}
		else {
			// Follows only above 1 m/s, which is 3.6 km/h, keeping the current zoom and tilt and
			// turning to the bearing; the camera stays put while
			// CENTER_ON_CURRENT_POSITION_ENABLED is false.
			if (location.getSpeed() > 1) { // 3.6km/h
				CameraPosition pos = CameraPosition
						.builder(new CameraPosition(latLng, googleMap
								.getCameraPosition().zoom, googleMap
								.getCameraPosition().tilt, location.getBearing()))
						.build();
				if (AppConstants.CENTER_ON_CURRENT_POSITION_ENABLED) {
					googleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(pos));
				}
			}
		}

		// set refresh interval
		if (location.getSpeed() < 5) { // < 18km/h
			// Worked example: 20 m/s, which is 72 km/h, fails the 5 and 16 checks and meets the 33
			// check, giving 45000 ms; a fix without speed reports 0 and gets the 5 minute
			// interval.
			_Refresh_Interval = 300000; // 5min
		} else if (location.getSpeed() < 16) { // < 60km/h
			_Refresh_Interval = 60000; // 1min
		} else if (location.getSpeed() < 33) { // < 120km/h
			_Refresh_Interval = 45000; // 45sec
		} else if (location.getSpeed() >= 33) {
			_Refresh_Interval = 30000; // 30sec
		}

		// set notification distance
		if (location.getSpeed() < 15) { // < 54km/h
			// Same speed sets all three distances: 20 m/s is not below 15 but is below 25, so each
			// becomes 1000 m; the pruning and announcing steps in the marker redraws compare
			// against these values.
			AppConstants.NOTIFICATION_DISTANCE_FOR_FIX_FLASH = 500; // 500m
			AppConstants.NOTIFICATION_DISTANCE_FOR_MOBILE_FLASH = 500; // 500m
			AppConstants.NOTIFICATION_DISTANCE_FOR_TRAFFIC_LIGHT = 500; // 500m
		} else if (location.getSpeed() < 25) { // < 90km/h
			AppConstants.NOTIFICATION_DISTANCE_FOR_FIX_FLASH = 1000; // 1km
			AppConstants.NOTIFICATION_DISTANCE_FOR_MOBILE_FLASH = 1000; // 1km
			AppConstants.NOTIFICATION_DISTANCE_FOR_TRAFFIC_LIGHT = 1000; // 1km
		} else if (location.getSpeed() >= 25) {
			AppConstants.NOTIFICATION_DISTANCE_FOR_FIX_FLASH = 2000; // 2km
			AppConstants.NOTIFICATION_DISTANCE_FOR_MOBILE_FLASH = 2000; // 2km
			AppConstants.NOTIFICATION_DISTANCE_FOR_TRAFFIC_LIGHT = 2000; // 2km
		}
	}

	/** stop receiving location updates */
	private void stopPeriodicUpdates() {
		// Undoes the request made in startPeriodicUpdates; onStop calls it only while connected.
		mLocationClient.removeLocationUpdates(this);
	}

	/**
	 * Errors without a resolution are not acted on, so the client stays unconnected and no fixes
	 * arrive.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this,
						LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates can only be requested once the connection is up, so this is where they start.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		startPeriodicUpdates();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	/** check google play service */
	private boolean servicesConnected() {
		// Returns true only for ConnectionResult.SUCCESS; any other code shows the Play services
		// error dialog when one exists and returns false.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			return true;
			// Google Play services was not available for some reason
		} else {
			// Get the error dialog from Google Play services
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, this, 0);

			// If Google Play services can provide an error dialog
			if (errorDialog != null) {
				errorDialog.show();
			}
			return false;
		}
	}

	/** start sending location updates */
	private void startPeriodicUpdates() {
		// Checks availability again, so updates are requested only while the services are usable.
		if (servicesConnected()) {
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
	}

	/**
	 * Returns road, locality and country name in slots 0, 1 and 2 from the first geocoder result,
	 * with an empty string for a missing field; when nothing is found or the lookup throws
	 * IOException, a toast appears and all three slots stay null.
	 */
	public String[] getPOIAddress(double latitude, double longitude) {
		String[] addressParts = new String[3];
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude,
					longitude, 1);
			// if address is null there is nothing to show
			if (addresses != null && addresses.size() > 0) {
				Address fetchedAddress = addresses.get(0);

				addressParts[0] = fetchedAddress.getThoroughfare() != null ? fetchedAddress
						.getThoroughfare() : "";
				addressParts[1] = fetchedAddress.getLocality() != null ? fetchedAddress
						.getLocality() : "";
				addressParts[2] = fetchedAddress.getCountryName() != null ? fetchedAddress
						.getCountryName() : "";

			} else {
				Toast.makeText(getApplicationContext(),
						R.string.getting_address_failed, Toast.LENGTH_LONG)
						.show();
			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(),
					R.string.getting_address_failed, Toast.LENGTH_LONG).show();
		}
		return addressParts;
	}

	/**
	 * Posts an auto-cancelling notification that reopens MainActivity through a back stack built
	 * by TaskStackBuilder, then speaks it; callers pass id 1 for fix flash, 2 for traffic light
	 * and 3 for mobile flash, so a newer alert of one kind replaces the older one.
	 */
	private void createNotification(String title, String text, String text_UK,
			int id) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher_2)
				.setContentTitle(title).setContentText(text)
				.setAutoCancel(true);

		// delay, vibrate, wait, vibrate, wait, vibrate
		long[] ls = { 0, 300, 200, 600, 200, 900 };
		mBuilder.setVibrate(ls);

		// The default sound is added only when speech is not ready, so a spoken alert does not
		// overlap the notification sound.
		if (!isTTSInitialized) {
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		}

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, MainActivity.class);

		// The stack builder object will contain an artificial back stack for
		// the started Activity. This ensures that navigating backward from the
		// Activity leads out of your application to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// id allows you to update the notification later on.
		mNotificationManager.notify(id, mBuilder.build());

		// text_UK is the wording spoken in UK English when the engine cannot speak the current
		// locale.
		notifyWithSpeech(text, text_UK);
	}

	// confirm that device has speech data
	private void confirmTTSData() {
		// The result comes back in onActivityResult under request code TTS_DATA_CHECK.
		Intent intent = new Intent(Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(intent, TTS_DATA_CHECK);
	}

	// respond to speech data not found
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the speech data check is handled; when data is missing the installer is opened and
		// no engine is created in this instance, so speech stays off.
		if (requestCode == TTS_DATA_CHECK) {
			if (resultCode == Engine.CHECK_VOICE_DATA_PASS) {
				// initialize TTS
				initializeTTS();
			} else {
				Intent installIntent = new Intent(
						Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	// initialize TTS
	private void initializeTTS() {
		// onInit runs later, so isTTSInitialized becomes true only after the engine reports
		// SUCCESS.
		tts = new TextToSpeech(this, new OnInitListener() {

			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					isTTSInitialized = true;
				} else {
					isTTSInitialized = false;
				}
			}
		});
	}

	/**
	 * Speaks text in the current locale when the engine supports it, else text_UK in UK English;
	 * isLanguageAvailable returns zero or a positive value for a supported language and negative
	 * codes for missing or unsupported ones.
	 */
	@SuppressWarnings("deprecation")
	private void notifyWithSpeech(String text, String text_UK) {
		if (isTTSInitialized) {
			Locale locale = getResources().getConfiguration().locale;

			String toSpeak;
			if (tts.isLanguageAvailable(locale) >= 0) {
				tts.setLanguage(locale);
				toSpeak = text;
			} else {
				tts.setLanguage(Locale.UK);
				toSpeak = text_UK;
			}
			// Slightly higher pitch and slower rate than the defaults of 1.0.
			tts.setPitch(1.2f);
			tts.setSpeechRate(0.9f);

			// set Media Volume
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// output volume will be 70% of max
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					(int) (audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7),
					-10000);

			// Routes speech and earcons to the music stream, the same stream whose volume was just
			// set.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(AudioManager.STREAM_MUSIC));

			final String notif_begin_name = "[_notif_begin]";
			final String notif_end_name = "[_notif_end]";
			// Registers the begin and end earcons on every call under fixed names, so each call
			// maps the same names to the same raw resources.
			tts.addEarcon(notif_begin_name, this.getPackageName(),
					R.raw.notif_begin);
			tts.addEarcon(notif_end_name, this.getPackageName(),
					R.raw.notif_end);
			// QUEUE_ADD appends begin sound, speech, end sound and 700 ms of silence behind
			// anything already queued, so two alerts in a row play one after the other instead of
			// cutting each other off.
			tts.playEarcon(notif_begin_name, TextToSpeech.QUEUE_ADD, params);
			tts.speak(toSpeak, TextToSpeech.QUEUE_ADD, params);
			tts.playEarcon(notif_end_name, TextToSpeech.QUEUE_ADD, params);
			tts.playSilence(700, TextToSpeech.QUEUE_ADD, params);
		}
	}

	/**
	 * Plays a raw resource through its android.resource URI on the notification stream; prepare is
	 * synchronous, and any exception is caught with nothing done.
	 */
	private void playSound(int resid) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(getApplicationContext(),
					Uri.parse("android.resource://" + getPackageName() + "/"
							+ resid));
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mp.prepare();
			mp.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Swaps the refresh button for the spinner and back; fetch chains call it with true at their
	 * first request and with false in the last response or any error handler.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show, final String message) {
		if (show) {
			refreshBtn.setVisibility(View.GONE);
			refreshPB.setVisibility(View.VISIBLE);
		} else {
			refreshBtn.setVisibility(View.VISIBLE);
			refreshPB.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows whatever errorMessage holds at call time, so callers set it first.
	 */
	public void showErrorMsg() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(getString(R.string.error));
		alert.setMessage(errorMessage);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Truncates (date1 - date2) in milliseconds to the largest unit reached: 45000 ms gives 45 s,
	 * 125000 ms gives 2 min and 7500000 ms gives 2 h. A date2 later than date1 gives a negative
	 * count of seconds.
	 */
	public String getDurationString(long date1, long date2) {
		String durationStr = "";
		long durationInSec = (date1 - date2) / 1000;

		if (durationInSec < 60) {
			durationStr = durationInSec + " s";
		} else if (durationInSec < 60 * 60) { // 1hour
			durationStr = (durationInSec / 60) + " min";
		} else {
			durationStr = (durationInSec / (60 * 60)) + " h";
		}

		return durationStr;
	}

	/**
	 * Entry point of the refresh chain; each fetch step starts the next one from its response
	 * handler, so one call drives all three requests in order.
	 */
	private void getPOIsList() {
		getPOI4FixFlashList();
	}

	/**
	 * Advances to the next advertisement with wraparound, decodes its Base64 image into the view
	 * and plays an in and out animation; nextInt(16) picks indices 0 to 15, drawn separately for
	 * the in and out lists.
	 */
	@SuppressWarnings("deprecation")
	private void showAdvertisment() {
		currentAdIndex++;
		if (currentAdIndex >= AppConstants.advertisementList.size()) {
			currentAdIndex = 0;
		}

		byte[] decodedString = Base64.decode(AppConstants.advertisementList
				.get(currentAdIndex).getImage(), Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		advertisementImageView.setImageBitmap(decodedByte);
		Random randomIn = new Random();
		Random randomOut = new Random();

		playAnimation(animationsIn.get(randomIn.nextInt(16)),
				animationsOut.get(randomOut.nextInt(16)));
	}

	/**
	 * Fills seventeen in and seventeen out animation ids in matching order; onCreate runs it only
	 * when advertisements exist, before the first showAdvertisment.
	 */
	private void loadAnimations() {
		animationsIn = new ArrayList<Integer>();
		animationsIn.add(R.anim.ads_anim_0_in);
		animationsIn.add(R.anim.ads_anim_1_in);
		animationsIn.add(R.anim.ads_anim_2_in);
		animationsIn.add(R.anim.ads_anim_3_in);
		animationsIn.add(R.anim.ads_anim_4_in);
		animationsIn.add(R.anim.ads_anim_5_in);
		animationsIn.add(R.anim.ads_anim_6_in);
		animationsIn.add(R.anim.ads_anim_7_in);
		animationsIn.add(R.anim.ads_anim_8_in);
		animationsIn.add(R.anim.ads_anim_9_in);
		animationsIn.add(R.anim.ads_anim_10_in);
		animationsIn.add(R.anim.ads_anim_11_in);
		animationsIn.add(R.anim.ads_anim_12_in);
		animationsIn.add(R.anim.ads_anim_13_in);
		animationsIn.add(R.anim.ads_anim_14_in);
		animationsIn.add(R.anim.ads_anim_15_in);
		animationsIn.add(R.anim.ads_anim_16_in);

		animationsOut = new ArrayList<Integer>();
		animationsOut.add(R.anim.ads_anim_0_out);
		animationsOut.add(R.anim.ads_anim_1_out);
		animationsOut.add(R.anim.ads_anim_2_out);
		animationsOut.add(R.anim.ads_anim_3_out);
		animationsOut.add(R.anim.ads_anim_4_out);
		animationsOut.add(R.anim.ads_anim_5_out);
		animationsOut.add(R.anim.ads_anim_6_out);
		animationsOut.add(R.anim.ads_anim_7_out);
		animationsOut.add(R.anim.ads_anim_8_out);
		animationsOut.add(R.anim.ads_anim_9_out);
		animationsOut.add(R.anim.ads_anim_10_out);
		animationsOut.add(R.anim.ads_anim_11_out);
		animationsOut.add(R.anim.ads_anim_12_out);
		animationsOut.add(R.anim.ads_anim_13_out);
		animationsOut.add(R.anim.ads_anim_14_out);
		animationsOut.add(R.anim.ads_anim_15_out);
		animationsOut.add(R.anim.ads_anim_16_out);
	}

	/**
	 * Makes the layout visible before starting the in animation so it is drawn, then posts the out
	 * animation; its end listener clears the animation and sets the layout GONE. Exceptions in
	 * that hiding step are caught and dropped.
	 */
	private void playAnimation(final int resIdIn, final int resIdOut) {
		Animation ads_anim_in = AnimationUtils.loadAnimation(this, resIdIn);
		advertisementLayout.setVisibility(View.VISIBLE);
		advertisementLayout.startAnimation(ads_anim_in);

		// hide the advertisement again after 8 seconds
		Handler hideAdvertisementHandler = new Handler();
		Runnable hideAdvertisementTimerThread = new Runnable() {

			public void run() {
				try {
					Animation ads_anim_out = AnimationUtils.loadAnimation(
							context, resIdOut);
					ads_anim_out.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							advertisementLayout.clearAnimation();
							advertisementLayout.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					advertisementLayout.startAnimation(ads_anim_out);
				} catch (Exception e) {
				}

			}

		};

		hideAdvertisementHandler.postDelayed(hideAdvertisementTimerThread, 8000);
	}

	/**
	 * Opens the URL of the advertisement at currentAdIndex, the one last shown, then reports the
	 * click; it relies on showAdvertisment having moved the index off -1.
	 */
	public void advertisementClickHandler(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(AppConstants.advertisementList.get(currentAdIndex)
						.getAdsUrl()));
		startActivity(intent);

		incrementAdvertisementNbrOfClicks();
	}

	/**
	 * Sends the advertisement oid with the increment action as form fields; the handlers only
	 * record errorMessage and never open a dialog.
	 */
	protected void incrementAdvertisementNbrOfClicks() {
		String url = AppConstants._TRAFFIC_ALERT_ADVERTISEMENT_SERV_URL;
		// Request a string response from the provided URL.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String responseString) {
						// Result handling
						if (!responseString.equalsIgnoreCase("NOTOK")) {
							try {
								JSONObject respObj = new JSONObject(
										responseString);
								if (respObj.getString("action").equals(
										AppConstants.INCREMENTADVERTISEMENTNBROFCLICKS)) {
								}
							} catch (Exception e) {
								e.printStackTrace();
								errorMessage = getString(R.string.err_msg_action_failed);
							}
						} else {
							errorMessage = getString(R.string.err_msg_server_error);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						errorMessage = getString(R.string.err_msg_network_error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("action", AppConstants.INCREMENTADVERTISEMENTNBROFCLICKS);
					params.put("oid",
							AppConstants.advertisementList.get(currentAdIndex)
									.getOid());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return params;
			}
		};

		// 30 second socket timeout with Volley's default retry count and backoff multiplier; every
		// request on this screen uses the same policy.
		int socketTimeout = 30000;// 30 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		postRequest.setRetryPolicy(policy);
		requestQueue.add(postRequest);
	}

	/**
	 * Closes the add form and the confirm/deny panel if open, then toggles the refresh form: it
	 * slides in from 500 pixels left over 700 ms or slides out over 400 ms.
	 */
	public void refreshBtnHandler(View v) {

		// init
		if (View.GONE != addPOIForm.getVisibility()) {
			TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					addPOIForm.clearAnimation();
					addPOIForm.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			addPOIForm.startAnimation(anim);
		}

		if (View.GONE != confirmDenyLayout.getVisibility()) {
			Animation anim_out = AnimationUtils.loadAnimation(context,
					R.anim.ads_anim_9_out);
			anim_out.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					confirmDenyLayout.clearAnimation();
					confirmDenyLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			confirmDenyLayout.startAnimation(anim_out);
		}

		// process
		if (View.GONE == refreshForm.getVisibility()) {
			TranslateAnimation anim = new TranslateAnimation(-500, 0, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(700);
			// VISIBLE is set before starting, since an animation on a GONE view is not drawn.
			refreshForm.setVisibility(View.VISIBLE);
			refreshForm.startAnimation(anim);
		} else {
			TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					refreshForm.clearAnimation();
					refreshForm.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			refreshForm.startAnimation(anim);
		}
	}

	/**
	 * Starts the refresh chain and slides the form away at once; results arrive later through the
	 * response handlers.
	 */
	public void doRefreshBtnHandler(View v) {

		getPOIsList();

		// close
		TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
		anim.setFillAfter(true);
		anim.setDuration(400);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				refreshForm.clearAnimation();
				refreshForm.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		refreshForm.startAnimation(anim);
	}

	/**
	 * Same toggling as refreshBtnHandler but for the add form, closing the refresh form and the
	 * confirm/deny panel first.
	 */
	public void addPOIBtnHandler(View v) {

		// init

		if (View.GONE != refreshForm.getVisibility()) {
			TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					refreshForm.clearAnimation();
					refreshForm.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			refreshForm.startAnimation(anim);
		}
		if (View.GONE != confirmDenyLayout.getVisibility()) {
			Animation anim_out = AnimationUtils.loadAnimation(context,
					R.anim.ads_anim_9_out);
			anim_out.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					confirmDenyLayout.clearAnimation();
					confirmDenyLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			confirmDenyLayout.startAnimation(anim_out);
		}

		if (View.GONE == addPOIForm.getVisibility()) {
			TranslateAnimation anim = new TranslateAnimation(-500, 0, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(700);
			addPOIForm.setVisibility(View.VISIBLE);
			addPOIForm.startAnimation(anim);
		} else {
			TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					addPOIForm.clearAnimation();
					addPOIForm.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			addPOIForm.startAnimation(anim);
		}
	}

	/**
	 * Only slides the add form away; nothing is placed or sent.
	 */
	public void addFlashFixBtnHandler(View v) {
		TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
		anim.setFillAfter(true);
		anim.setDuration(400);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				addPOIForm.clearAnimation();
				addPOIForm.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		addPOIForm.startAnimation(anim);
	}

	// move to current location
	private void moveToCurrentLocation(LatLng currentLocation) {
		// Jumps to zoom 15 at once and then animates to zoom 18 over 2 seconds.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation,
				15));

		googleMap.animateCamera(CameraUpdateFactory.zoomTo(18), 2000, null);

	}

	/**
	 * Needs a fix; it pauses following so later fixes do not move the camera while the user drags
	 * the new marker, drops a draggable marker at the fix, shows the update form and slides the
	 * add form away.
	 */
	public void addFlashMobileBtnHandler(View v) {
		if (null == currentLocation) {
			errorMessage = getString(R.string.current_location_not_found_yet);
			showErrorMsg();
			return;
		}
		AppConstants.CENTER_ON_CURRENT_POSITION_ENABLED = false;
		LatLng currentLoc = new LatLng(currentLocation.getLatitude(),
				currentLocation.getLongitude());
		moveToCurrentLocation(currentLoc);
		// move marker to current location
		addMarker = googleMap
				.addMarker(new MarkerOptions().position(currentLoc)
						.draggable(true));

		showUpdatePOIForm();

		TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
		anim.setFillAfter(true);
		anim.setDuration(400);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				addPOIForm.clearAnimation();
				addPOIForm.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		addPOIForm.startAnimation(anim);
	}

	/**
	 * Submits the marker's current position, so any drag is included; following resumes at once,
	 * before the server answers.
	 */
	public void saveUpdateBtnHandler(View v) {
		AppConstants.CENTER_ON_CURRENT_POSITION_ENABLED = true;

		// send update request to server
		addNewPOI4MobileFlash(addMarker.getPosition());
	}

	/**
	 * Discards the draft marker and closes the form; onBackPressed also reaches it with a null
	 * view. It needs addMarker to have been created by addFlashMobileBtnHandler.
	 */
	public void cancelUpdateBtnHandler(View v) {
		AppConstants.CENTER_ON_CURRENT_POSITION_ENABLED = true;

		addMarker.remove();
		hideUpdatePOIForm();
	}

	/**
	 * In half of animation pair 3; hideUpdatePOIForm plays the matching out half.
	 */
	public void showUpdatePOIForm() {
		Animation anim_in = AnimationUtils.loadAnimation(this,
				R.anim.ads_anim_3_in);
		updatePOIForm.setVisibility(View.VISIBLE);
		updatePOIForm.startAnimation(anim_in);
	}

	public void hideUpdatePOIForm() {
		Animation anim_out = AnimationUtils.loadAnimation(context,
				R.anim.ads_anim_3_out);
		anim_out.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				updatePOIForm.clearAnimation();
				updatePOIForm.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		updatePOIForm.startAnimation(anim_out);
	}

	/**
	 * Builds a mobile flash at the chosen position with an empty name, zero altitude and accuracy,
	 * NOT_VALIDATED status and angle -1, which the redraw treats as no direction, then posts it as
	 * Gson JSON in the data field.
	 */
	private void addNewPOI4MobileFlash(LatLng latLng) {
		if (AppConstants._CONNECTED) {
			if (null != latLng) {
				// The spinner is turned off in both the response and the error handler.
				showProgress(true, getString(R.string.loading));

				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_MOBILE_FLASH_SERV_URL;

				POI4MobileFlashDTO poi4MobileFlashDTOIn = new POI4MobileFlashDTO();
				poi4MobileFlashDTOIn.setName("");
				poi4MobileFlashDTOIn.setLatitude(latLng.latitude);
				poi4MobileFlashDTOIn.setLongitude(latLng.longitude);
				poi4MobileFlashDTOIn.setAltitude(0);
				poi4MobileFlashDTOIn.setAccuracy(0);
				poi4MobileFlashDTOIn
						.setPoiStatus(AppConstants._NOT_VALIDATED);
				poi4MobileFlashDTOIn.setAngle(-1);
				poi4MobileFlashDTOIn.setAndroidID(AppConstants.ANDROID_ID);

				// Geocodes before sending; empty or null parts become a single space.
				String[] addressParts = getPOIAddress(latLng.latitude,
						latLng.longitude);
				poi4MobileFlashDTOIn
						.setRoadName(addressParts[0] != null
								&& addressParts[0].length() > 0 ? addressParts[0]
								: " ");
				poi4MobileFlashDTOIn
						.setCityName(addressParts[1] != null
								&& addressParts[1].length() > 0 ? addressParts[1]
								: " ");
				poi4MobileFlashDTOIn
						.setCountryName(addressParts[2] != null
								&& addressParts[2].length() > 0 ? addressParts[2]
								: " ");

				Gson gson = new Gson();
				// Final so the getParams override, which Volley calls when building the body, can
				// read it.
				final String data = gson.toJson(poi4MobileFlashDTOIn,
						POI4MobileFlashDTO.class);

				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling
								showProgress(false, getString(R.string.loading));
								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj
												.getString("action")
												.equals(AppConstants.ADDPOI4MOBILEFLASHFROMMobile)) {
											// The reply itself is parsed as the stored POI; a
											// duplicate report shows poi_already_exists instead of
											// being added.
											POI4MobileFlashDTO poi4MobileFlashDTO = new POI4MobileFlashDTO(
													respObj);
											if (null != poi4MobileFlashDTO
													.getErrorReason()
													&& poi4MobileFlashDTO
															.getErrorReason()
															.equals(AppConstants._POI_ALREADY_EXISTS)) {
												errorMessage = getString(R.string.poi_already_exists);
												showErrorMsg();
											} else {
												AppConstants.poi4MobileFlashList
														.add(poi4MobileFlashDTO);

												Toast toast = Toast
														.makeText(
																context,
																R.string.poi_added_successfully,
																Toast.LENGTH_LONG);
												toast.show();
											}
											// Added to the notified list in both cases, so no
											// proximity alert fires for a point the user just
											// reported.
											AppConstants.notifiedPoi4MobileFlashList
													.add(poi4MobileFlashDTO);
											// The redraw keeps the marker list aligned with
											// poi4MobileFlashList after the add.
											addPOI4MobileFlashMarkersToMap();

										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										showErrorMsg();
									}

									// Reached after any reply other than NOTOK, including one with
									// an unexpected action or a parse failure; after NOTOK or a
									// network error the draft marker and form stay on screen.
									addMarker.remove();
									hideUpdatePOIForm();
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									showErrorMsg();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								showErrorMsg();
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action", AppConstants.ADDPOI4MOBILEFLASHFROMMobile);
							params.put("data", data);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				errorMessage = getString(R.string.current_location_not_found_yet);
				showErrorMsg();
			}
		} else {
			errorMessage = getString(R.string.err_msg_network_error);
			showErrorMsg();
		}
	}

	public void addTrafficJamBtnHandler(View v) {
		errorMessage = getString(R.string.under_construction);
		showErrorMsg();
	}

	public void addRoadClosedBtnHandler(View v) {
		errorMessage = getString(R.string.under_construction);
		showErrorMsg();
	}

	public void addAccidentBtnHandler(View v) {
		errorMessage = getString(R.string.under_construction);
		showErrorMsg();
	}

	public void addOtherPOIBtnHandler(View v) {
		errorMessage = getString(R.string.under_construction);
		showErrorMsg();
	}

	/**
	 * Toggles between the two sides and swaps the image; choosing the other side makes
	 * addNewPOI4MobileFlash() flip the bearing by 180 degrees.
	 */
	public void directionImgHandler(View v) {
		if (mySideRB.isChecked()) {
			otherSideRB.setChecked(true);
			directionImg.setImageResource(R.drawable.ic_other_side);
		} else {
			mySideRB.setChecked(true);
			directionImg.setImageResource(R.drawable.ic_my_side);
		}
	}

	/**
	 * Keeps the image in step when the radio buttons are tapped directly.
	 */
	public void mySideRBHandler(View v) {
		directionImg.setImageResource(R.drawable.ic_my_side);
	}

	public void otherSideRBHandler(View v) {
		directionImg.setImageResource(R.drawable.ic_other_side);
	}

	/**
	 * First step of the refresh chain. Online it posts the radius and centre; offline it filters
	 * the cached fix flash list by radius. Either way it redraws fix flash markers and then calls
	 * getPOI4TrafficLightList.
	 */
	private void getPOI4FixFlashList() {
		if (AppConstants._CONNECTED) {
			if (null != currentLocation) {
				// The spinner stays on through the traffic light step and is turned off by the
				// mobile flash response or by any error handler.
				showProgress(true, getString(R.string.loading));

				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_FIX_FLASH_SERV_URL;
				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling

								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj
												.getString("action")
												.equals(AppConstants.GETALLPOI4FIXFLASHSINCIRCLE)) {
											// add the retrieved markers to list
											AppConstants.poi4FixFlashList = new ArrayList<POI4FixFlashDTO>();
											JSONArray poi4FixFlashObjList = new JSONArray();
											try {
												poi4FixFlashObjList = respObj
														.getJSONArray("data");
											} catch (Exception e) {
												e.printStackTrace();
											}

											if (poi4FixFlashObjList.length() > 0) {
												for (int idx = 0; idx < poi4FixFlashObjList
														.length(); idx++) {
													JSONObject jsonObj1 = (JSONObject) poi4FixFlashObjList
															.get(idx);
													AppConstants.poi4FixFlashList
															.add(new POI4FixFlashDTO(
																	jsonObj1));
												}
											}

											addPOI4FixFlashMarkersToMap();
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										// Dialogs appear only when auto refresh is off; with it
										// on, failures only set errorMessage, so timed refreshes
										// open no dialogs.
										if (!AppConstants.AUTO_REFRESH) {
											showErrorMsg();
										}
									}
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									if (!AppConstants.AUTO_REFRESH) {
										showErrorMsg();
									}
								}

								// Runs after success, NOTOK and parse errors alike, so one failed
								// step does not stop the others; only a network error ends the
								// chain.
								getPOI4TrafficLightList();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// A network error ends the chain here, so the spinner has to be
								// turned off in this handler.
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								if (!AppConstants.AUTO_REFRESH) {
									showErrorMsg();
								}
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action", AppConstants.GETALLPOI4FIXFLASHSINCIRCLE);
							// Form fields are read when Volley builds the body, so they carry the
							// radius and position current at send time.
							params.put("radiusInM", ""
									+ String.valueOf(radiusInM));
							params.put(
									"latitudeCenter",
									String.valueOf(currentLocation
											.getLatitude()));
							params.put(
									"longitudeCenter",
									String.valueOf(currentLocation
											.getLongitude()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				// Without a fix the chain stops here, before the spinner is turned on.
				errorMessage = getString(R.string.current_location_not_found_yet);
				if (!AppConstants.AUTO_REFRESH) {
					showErrorMsg();
				}
			}
		} else {
			// offline: use the cached pois within the radius
			try {
				// Reads the file written by saveDataToCache; if no download has happened yet,
				// openFileInput throws an IOException and the chain ends without redrawing.
				AppConstants.cachedPoi4FixFlashList = ((ArrayList<POI4FixFlashDTO>) readObject(
						this, AppConstants._CACHED_POI_4_FIX_FLASH_LIST_KEY));
				AppConstants.poi4FixFlashList = new ArrayList<POI4FixFlashDTO>();
				// A null cache, no fix or an empty cache leaves the display list empty, so the
				// redraw removes every marker of this kind.
				if (null != AppConstants.cachedPoi4FixFlashList && null != currentLocation
						&& AppConstants.cachedPoi4FixFlashList.size() > 0) {
					for (int idx = 0; idx < AppConstants.cachedPoi4FixFlashList
							.size(); idx++) {
						POI4FixFlashDTO poi = AppConstants.cachedPoi4FixFlashList
								.get(idx);
						Location location = new Location("");
						location.setLatitude(poi.getLatitude());
						location.setLongitude(poi.getLongitude());
						float dist = currentLocation.distanceTo(location);
						if (dist < 0)
							dist = -dist;
						// Inclusive bound: with radiusInM 5000, a point at exactly 5000 m is kept.
						if (dist <= radiusInM) {
							AppConstants.poi4FixFlashList.add(poi);
						}
					}
				}
				addPOI4FixFlashMarkersToMap();
				getPOI4TrafficLightList();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces all fix flash markers and arrows from AppConstants.poi4FixFlashList, then, with
	 * notifications on, announces the nearest point once while it stays within the notification
	 * distance. Any exception is printed and dropped, leaving whatever markers were drawn up to
	 * that point.
	 */
	private void addPOI4FixFlashMarkersToMap() {
		try {
			if (checkReady()) {
				// 10000000 m is far beyond any notification distance, so it stands for no nearest
				// point yet.
				float minDist = 10000000;
				POI4FixFlashDTO poi4FixFlashDTOForNotif = new POI4FixFlashDTO();

				// Old markers are removed from the map before the lists are renewed; dropping the
				// lists alone would leave stale markers drawn.
				for (Marker m : markers4FixFlash) {
					m.remove();
				}
				markers4FixFlash = new ArrayList<Marker>();

				for (Marker d : markersDirection4FixFlash) {
					d.remove();
				}
				markersDirection4FixFlash = new ArrayList<Marker>();

				for (POI4FixFlashDTO poi4FixFlashDTO : AppConstants.poi4FixFlashList) {
					LatLng latlng = new LatLng(poi4FixFlashDTO.getLatitude(),
							poi4FixFlashDTO.getLongitude());
					Location location = new Location("");
					location.setLatitude(poi4FixFlashDTO.getLatitude());
					location.setLongitude(poi4FixFlashDTO.getLongitude());
					float dist = currentLocation.distanceTo(location);
					if (dist < 0)
						dist = -dist;
					String title = poi4FixFlashDTO.getName();
					String snippet = poi4FixFlashDTO.getRoadName();
					// An empty road name leaves only the more-info text; otherwise the snippet is
					// road name, a dash and that text.
					if (snippet.equals("")) {
						snippet = getString(R.string.click_here_for_more_info);
					} else {
						snippet = snippet + " - "
								+ getString(R.string.click_here_for_more_info);
					}
					// A null or negative angle means no direction; otherwise a flat arrow rotated
					// by the angle is added at the same position, anchored at 70 percent of its
					// height.
					if (null != poi4FixFlashDTO.getAngle()
							&& poi4FixFlashDTO.getAngle() >= 0) {
						markersDirection4FixFlash
								.add(googleMap
										.addMarker(new MarkerOptions()
												.position(latlng)
												.rotation(poi4FixFlashDTO
														.getAngle())
												.anchor(.5f, .7f)
												.flat(true)
												.icon(BitmapDescriptorFactory
														.fromResource(R.drawable.ic_arrow))));
					}

					// Icon by status: VALIDATED and BEING_VALIDATED have their own icons and any
					// other status gets the not-validated icon.
					if (poi4FixFlashDTO.getPoiStatus().equals(
							AppConstants._VALIDATED)) {
						markers4FixFlash
								.add(googleMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(title)
										.snippet(snippet)
										.anchor(.5f, 1.0f)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_poi_flash_fix_validated))));
					} else if (poi4FixFlashDTO.getPoiStatus().equals(
							AppConstants._BEING_VALIDATED)) {
						markers4FixFlash
								.add(googleMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(title)
										.snippet(snippet)
										.anchor(.5f, 1.0f)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_poi_flash_fix_being_validated))));
					} else {
						markers4FixFlash
								.add(googleMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(title)
										.snippet(snippet)
										.anchor(.5f, 1.0f)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_poi_flash_fix_not_validated))));
					}

					// keep track of the nearest poi
					if (AppConstants.NOTIFICATION_ENABLED) {
						// Strict less-than keeps the first of equally near points.
						if (dist < minDist) {
							minDist = dist;
							poi4FixFlashDTOForNotif = poi4FixFlashDTO;
						}
					}
				}

				// send notification if notification is enabled
				if (AppConstants.NOTIFICATION_ENABLED) {
					// remove out of range notified pois
					for (POI4FixFlashDTO poi4FixFlashDTO : new ArrayList<POI4FixFlashDTO>(
							AppConstants.notifiedPoi4FixFlashList)) {
						// The surrounding loop iterates over a copy because entries are removed
						// from the live list inside it, which would otherwise throw
						// ConcurrentModificationException.
						Location location = new Location("");
						location.setLatitude(poi4FixFlashDTO.getLatitude());
						location.setLongitude(poi4FixFlashDTO.getLongitude());
						float dist = currentLocation.distanceTo(location);
						if (dist < 0)
							dist = -dist;
						// Points beyond the distance leave the notified set, so coming back within
						// range later announces them again; at exactly the distance they stay.
						if (dist > AppConstants.NOTIFICATION_DISTANCE_FOR_FIX_FLASH) {
							AppConstants.notifiedPoi4FixFlashList
									.remove(poi4FixFlashDTO);
						}
					}

					// send notification if dist < notification distance
					if (minDist < AppConstants.NOTIFICATION_DISTANCE_FOR_FIX_FLASH) {
						// Example: at 20 m/s the distance is 1000 m, and a nearest point at 742.6
						// m reads 743 meters; with 2000 m in effect, a point at 1534 m reads 1.53
						// kilometers.
						String minDistStr = "";
						String minDistStr_UK = "";
						if (minDist < 1000) {
							minDistStr = dfMeter.format(minDist) + " "
									+ getString(R.string.meters);
							minDistStr_UK = dfMeter.format(minDist) + " "
									+ getString(R.string.meters_UK);
						} else {
							minDistStr = dfKm.format(minDist / 1000f) + " "
									+ getString(R.string.kilometers);
							minDistStr_UK = dfKm.format(minDist / 1000f) + " "
									+ getString(R.string.kilometers_UK);
						}

						// Matches by oid rather than object identity, since the lists are rebuilt
						// from JSON on each fetch.
						Boolean poiNotified = false;
						for (POI4FixFlashDTO poi4FixFlashDTO : AppConstants.notifiedPoi4FixFlashList) {
							if (poi4FixFlashDTOForNotif.getOid().equals(
									poi4FixFlashDTO.getOid())) {
								poiNotified = true;
							}
						}

						if (!poiNotified) {
							createNotification(
									getString(R.string.app_name),
									getString(R.string.fixed_flash_found_near_you)
											+ " " + minDistStr,
									getString(R.string.fixed_flash_found_near_you_UK)
											+ " " + minDistStr_UK, 1);
							// Recorded so later redraws stay quiet about this point until it drops
							// out of range.
							AppConstants.notifiedPoi4FixFlashList
									.add(poi4FixFlashDTOForNotif);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Second step of the chain, the same pattern as the fix flash step for traffic lights; it
	 * leaves the spinner on and hands over to getPOI4MobileFlashList.
	 */
	private void getPOI4TrafficLightList() {
		if (AppConstants._CONNECTED) {
			if (null != currentLocation) {
				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_TRAFFIC_LIGHT_SERV_URL;
				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling

								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj
												.getString("action")
												.equals(AppConstants.GETALLPOI4TRAFFICLIGHTSINCIRCLE)) {
											// add the retrieved markers to list
											AppConstants.poi4TrafficLightList = new ArrayList<POI4TrafficLightDTO>();
											JSONArray poi4TrafficLightObjList = new JSONArray();
											try {
												poi4TrafficLightObjList = respObj
														.getJSONArray("data");
											} catch (Exception e) {
												e.printStackTrace();
											}

											if (poi4TrafficLightObjList.length() > 0) {
												for (int idx = 0; idx < poi4TrafficLightObjList
														.length(); idx++) {
													JSONObject jsonObj1 = (JSONObject) poi4TrafficLightObjList
															.get(idx);
													AppConstants.poi4TrafficLightList
															.add(new POI4TrafficLightDTO(
																	jsonObj1));
												}
											}

											addPOI4TrafficLightMarkersToMap();
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										if (!AppConstants.AUTO_REFRESH) {
											showErrorMsg();
										}
									}
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									if (!AppConstants.AUTO_REFRESH) {
										showErrorMsg();
									}
								}

								// Continues after success, NOTOK or a parse error; a network error
								// ends the chain instead.
								getPOI4MobileFlashList();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								if (!AppConstants.AUTO_REFRESH) {
									showErrorMsg();
								}
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action",
									AppConstants.GETALLPOI4TRAFFICLIGHTSINCIRCLE);
							params.put("radiusInM", ""
									+ String.valueOf(radiusInM));
							params.put(
									"latitudeCenter",
									String.valueOf(currentLocation
											.getLatitude()));
							params.put(
									"longitudeCenter",
									String.valueOf(currentLocation
											.getLongitude()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				errorMessage = getString(R.string.current_location_not_found_yet);
				if (!AppConstants.AUTO_REFRESH) {
					showErrorMsg();
				}
			}
		} else {
			// offline: use the cached pois within the radius
			try {
				// Offline path mirrors the fix flash step; a missing cache file ends the chain
				// here.
				AppConstants.cachedPoi4TrafficLightList = ((ArrayList<POI4TrafficLightDTO>) readObject(
						this, AppConstants._CACHED_POI_4_TRAFFIC_LIGHT_LIST_KEY));
				AppConstants.poi4TrafficLightList = new ArrayList<POI4TrafficLightDTO>();
				if (null != AppConstants.cachedPoi4TrafficLightList && null != currentLocation
						&& AppConstants.cachedPoi4TrafficLightList.size() > 0) {
					for (int idx = 0; idx < AppConstants.cachedPoi4TrafficLightList
							.size(); idx++) {
						POI4TrafficLightDTO poi = AppConstants.cachedPoi4TrafficLightList
								.get(idx);
						Location location = new Location("");
						location.setLatitude(poi.getLatitude());
						location.setLongitude(poi.getLongitude());
						float dist = currentLocation.distanceTo(location);
						if (dist < 0)
							dist = -dist;
						if (dist <= radiusInM) {
							AppConstants.poi4TrafficLightList.add(poi);
						}
					}
				}
				addPOI4TrafficLightMarkersToMap();
				getPOI4MobileFlashList();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same redraw and nearest-point alert as the fix flash version, using traffic light icons,
	 * NOTIFICATION_DISTANCE_FOR_TRAFFIC_LIGHT and notification id 2, with its own notified list so
	 * kinds do not suppress each other.
	 */
	private void addPOI4TrafficLightMarkersToMap() {
		try {
			if (checkReady()) {
				float minDist = 10000000;
				POI4TrafficLightDTO poi4TrafficLightDTOForNotif = new POI4TrafficLightDTO();

				for (Marker m : markers4TrafficLight) {
					m.remove();
				}
				markers4TrafficLight = new ArrayList<Marker>();

				for (Marker d : markersDirection4TrafficLight) {
					d.remove();
				}
				markersDirection4TrafficLight = new ArrayList<Marker>();

				// Marker order follows list order, which onInfoWindowClick uses to find the POI.
				for (POI4TrafficLightDTO poi4TrafficLightDTO : AppConstants.poi4TrafficLightList) {
					LatLng latlng = new LatLng(
							poi4TrafficLightDTO.getLatitude(),
							poi4TrafficLightDTO.getLongitude());
					Location location = new Location("");
					location.setLatitude(poi4TrafficLightDTO.getLatitude());
					location.setLongitude(poi4TrafficLightDTO.getLongitude());
					float dist = currentLocation.distanceTo(location);
					if (dist < 0)
						dist = -dist;
					String title = poi4TrafficLightDTO.getName();
					String snippet = poi4TrafficLightDTO.getRoadName();
					if (snippet.equals("")) {
						snippet = getString(R.string.click_here_for_more_info);
					} else {
						snippet = snippet + " - "
								+ getString(R.string.click_here_for_more_info);
					}
					if (null != poi4TrafficLightDTO.getAngle()
							&& poi4TrafficLightDTO.getAngle() >= 0) {
						markersDirection4TrafficLight
								.add(googleMap
										.addMarker(new MarkerOptions()
												.position(latlng)
												.rotation(poi4TrafficLightDTO
														.getAngle())
												.anchor(.5f, .7f)
												.flat(true)
												.icon(BitmapDescriptorFactory
														.fromResource(R.drawable.ic_arrow))));
					}

					if (poi4TrafficLightDTO.getPoiStatus().equals(
							AppConstants._VALIDATED)) {
						markers4TrafficLight
								.add(googleMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(title)
										.snippet(snippet)
										.anchor(.5f, 1.0f)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_poi_traffic_light_validated))));
					} else if (poi4TrafficLightDTO.getPoiStatus().equals(
							AppConstants._BEING_VALIDATED)) {
						markers4TrafficLight
								.add(googleMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(title)
										.snippet(snippet)
										.anchor(.5f, 1.0f)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_poi_traffic_light_being_validated))));
					} else {
						markers4TrafficLight
								.add(googleMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(title)
										.snippet(snippet)
										.anchor(.5f, 1.0f)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_poi_traffic_light_not_validated))));
					}

					// keep track of the nearest poi
					if (AppConstants.NOTIFICATION_ENABLED) {
						if (dist < minDist) {
							minDist = dist;
							poi4TrafficLightDTOForNotif = poi4TrafficLightDTO;
						}
					}
				}

				// send notification if notification is enabled
				if (AppConstants.NOTIFICATION_ENABLED) {
					// remove out of range notified pois
					for (POI4TrafficLightDTO poi4TrafficLightDTO : new ArrayList<POI4TrafficLightDTO>(
							AppConstants.notifiedPoi4TrafficLightList)) {
						// Iterating a copy keeps the removals from the notified list safe.
						Location location = new Location("");
						location.setLatitude(poi4TrafficLightDTO.getLatitude());
						location.setLongitude(poi4TrafficLightDTO
								.getLongitude());
						float dist = currentLocation.distanceTo(location);
						if (dist < 0)
							dist = -dist;
						if (dist > AppConstants.NOTIFICATION_DISTANCE_FOR_TRAFFIC_LIGHT) {
							AppConstants.notifiedPoi4TrafficLightList
									.remove(poi4TrafficLightDTO);
						}
					}

					// send notification if dist < notification distance
					if (minDist < AppConstants.NOTIFICATION_DISTANCE_FOR_TRAFFIC_LIGHT) {
						String minDistStr = "";
						String minDistStr_UK = "";
						if (minDist < 1000) {
							minDistStr = dfMeter.format(minDist) + " "
									+ getString(R.string.meters);
							minDistStr_UK = dfMeter.format(minDist) + " "
									+ getString(R.string.meters_UK);
						} else {
							minDistStr = dfKm.format(minDist / 1000f) + " "
									+ getString(R.string.kilometers);
							minDistStr_UK = dfKm.format(minDist / 1000f) + " "
									+ getString(R.string.kilometers_UK);
						}

						Boolean poiNotified = false;
						// oid match against the points already announced.
						for (POI4TrafficLightDTO poi4TrafficLightDTO : AppConstants.notifiedPoi4TrafficLightList) {
							if (poi4TrafficLightDTOForNotif.getOid().equals(
									poi4TrafficLightDTO.getOid())) {
								poiNotified = true;
							}
						}

						if (!poiNotified) {
							createNotification(
									getString(R.string.app_name),
									getString(R.string.traffic_light_found_near_you)
											+ " " + minDistStr,
									getString(R.string.traffic_light_found_near_you_UK)
											+ " " + minDistStr_UK, 2);
							AppConstants.notifiedPoi4TrafficLightList
									.add(poi4TrafficLightDTOForNotif);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Last step of the chain: it turns the spinner off on any reply and starts nothing further.
	 * The offline branch redraws from the cache and likewise ends there.
	 */
	private void getPOI4MobileFlashList() {
		if (AppConstants._CONNECTED) {
			if (null != currentLocation) {
				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_MOBILE_FLASH_SERV_URL;
				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling
								showProgress(false, getString(R.string.loading));
								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj
												.getString("action")
												.equals(AppConstants.GETALLPOI4MOBILEFLASHSINCIRCLE)) {
											// add the retrieved markers to list
											AppConstants.poi4MobileFlashList = new ArrayList<POI4MobileFlashDTO>();
											JSONArray poi4MobileFlashObjList = new JSONArray();
											try {
												poi4MobileFlashObjList = respObj
														.getJSONArray("data");
											} catch (Exception e) {
												e.printStackTrace();
											}

											if (poi4MobileFlashObjList.length() > 0) {
												for (int idx = 0; idx < poi4MobileFlashObjList
														.length(); idx++) {
													JSONObject jsonObj1 = (JSONObject) poi4MobileFlashObjList
															.get(idx);
													AppConstants.poi4MobileFlashList
															.add(new POI4MobileFlashDTO(
																	jsonObj1));
												}
											}

											addPOI4MobileFlashMarkersToMap();
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										if (!AppConstants.AUTO_REFRESH) {
											showErrorMsg();
										}
									}
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									if (!AppConstants.AUTO_REFRESH) {
										showErrorMsg();
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								if (!AppConstants.AUTO_REFRESH) {
									showErrorMsg();
								}
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action",
									AppConstants.GETALLPOI4MOBILEFLASHSINCIRCLE);
							params.put("radiusInM", ""
									+ String.valueOf(radiusInM));
							params.put(
									"latitudeCenter",
									String.valueOf(currentLocation
											.getLatitude()));
							params.put(
									"longitudeCenter",
									String.valueOf(currentLocation
											.getLongitude()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				errorMessage = getString(R.string.current_location_not_found_yet);
				if (!AppConstants.AUTO_REFRESH) {
					showErrorMsg();
				}
			}
		} else {
			// offline: use the cached pois within the radius
			try {
				AppConstants.cachedPoi4MobileFlashList = ((ArrayList<POI4MobileFlashDTO>) readObject(
						this, AppConstants._CACHED_POI_4_MOBILE_FLASH_LIST_KEY));
				AppConstants.poi4MobileFlashList = new ArrayList<POI4MobileFlashDTO>();
				if (null != AppConstants.cachedPoi4MobileFlashList && null != currentLocation
						&& AppConstants.cachedPoi4MobileFlashList.size() > 0) {
					for (int idx = 0; idx < AppConstants.cachedPoi4MobileFlashList
							.size(); idx++) {
						POI4MobileFlashDTO poi = AppConstants.cachedPoi4MobileFlashList
								.get(idx);
						Location location = new Location("");
						location.setLatitude(poi.getLatitude());
						location.setLongitude(poi.getLongitude());
						float dist = currentLocation.distanceTo(location);
						if (dist < 0)
							dist = -dist;
						if (dist <= radiusInM) {
							AppConstants.poi4MobileFlashList.add(poi);
						}
					}
				}
				addPOI4MobileFlashMarkersToMap();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mobile flash version of the redraw and alert, with notification id 3 and
	 * NOTIFICATION_DISTANCE_FOR_MOBILE_FLASH; points the user added, confirmed or denied are
	 * already in the notified list and so are not announced while in range.
	 */
	private void addPOI4MobileFlashMarkersToMap() {
		try {
			if (checkReady()) {
				float minDist = 10000000;
				POI4MobileFlashDTO poi4MobileFlashDTOForNotif = new POI4MobileFlashDTO();

				for (Marker m : markers4MobileFlash) {
					m.remove();
				}
				markers4MobileFlash = new ArrayList<Marker>();

				for (Marker d : markersDirection4MobileFlash) {
					d.remove();
				}
				markersDirection4MobileFlash = new ArrayList<Marker>();

				for (POI4MobileFlashDTO poi4MobileFlashDTO : AppConstants.poi4MobileFlashList) {
					LatLng latlng = new LatLng(poi4MobileFlashDTO.getLatitude(),
							poi4MobileFlashDTO.getLongitude());
					Location location = new Location("");
					location.setLatitude(poi4MobileFlashDTO.getLatitude());
					location.setLongitude(poi4MobileFlashDTO.getLongitude());
					float dist = currentLocation.distanceTo(location);
					if (dist < 0)
						dist = -dist;
					String title = poi4MobileFlashDTO.getName();
					String snippet = poi4MobileFlashDTO.getRoadName();
					if (snippet.equals("")) {
						snippet = getString(R.string.click_here_for_more_info);
					} else {
						snippet = snippet + " - "
								+ getString(R.string.click_here_for_more_info);
					}
					if (null != poi4MobileFlashDTO.getAngle()
							&& poi4MobileFlashDTO.getAngle() >= 0) {
						markersDirection4MobileFlash
								.add(googleMap
										.addMarker(new MarkerOptions()
												.position(latlng)
												.rotation(poi4MobileFlashDTO
														.getAngle())
												.anchor(.5f, .7f)
												.flat(true)
												.icon(BitmapDescriptorFactory
														.fromResource(R.drawable.ic_arrow))));
					}

					if (poi4MobileFlashDTO.getPoiStatus().equals(
							AppConstants._VALIDATED)) {
						markers4MobileFlash
								.add(googleMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(title)
										.snippet(snippet)
										.anchor(.5f, 1.0f)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_poi_flash_mobile_validated))));
					} else if (poi4MobileFlashDTO.getPoiStatus().equals(
							AppConstants._BEING_VALIDATED)) {
						markers4MobileFlash
								.add(googleMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(title)
										.snippet(snippet)
										.anchor(.5f, 1.0f)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_poi_flash_mobile_being_validated))));
					} else {
						markers4MobileFlash
								.add(googleMap.addMarker(new MarkerOptions()
										.position(latlng)
										.title(title)
										.snippet(snippet)
										.anchor(.5f, 1.0f)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_poi_flash_mobile_not_validated))));
					}

					// keep track of the nearest poi
					if (AppConstants.NOTIFICATION_ENABLED) {
						if (dist < minDist) {
							minDist = dist;
							poi4MobileFlashDTOForNotif = poi4MobileFlashDTO;
						}
					}
				}

				// send notification if notification is enabled
				if (AppConstants.NOTIFICATION_ENABLED) {
					// remove out of range notified pois
					for (POI4MobileFlashDTO poi4MobileFlashDTO : new ArrayList<POI4MobileFlashDTO>(
							AppConstants.notifiedPoi4MobileFlashList)) {
						Location location = new Location("");
						location.setLatitude(poi4MobileFlashDTO.getLatitude());
						location.setLongitude(poi4MobileFlashDTO.getLongitude());
						float dist = currentLocation.distanceTo(location);
						if (dist < 0)
							dist = -dist;
						if (dist > AppConstants.NOTIFICATION_DISTANCE_FOR_MOBILE_FLASH) {
							AppConstants.notifiedPoi4MobileFlashList
									.remove(poi4MobileFlashDTO);
						}
					}

					// send notification if dist < notification distance
					if (minDist < AppConstants.NOTIFICATION_DISTANCE_FOR_MOBILE_FLASH) {
						String minDistStr = "";
						String minDistStr_UK = "";
						if (minDist < 1000) {
							minDistStr = dfMeter.format(minDist) + " "
									+ getString(R.string.meters);
							minDistStr_UK = dfMeter.format(minDist) + " "
									+ getString(R.string.meters_UK);
						} else {
							minDistStr = dfKm.format(minDist / 1000f) + " "
									+ getString(R.string.kilometers);
							minDistStr_UK = dfKm.format(minDist / 1000f) + " "
									+ getString(R.string.kilometers_UK);
						}

						Boolean poiNotified = false;
						for (POI4MobileFlashDTO poi4MobileFlashDTO : AppConstants.notifiedPoi4MobileFlashList) {
							if (poi4MobileFlashDTOForNotif.getOid().equals(
									poi4MobileFlashDTO.getOid())) {
								poiNotified = true;
							}
						}

						if (!poiNotified) {
							createNotification(
									getString(R.string.app_name),
									getString(R.string.mobile_flash_found_near_you)
											+ " " + minDistStr,
									getString(R.string.mobile_flash_found_near_you_UK)
											+ " " + minDistStr_UK, 3);
							AppConstants.notifiedPoi4MobileFlashList
									.add(poi4MobileFlashDTOForNotif);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Reports a mobile flash at the current fix, including integer altitude and accuracy and a
	 * direction from the bearing; unlike the position variant it neither removes addMarker nor
	 * hides the update form.
	 */
	private void addNewPOI4MobileFlash() {
		if (AppConstants._CONNECTED) {
			if (null != currentLocation) {
				showProgress(true, getString(R.string.loading));

				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_MOBILE_FLASH_SERV_URL;

				POI4MobileFlashDTO poi4MobileFlashDTOIn = new POI4MobileFlashDTO();
				poi4MobileFlashDTOIn.setName("");
				poi4MobileFlashDTOIn.setLatitude(currentLocation.getLatitude());
				poi4MobileFlashDTOIn
						.setLongitude(currentLocation.getLongitude());
				poi4MobileFlashDTOIn
						.setAltitude((int) currentLocation.getAltitude());
				poi4MobileFlashDTOIn
						.setAccuracy((int) currentLocation.getAccuracy());
				poi4MobileFlashDTOIn
						.setPoiStatus(AppConstants._NOT_VALIDATED);
				// Bearing 0 is treated as unknown and stored as -1. For the other side 180 is
				// added and wrapped: bearing 250.7 gives (int) 430.7 = 430, minus 360 = 70; for
				// this side it is truncated to 250.
				if (currentLocation.getBearing() != 0) {
					if (otherSideRB.isChecked()) {
						Integer angle = (int) (currentLocation.getBearing() + 180);
						if (angle >= 360) {
							angle = angle - 360;
						}
						poi4MobileFlashDTOIn.setAngle(angle);
					} else {
						poi4MobileFlashDTOIn.setAngle((int) currentLocation
								.getBearing());
					}
				} else {
					poi4MobileFlashDTOIn.setAngle(-1);
				}
				poi4MobileFlashDTOIn.setAndroidID(AppConstants.ANDROID_ID);

				String[] addressParts = getPOIAddress(
						currentLocation.getLatitude(),
						currentLocation.getLongitude());
				poi4MobileFlashDTOIn
						.setRoadName(addressParts[0] != null
								&& addressParts[0].length() > 0 ? addressParts[0]
								: " ");
				poi4MobileFlashDTOIn
						.setCityName(addressParts[1] != null
								&& addressParts[1].length() > 0 ? addressParts[1]
								: " ");
				poi4MobileFlashDTOIn
						.setCountryName(addressParts[2] != null
								&& addressParts[2].length() > 0 ? addressParts[2]
								: " ");

				Gson gson = new Gson();
				final String data = gson.toJson(poi4MobileFlashDTOIn,
						POI4MobileFlashDTO.class);

				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling
								showProgress(false, getString(R.string.loading));

								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj
												.getString("action")
												.equals(AppConstants.ADDPOI4MOBILEFLASHFROMMobile)) {
											// Reply handling matches the position variant: a
											// duplicate shows an error, anything else is added,
											// and both go to the notified list.
											POI4MobileFlashDTO poi4MobileFlashDTO = new POI4MobileFlashDTO(
													respObj);
											if (null != poi4MobileFlashDTO
													.getErrorReason()
													&& poi4MobileFlashDTO
															.getErrorReason()
															.equals(AppConstants._POI_ALREADY_EXISTS)) {
												errorMessage = getString(R.string.poi_already_exists);
												showErrorMsg();
											} else {
												AppConstants.poi4MobileFlashList
														.add(poi4MobileFlashDTO);

												Toast toast = Toast
														.makeText(
																context,
																R.string.poi_added_successfully,
																Toast.LENGTH_LONG);
												toast.show();
											}
											AppConstants.notifiedPoi4MobileFlashList
													.add(poi4MobileFlashDTO);
											addPOI4MobileFlashMarkersToMap();

										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										showErrorMsg();
									}
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									showErrorMsg();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								showErrorMsg();
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action", AppConstants.ADDPOI4MOBILEFLASHFROMMobile);
							params.put("data", data);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				errorMessage = getString(R.string.current_location_not_found_yet);
				showErrorMsg();
			}
		} else {
			errorMessage = getString(R.string.err_msg_network_error);
			showErrorMsg();
		}
	}

	/**
	 * Looks the tapped marker up in the fix flash, mobile flash and traffic light lists in that
	 * order, takes the POI at the same index from the matching AppConstants list, fills the
	 * details panel and opens it.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		Boolean found = false;

		for (int m = 0; m < markers4FixFlash.size(); m++) {
			Marker mrk = markers4FixFlash.get(m);
			if (mrk.equals(marker)) {
				// show confirm/deny Layout
				// show distance
				if (AppConstants.poi4FixFlashList.size() > 0) {
					// The index is taken to match because each change to a POI list is followed by
					// its redraw; the size check above skips the panel when the list is empty.
					selectedPOI4FixFlashDTO4Details = AppConstants.poi4FixFlashList
							.get(m);
					flashTypeLabel.setText(getString(R.string.poi_flash_fix));
					flashTypeLabel
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.ic_flash_fix, 0, 0); // left, top,
																	// right,
																	// bottom
					poiName.setText(selectedPOI4FixFlashDTO4Details.getName());
					poiDescription.setText(selectedPOI4FixFlashDTO4Details
							.getDescription());
					poiAddress.setText(selectedPOI4FixFlashDTO4Details
							.getRoadName());
					creationDurationLayout.setVisibility(View.GONE); // fix flash
																		// has
																		// no
																		// duration
					Location location = new Location("");
					location.setLatitude(selectedPOI4FixFlashDTO4Details
							.getLatitude());
					location.setLongitude(selectedPOI4FixFlashDTO4Details
							.getLongitude());

					// Distance uses the same split as the alerts: under 1000 m in whole meters,
					// otherwise kilometers with two decimals.
					float dist = currentLocation.distanceTo(location);
					if (dist < 0)
						dist = -dist;
					String distStr = "";
					if (dist < 1000) {
						distStr = dfMeter.format(dist) + " "
								+ getString(R.string.meters);
					} else {
						distStr = dfKm.format(dist / 1000f) + " "
								+ getString(R.string.kilometers);
					}
					distance.setText(distStr);

					// set maxAllowedSpeed
					if (null != selectedPOI4FixFlashDTO4Details
							.getMaxAllowedSpeedKmH()
							&& selectedPOI4FixFlashDTO4Details
									.getMaxAllowedSpeedKmH() > 0) {
						// A null or zero speed limit shows nothing.
						maxAllowedSpeed
								.setText(selectedPOI4FixFlashDTO4Details
										.getMaxAllowedSpeedKmH() + " km/h");
					} else {
						maxAllowedSpeed.setText("");
					}

					// confirm and deny button will be hided
					confirmDenyBtnsBar.setVisibility(View.GONE);
					showConfirmDenyLayout();
				}
				found = true;
				break;
			}
		}

		if (!found) {
			for (int m = 0; m < markers4MobileFlash.size(); m++) {
				Marker mrk = markers4MobileFlash.get(m);
				if (mrk.equals(marker)) {
					// show confirm/deny Layout
					// show distance
					if (AppConstants.poi4MobileFlashList.size() > 0) {
						selectedPOI4MobileFlashDTO4Details = AppConstants.poi4MobileFlashList
								.get(m);
						flashTypeLabel
								.setText(getString(R.string.poi_flash_mobile));
						flashTypeLabel.setCompoundDrawablesWithIntrinsicBounds(
								0, R.drawable.ic_flash_mobile, 0, 0); // left,
																		// top,
																		// right,
																		// bottom
						poiName.setText(selectedPOI4MobileFlashDTO4Details
								.getName());
						poiDescription
								.setText(selectedPOI4MobileFlashDTO4Details
										.getDescription());
						poiAddress.setText(selectedPOI4MobileFlashDTO4Details
								.getRoadName());
						// Only mobile flashes show their age, computed as now minus the creation
						// time; a point created 125000 ms ago shows 2 min.
						creationDurationLayout.setVisibility(View.VISIBLE);
						// set creation duration
						String durationStr = getDurationString(
								new Date().getTime(),
								selectedPOI4MobileFlashDTO4Details
										.getCreationDateTimeInMS());
						creationDuration.setText(durationStr);

						Location location = new Location("");
						location.setLatitude(selectedPOI4MobileFlashDTO4Details
								.getLatitude());
						location.setLongitude(selectedPOI4MobileFlashDTO4Details
								.getLongitude());

						float dist = currentLocation.distanceTo(location);
						if (dist < 0)
							dist = -dist;
						String distStr = "";
						if (dist < 1000) {
							distStr = dfMeter.format(dist) + " "
									+ getString(R.string.meters);
						} else {
							distStr = dfKm.format(dist / 1000f) + " "
									+ getString(R.string.kilometers);
						}
						distance.setText(distStr);

						// set maxAllowedSpeed
						if (null != selectedPOI4MobileFlashDTO4Details
								.getMaxAllowedSpeedKmH()
								&& selectedPOI4MobileFlashDTO4Details
										.getMaxAllowedSpeedKmH() > 0) {
							maxAllowedSpeed
									.setText(selectedPOI4MobileFlashDTO4Details
											.getMaxAllowedSpeedKmH() + " km/h");
						} else {
							maxAllowedSpeed.setText("");
						}

						// confirm and deny button will be hided once validated
						if (selectedPOI4MobileFlashDTO4Details.getPoiStatus()
								.equals(AppConstants._VALIDATED)) {
							// The buttons stay visible until the point is validated, so
							// not-validated and being-validated points can still be confirmed or
							// denied.
							confirmDenyBtnsBar.setVisibility(View.GONE);
						} else {
							confirmDenyBtnsBar.setVisibility(View.VISIBLE);

						}
						showConfirmDenyLayout();
					}
					found = true;
					break;
				}
			}
		}

		if (!found) {
			for (int m = 0; m < markers4TrafficLight.size(); m++) {
				Marker mrk = markers4TrafficLight.get(m);
				if (mrk.equals(marker)) {
					// show confirm/deny Layout
					// show distance
					if (AppConstants.poi4TrafficLightList.size() > 0) {
						selectedPOI4TrafficLightDTO4Details = AppConstants.poi4TrafficLightList
								.get(m);
						flashTypeLabel
								.setText(getString(R.string.poi_traffic_light));
						flashTypeLabel.setCompoundDrawablesWithIntrinsicBounds(
								0, R.drawable.ic_traffic_light, 0, 0); // left,
																		// top,
																		// right,
																		// bottom
						poiName.setText(selectedPOI4TrafficLightDTO4Details
								.getName());
						poiDescription
								.setText(selectedPOI4TrafficLightDTO4Details
										.getDescription());
						poiAddress.setText(selectedPOI4TrafficLightDTO4Details
								.getRoadName());
						creationDurationLayout.setVisibility(View.GONE); // traffic
																			// light
																			// has
																			// no
																			// duration
						Location location = new Location("");
						location.setLatitude(selectedPOI4TrafficLightDTO4Details
								.getLatitude());
						location.setLongitude(selectedPOI4TrafficLightDTO4Details
								.getLongitude());

						float dist = currentLocation.distanceTo(location);
						if (dist < 0)
							dist = -dist;
						String distStr = "";
						if (dist < 1000) {
							distStr = dfMeter.format(dist) + " "
									+ getString(R.string.meters);
						} else {
							distStr = dfKm.format(dist / 1000f) + " "
									+ getString(R.string.kilometers);
						}
						distance.setText(distStr);

						// set maxAllowedSpeed
						if (null != selectedPOI4TrafficLightDTO4Details
								.getMaxAllowedSpeedKmH()
								&& selectedPOI4TrafficLightDTO4Details
										.getMaxAllowedSpeedKmH() > 0) {
							maxAllowedSpeed
									.setText(selectedPOI4TrafficLightDTO4Details
											.getMaxAllowedSpeedKmH() + " km/h");
						} else {
							maxAllowedSpeed.setText("");
						}

						// confirm and deny button will be hided
						confirmDenyBtnsBar.setVisibility(View.GONE);
						showConfirmDenyLayout();
					}
					found = true;
					break;
				}
			}
		}
	}

	/**
	 * Slides away the add and refresh forms if open, then makes the panel visible and plays the in
	 * half of pair 9.
	 */
	public void showConfirmDenyLayout() {
		if (View.GONE != addPOIForm.getVisibility()) {
			TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					addPOIForm.clearAnimation();
					addPOIForm.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			addPOIForm.startAnimation(anim);
		}

		if (View.GONE != refreshForm.getVisibility()) {
			TranslateAnimation anim = new TranslateAnimation(0, -500, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					refreshForm.clearAnimation();
					refreshForm.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			refreshForm.startAnimation(anim);
		}

		Animation anim_in = AnimationUtils.loadAnimation(this,
				R.anim.ads_anim_9_in);
		confirmDenyLayout.setVisibility(View.VISIBLE);
		confirmDenyLayout.startAnimation(anim_in);
	}

	/**
	 * Plays the out half of pair 9 and hides the panel at its end, then resumes the following that
	 * onMarkerClick paused; the view argument is not read, so code calls it with null.
	 */
	public void hideConfirmDenyLayout(View v) {
		Animation anim_out = AnimationUtils.loadAnimation(context,
				R.anim.ads_anim_9_out);
		anim_out.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				confirmDenyLayout.clearAnimation();
				confirmDenyLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		confirmDenyLayout.startAnimation(anim_out);

		AppConstants.CENTER_ON_CURRENT_POSITION_ENABLED = true;
	}

	/**
	 * Confirms the mobile flash shown in the panel, the only kind whose panel shows the buttons,
	 * after checking the user is within AppConstants.MAX_DISTANCE_TO_ENABLE_CONFIRM_AND_DENY of
	 * it; the request carries its oid and this device's ANDROID_ID.
	 */
	public void confirmBtnHandler(View v) {
		// confirming is only allowed close to the POI, otherwise an error msg
		// is displayed
		Location location = new Location("");
		location.setLatitude(selectedPOI4MobileFlashDTO4Details.getLatitude());
		location.setLongitude(selectedPOI4MobileFlashDTO4Details.getLongitude());

		float dist = currentLocation.distanceTo(location);

		// Inclusive limit: at exactly the maximum distance the confirm is sent.
		if (dist <= AppConstants.MAX_DISTANCE_TO_ENABLE_CONFIRM_AND_DENY) {
			if (AppConstants._CONNECTED) {
				showProgress(true, getString(R.string.loading));

				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_MOBILE_FLASH_SERV_URL;
				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling
								showProgress(false, getString(R.string.loading));
								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj
												.getString("action")
												.equals(AppConstants.CONFIRMPOI4MOBILEFLASH)) {
											POI4MobileFlashDTO poi4MobileFlashDTO = new POI4MobileFlashDTO(
													respObj);
											// The server answers with the updated point, or with
											// the error reason _SUBMITTER_ALREADY_EXISTS, which is
											// shown as the submitter_already_exists message.
											if (null != poi4MobileFlashDTO
													.getErrorReason()
													&& poi4MobileFlashDTO
															.getErrorReason()
															.equals(AppConstants._SUBMITTER_ALREADY_EXISTS)) {
												errorMessage = getString(R.string.submitter_already_exists);
												showErrorMsg();
											} else {
												// Replaces by oid, so the list keeps its order and
												// the redraw keeps markers aligned; a point no
												// longer in the list is not added back.
												int idx = -1;
												for (int i = 0; i < AppConstants.poi4MobileFlashList
														.size(); i++) {
													POI4MobileFlashDTO poi = AppConstants.poi4MobileFlashList
															.get(i);
													if (poi.getOid().equals(
															poi4MobileFlashDTO
																	.getOid())) {
														idx = i;
														break;
													}
												}
												if (idx > -1) {
													AppConstants.poi4MobileFlashList
															.set(idx,
																	poi4MobileFlashDTO);
												}
												// Added to the notified list so a point just
												// confirmed does not trigger a proximity alert.
												AppConstants.notifiedPoi4MobileFlashList
														.add(poi4MobileFlashDTO);
												addPOI4MobileFlashMarkersToMap();
											}
											// Closes the panel after any reply with the expected
											// action, including the duplicate-submitter error.
											hideConfirmDenyLayout(null);
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										showErrorMsg();
									}
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									showErrorMsg();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								showErrorMsg();
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action", AppConstants.CONFIRMPOI4MOBILEFLASH);
							params.put("oid",
									selectedPOI4MobileFlashDTO4Details.getOid());
							params.put("androidID", AppConstants.ANDROID_ID);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				errorMessage = getString(R.string.err_msg_network_error);
				showErrorMsg();
			}
		} else {
			// display error msg
			errorMessage = getString(R.string.err_msg_not_closed_to_poi);
			showErrorMsg();
		}
	}

	/**
	 * Same checks and request shape as confirmBtnHandler with the deny action; when the returned
	 * status is DELETED the point is removed from the list instead of updated, so its marker
	 * disappears on redraw.
	 */
	public void denyBtnHandler(View v) {
		// denying is only allowed close to the POI, otherwise an error msg
		// is displayed
		Location location = new Location("");
		location.setLatitude(selectedPOI4MobileFlashDTO4Details.getLatitude());
		location.setLongitude(selectedPOI4MobileFlashDTO4Details.getLongitude());

		float dist = currentLocation.distanceTo(location);

		if (dist <= AppConstants.MAX_DISTANCE_TO_ENABLE_CONFIRM_AND_DENY) {
			if (AppConstants._CONNECTED) {
				showProgress(true, getString(R.string.loading));

				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_MOBILE_FLASH_SERV_URL;
				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling
								showProgress(false, getString(R.string.loading));
								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj.getString("action").equals(
												AppConstants.DENYPOI4MOBILEFLASH)) {
											POI4MobileFlashDTO poi4MobileFlashDTO = new POI4MobileFlashDTO(
													respObj);
											if (null != poi4MobileFlashDTO
													.getErrorReason()
													&& poi4MobileFlashDTO
															.getErrorReason()
															.equals(AppConstants._SUBMITTER_ALREADY_EXISTS)) {
												errorMessage = getString(R.string.submitter_already_exists);
												showErrorMsg();
											} else {
												int idx = -1;
												for (int i = 0; i < AppConstants.poi4MobileFlashList
														.size(); i++) {
													POI4MobileFlashDTO poi = AppConstants.poi4MobileFlashList
															.get(i);
													if (poi.getOid().equals(
															poi4MobileFlashDTO
																	.getOid())) {
														idx = i;
														break;
													}
												}
												if (idx > -1) {
													if (poi4MobileFlashDTO
															.getPoiStatus()
															.equals(AppConstants._DELETED)) {
														AppConstants.poi4MobileFlashList
																.remove(idx);
													} else {
														AppConstants.poi4MobileFlashList
																.set(idx,
																		poi4MobileFlashDTO);
													}
												}
												AppConstants.notifiedPoi4MobileFlashList
														.add(poi4MobileFlashDTO);
												addPOI4MobileFlashMarkersToMap();
											}
											hideConfirmDenyLayout(null);
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										showErrorMsg();
									}
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									showErrorMsg();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								showErrorMsg();
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action", AppConstants.DENYPOI4MOBILEFLASH);
							params.put("oid",
									selectedPOI4MobileFlashDTO4Details.getOid());
							params.put("androidID", AppConstants.ANDROID_ID);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				errorMessage = getString(R.string.err_msg_network_error);
				showErrorMsg();
			}
		} else {
			// display error msg
			errorMessage = getString(R.string.err_msg_not_closed_to_poi);
			showErrorMsg();
		}
	}

	/**
	 * Starts the cache download chain, fix flash then traffic light then mobile flash, with
	 * radiusInMForCache; the last step writes all three cache lists to files.
	 */
	private void downloadOfflineData() {
		getPOI4FixFlashListForCache();
	}

	/**
	 * Fills only AppConstants.cachedPoi4FixFlashList and leaves the displayed markers alone; being
	 * started from the menu, its errors are always shown, unlike those of the refresh chain.
	 */
	private void getPOI4FixFlashListForCache() {
		if (AppConstants._CONNECTED) {
			if (null != currentLocation) {
				showProgress(true, getString(R.string.loading));

				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_FIX_FLASH_SERV_URL;
				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling

								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj
												.getString("action")
												.equals(AppConstants.GETALLPOI4FIXFLASHSINCIRCLE)) {
											// add the retrieved pois to the cache list
											AppConstants.cachedPoi4FixFlashList = new ArrayList<POI4FixFlashDTO>();
											JSONArray poi4FixFlashObjList = new JSONArray();
											try {
												poi4FixFlashObjList = respObj
														.getJSONArray("data");
											} catch (Exception e) {
												e.printStackTrace();
											}

											if (poi4FixFlashObjList.length() > 0) {
												for (int idx = 0; idx < poi4FixFlashObjList
														.length(); idx++) {
													JSONObject jsonObj1 = (JSONObject) poi4FixFlashObjList
															.get(idx);
													AppConstants.cachedPoi4FixFlashList
															.add(new POI4FixFlashDTO(
																	jsonObj1));
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										showErrorMsg();
									}
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									showErrorMsg();
								}

								// The next step starts after any reply; a network error ends the
								// chain before anything is saved.
								getPOI4TrafficLightListForCache();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								showErrorMsg();
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action", AppConstants.GETALLPOI4FIXFLASHSINCIRCLE);
							params.put("radiusInM", ""
									+ String.valueOf(radiusInMForCache));
							params.put(
									"latitudeCenter",
									String.valueOf(currentLocation
											.getLatitude()));
							params.put(
									"longitudeCenter",
									String.valueOf(currentLocation
											.getLongitude()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				errorMessage = getString(R.string.current_location_not_found_yet);
				showErrorMsg();
			}
		} else {
			errorMessage = getString(R.string.err_msg_network_error);
			showErrorMsg();
		}
	}

	/**
	 * Traffic light step of the cache download, same pattern, handing over to
	 * getPOI4MobileFlashListForCache.
	 */
	private void getPOI4TrafficLightListForCache() {
		if (AppConstants._CONNECTED) {
			if (null != currentLocation) {
				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_TRAFFIC_LIGHT_SERV_URL;
				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling

								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj
												.getString("action")
												.equals(AppConstants.GETALLPOI4TRAFFICLIGHTSINCIRCLE)) {
											// add the retrieved pois to the cache list
											AppConstants.cachedPoi4TrafficLightList = new ArrayList<POI4TrafficLightDTO>();
											JSONArray poi4TrafficLightObjList = new JSONArray();
											try {
												poi4TrafficLightObjList = respObj
														.getJSONArray("data");
											} catch (Exception e) {
												e.printStackTrace();
											}

											if (poi4TrafficLightObjList.length() > 0) {
												for (int idx = 0; idx < poi4TrafficLightObjList
														.length(); idx++) {
													JSONObject jsonObj1 = (JSONObject) poi4TrafficLightObjList
															.get(idx);
													AppConstants.cachedPoi4TrafficLightList
															.add(new POI4TrafficLightDTO(
																	jsonObj1));
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										showErrorMsg();
									}
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									showErrorMsg();
								}

								getPOI4MobileFlashListForCache();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								showErrorMsg();
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action",
									AppConstants.GETALLPOI4TRAFFICLIGHTSINCIRCLE);
							params.put("radiusInM", ""
									+ String.valueOf(radiusInMForCache));
							params.put(
									"latitudeCenter",
									String.valueOf(currentLocation
											.getLatitude()));
							params.put(
									"longitudeCenter",
									String.valueOf(currentLocation
											.getLongitude()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				errorMessage = getString(R.string.current_location_not_found_yet);
				showErrorMsg();
			}
		} else {
			errorMessage = getString(R.string.err_msg_network_error);
			showErrorMsg();
		}
	}

	/**
	 * Last download step: turns the spinner off on any reply and then saves.
	 */
	private void getPOI4MobileFlashListForCache() {
		if (AppConstants._CONNECTED) {
			if (null != currentLocation) {
				// Define the URL for the request
				String url = AppConstants._TRAFFIC_ALERT_MOBILE_FLASH_SERV_URL;
				// Defining the Post Request
				StringRequest postRequest = new StringRequest(
						Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String responseString) {
								// Result handling
								showProgress(false, getString(R.string.loading));
								if (!responseString.equalsIgnoreCase("NOTOK")) {
									try {
										JSONObject respObj = new JSONObject(
												responseString);
										if (respObj
												.getString("action")
												.equals(AppConstants.GETALLPOI4MOBILEFLASHSINCIRCLE)) {
											// add the retrieved pois to the cache list
											AppConstants.cachedPoi4MobileFlashList = new ArrayList<POI4MobileFlashDTO>();
											JSONArray poi4MobileFlashObjList = new JSONArray();
											try {
												poi4MobileFlashObjList = respObj
														.getJSONArray("data");
											} catch (Exception e) {
												e.printStackTrace();
											}

											if (poi4MobileFlashObjList.length() > 0) {
												for (int idx = 0; idx < poi4MobileFlashObjList
														.length(); idx++) {
													JSONObject jsonObj1 = (JSONObject) poi4MobileFlashObjList
															.get(idx);
													AppConstants.cachedPoi4MobileFlashList
															.add(new POI4MobileFlashDTO(
																	jsonObj1));
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorMessage = getString(R.string.err_msg_action_failed);
										showErrorMsg();
									}
								} else {
									errorMessage = getString(R.string.err_msg_server_error);
									showErrorMsg();
								}

								// Reached after success, NOTOK or a parse error, so the files are
								// rewritten even when this step failed.
								saveDataToCache();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showProgress(false, getString(R.string.loading));
								errorMessage = getString(R.string.err_msg_network_error);
								showErrorMsg();
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						try {
							params.put("action",
									AppConstants.GETALLPOI4MOBILEFLASHSINCIRCLE);
							params.put("radiusInM", ""
									+ String.valueOf(radiusInMForCache));
							params.put(
									"latitudeCenter",
									String.valueOf(currentLocation
											.getLatitude()));
							params.put(
									"longitudeCenter",
									String.valueOf(currentLocation
											.getLongitude()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};

				int socketTimeout = 30000;// 30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				postRequest.setRetryPolicy(policy);
				requestQueue.add(postRequest);
			} else {
				errorMessage = getString(R.string.current_location_not_found_yet);
				showErrorMsg();
			}
		} else {
			errorMessage = getString(R.string.err_msg_network_error);
			showErrorMsg();
		}
	}

	/**
	 * Writes the three cached lists to private files named by their keys; a list never loaded is
	 * null and is written as null, which the offline readers check for. An IOException skips the
	 * remaining writes.
	 */
	private void saveDataToCache() {
		try {
			writeObject(context, AppConstants._CACHED_POI_4_FIX_FLASH_LIST_KEY,
					AppConstants.cachedPoi4FixFlashList);
			writeObject(context, AppConstants._CACHED_POI_4_MOBILE_FLASH_LIST_KEY,
					AppConstants.cachedPoi4MobileFlashList);
			writeObject(context, AppConstants._CACHED_POI_4_TRAFFIC_LIGHT_LIST_KEY,
					AppConstants.cachedPoi4TrafficLightList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serializes the object into an app-private file named key, replacing any earlier content; the
	 * object graph must be Serializable, or writeObject throws NotSerializableException, which is
	 * an IOException.
	 */
	public static void writeObject(Context context, String key, Object object)
			throws IOException {
		FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(object);
		oos.close();
		fos.close();
	}

	/**
	 * Reads back one object written by writeObject; openFileInput throws FileNotFoundException, an
	 * IOException, when no file exists yet, and closing the object stream also closes the file
	 * stream.
	 */
	public static Object readObject(Context context, String key)
			throws IOException, ClassNotFoundException {
		FileInputStream fis = context.openFileInput(key);
		ObjectInputStream ois = new ObjectInputStream(fis);
		Object object = ois.readObject();
		ois.close();
		return object;
	}
}
