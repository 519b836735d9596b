package com.obnerio.arendtrafficalertdroid;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

/**
 * The app's start: runs it as its users do, launched from its launcher activity in Robolectric
 * against the server stand-in, and gives it a GPS fix at -Dlatitude and -Dlongitude (by default the
 * seed data's centre). Once the POIs are on the map it prints what the screen shows and writes a
 * picture of the window to target/screen.png. It is not a test: run it with
 * mvn -q test -Dtest=AppStart [-Dlatitude=36.8065 -Dlongitude=10.1815]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * The NATIVE graphics mode on the class is what lets window.draw below render real pixels into
	 * the bitmap.
	 */
	@Test
	public void start() throws Exception {
		final Phone phone = new Phone();
		JsonObject centre = Phone.server().getData().getAsJsonObject("centre");
		// A -D property wins. Otherwise the centre is read as a string, so both sources are parsed
		// by the same parseDouble.
		double latitude = Double.parseDouble(System.getProperty("latitude", centre.get("latitude").getAsString()));
		double longitude = Double.parseDouble(System.getProperty("longitude", centre.get("longitude").getAsString()));

		final MainActivity main = phone.launchToMap();
		phone.fix(latitude, longitude, 0);
		// the POIs are fetched 3 s after the first fix; the progress bar shows until they are in
		phone.run(3100);
		// The run waits on the progress bar rather than a fixed time, and runUntil stops it after
		// its 15 s.
		phone.runUntil(() -> main.findViewById(R.id.refreshPB).getVisibility() == View.GONE);

		Activity activity = phone.activity();
		System.out.println("Activity: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle()
				+ "\", GPS fix at " + latitude + ", " + longitude);
		for (Marker marker : phone.map().getMarkers()) {
			// Direction arrows carry no title, so they print with their rotation instead.
			System.out.println(String.format("Marker: %-20s %s (%.5f, %.5f)", marker.getTitle() == null
					? "(direction " + marker.getRotation() + ")" : marker.getTitle(),
					marker.getSnippet() == null ? "" : marker.getSnippet(),
					marker.getPosition().latitude, marker.getPosition().longitude));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed, so only one that still shows is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which the view has because Phone made the
		// activity visible.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + file.getAbsolutePath());
	}
}
