package com.obnerio.arendtrafficalertdroid;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obnerio.arendtrafficalertdroid.valueobjects.AdvertisementDTO;
import com.obnerio.arendtrafficalertdroid.valueobjects.AppConstants;
import com.obnerio.arendtrafficalertdroid.valueobjects.POI4FixFlashDTO;
import com.obnerio.arendtrafficalertdroid.valueobjects.POI4MobileFlashDTO;
import com.obnerio.arendtrafficalertdroid.valueobjects.POI4TrafficLightDTO;

import server.TrafficAlertServer;

/**
 * Does the phone's part in a run of the app in Robolectric: it starts the server stand-in on this
 * machine, launches the manifest's launcher activity, runs the main looper with its clock going
 * as the phone's, opens each activity the app starts (as Android does, an activity that finishes
 * in onCreate goes no further), has the text-to-speech voice data and engine, and delivers GPS
 * fixes through Android's LocationManager.
 */
public class Phone {

	/**
	 * One server serves the whole JVM and every Phone shares it. The constructor's reset() gives
	 * each phone the seeded data.
	 */
	private static TrafficAlertServer server;

	public final Application app = RuntimeEnvironment.getApplication();
	/** what the app started outside itself: the location settings, web pages */
	public final List<Intent> otherIntents = new ArrayList<Intent>();
	/**
	 * This is null until the first launch. After that it holds the activity in front, or the last
	 * one left.
	 */
	private ActivityController<? extends Activity> current;

	/** a phone whose app process starts afresh, with the server's data as seeded */
	public Phone() throws IOException {
		server().reset();
		// in the phone's language
		RuntimeEnvironment.setQualifiers("en-rUS");
		// A fixed ANDROID_ID means the server stores androidID as "phone-1" for a flash this phone
		// adds.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		// This drops intents that an earlier run started, so follow() does not open them.
		shadowOf(app).clearNextStartedActivities();
		// These statics are set here so each phone starts from the same flags and empty lists,
		// whatever an earlier run left in them. _CONNECTED starts false, so the app must set it
		// itself.
		AppConstants._CONNECTED = false;
		AppConstants.AUTO_REFRESH = false;
		AppConstants.NOTIFICATION_ENABLED = false;
		AppConstants.CENTER_ON_CURRENT_POSITION_ENABLED = true;
		AppConstants.poi4FixFlashList = new ArrayList<POI4FixFlashDTO>();
		AppConstants.notifiedPoi4FixFlashList = new ArrayList<POI4FixFlashDTO>();
		AppConstants.poi4MobileFlashList = new ArrayList<POI4MobileFlashDTO>();
		AppConstants.notifiedPoi4MobileFlashList = new ArrayList<POI4MobileFlashDTO>();
		AppConstants.poi4TrafficLightList = new ArrayList<POI4TrafficLightDTO>();
		AppConstants.notifiedPoi4TrafficLightList = new ArrayList<POI4TrafficLightDTO>();
		AppConstants.advertisementList = new ArrayList<AdvertisementDTO>();
	}

	/** the server stand-in, started on the app's port the first time */
	public static TrafficAlertServer server() throws IOException {
		if (server == null) {
			// _PORT is a string and is parsed here. The server then listens on the port the app
			// calls.
			server = new TrafficAlertServer(Integer.parseInt(AppConstants._PORT));
		}
		return server;
	}

	/** stops the server stand-in: the next call of server() starts it again */
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public Activity activity() {
		return current == null ? null : current.get();
	}

	/** launches the manifest's launcher activity */
	public Activity launch() {
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return activity();
	}

	/** runs the main looper for that long, as the phone's clock goes */
	public void run(long millis) throws InterruptedException {
		// The run goes in 20 ms steps, so each step can open what the app started. run(3100) is
		// 155 steps, and it takes about 3.1 s of real time too.
		for (long t = 0; t < millis; t += 20) {
			step(20);
		}
	}

	/** lets that much time go by at once, running what falls due in it */
	public void skip(long millis) throws InterruptedException {
		// What falls due within millis fires in one go, but the real sleep is still capped at 20
		// ms.
		step(millis);
	}

	/** runs the main looper until the condition holds, for 15 s at most */
	public void runUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each step, so one that already holds costs nothing. The
		// run throws after 751 steps, once t passes 15000.
		for (long t = 0; !condition.call(); t += 20) {
			if (t > 15000) {
				throw new AssertionError("timed out in " + activity());
			}
			step(20);
		}
	}

	/** launches the app and runs it until the map screen is open */
	public MainActivity launchToMap() throws Exception {
		launch();
		runUntil(() -> activity() instanceof MainActivity);
		return (MainActivity) activity();
	}

	/** comes back to the app from the other app it opened */
	public void comeBack() throws InterruptedException {
		// The activity was only paused and stopped in follow(), so it is restarted and resumed as
		// Android does on return.
		current.restart().resume();
		step(20);
	}

	/** delivers a GPS fix to the app */
	public void fix(double latitude, double longitude, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(speed);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// idle() runs what the fix posted without moving the clock, so callers can check the map
		// straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public GoogleMap map() {
		return ((SupportMapFragment) ((MainActivity) activity()).getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
	}

	private void step(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// The real sleep gives the app's network threads time to answer. min keeps skip(30000)
		// from waiting 30 s.
		Thread.sleep(Math.min(millis, 20));
		// This comes after idling, so an activity started by what just ran opens in the same step.
		follow();
	}

	/** handles what the app started since the last step */
	private void follow() {
		List<Intent> started = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			// Inserting at the front reverses the order in which getNextStartedActivity hands out
			// the intents.
			started.add(0, intent);
		}
		for (Intent intent : started) {
			// Only explicit intents into this package become activities here. Implicit ones have
			// no component.
			if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
				open(intent);
			} else if (!TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(intent.getAction())) {
				// another app comes to the front
				otherIntents.add(intent);
				current.pause().stop();
			}
		}
		// An activity that called finish() while running goes to the back and is destroyed.
		if (current != null && current.get().isFinishing()) {
			leave();
		}
	}

	/** the current activity goes to the back, and is gone if it finished */
	private void leave() {
		// The isDestroyed check keeps an activity already destroyed in open() from being paused
		// and stopped again.
		if (current != null && !current.get().isDestroyed()) {
			current.pause().stop();
			// An activity that is not finishing is only stopped, so comeBack() can restart it.
			if (current.get().isFinishing()) {
				current.destroy();
			}
		}
	}

	private void open(Intent intent) {
		// The old activity is stopped before the new one is created.
		leave();
		try {
			// The class is loaded by the component's name, so only explicit intents can be opened
			// here.
			current = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		current.create();
		// This is read after create(), so a check requested in onCreate is seen here.
		IntentForResult check = shadowOf(app).getNextStartedActivityForResult();
		// An activity that finishes in onCreate is destroyed at once, without start or resume.
		if (current.get().isFinishing()) {
			current.destroy();
		} else {
			current.start().postCreate(null);
			// The result and onInit come after start and before resume, so the voice is ready by
			// the time the activity is in front.
			if (check != null && TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(check.intent.getAction())) {
				// the phone has the voice data, and its engine starts
				shadowOf(current.get()).callOnActivityResult(check.requestCode,
						TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
						.onInit(TextToSpeech.SUCCESS);
			}
			// visible() attaches the window, so views get a size for drawing and clicks.
			current.resume().visible();
		}
	}
}
