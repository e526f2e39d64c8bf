/*
 * Runs one full launch under Robolectric and prints the result without asserting anything. The
 * devices go into DatabaseManager before any activity is built. The splash screen's delay is then
 * run off on the main looper, and the intent the splash screen started opens MainActivity. Each
 * list row is read back through the adapter.
 */
package com.velrevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.symeto.vipcam.R;
import com.velrevia.view.DatabaseManager;
import com.velrevia.view.MainActivity;
import com.velrevia.view.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a phone would (README: "Start"): the stand-in cameras are the saved ones, the
 * launcher opens the splash screen, which hands over to MainActivity; after the cameras had time
 * to connect, the camera list is printed. Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {
	@Test
	public void run() throws Exception {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		db.addDevice("Front door", UID_OK, "", "", "admin", "admin", 3, 0);
		db.addDevice("Garage", UID_SECRET, "", "", "admin", "admin", 3, 0);
		db.addDevice("Garden", UID_OFFLINE, "", "", "admin", "admin", 3, 0);

		SplashScreenActivity splash = start(Robolectric.buildActivity(SplashScreenActivity.class)).get();
		// Runs the main-looper tasks due within SPLASH_MS, so the splash screen has already
		// started its next activity when that intent is read below; with less time, no started
		// activity may be found.
		ShadowLooper.idleMainLooper(SplashScreenActivity.SPLASH_MS, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = start(Robolectric.buildActivity(MainActivity.class, next)).get();
		// About four seconds of real time in 40 steps of 100 ms; each step runs whatever other
		// threads posted to the main looper in the meantime, so their results can reach the list.
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		ListView list = (ListView) main.findViewById(android.R.id.list);
		System.out.println("Camera list:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.info) + " | " + text(row, R.id.status));
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
