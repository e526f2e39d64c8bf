/*
 * Base for the Robolectric tests. It resets StandInCameras and the static MainActivity state
 * before each test, tracks every activity a test starts, and tears them down afterwards. waitFor
 * pumps the main looper while the camera threads work. startWithCamera saves a device row and
 * waits until MainActivity has that camera online.
 */
package com.velrevia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.p2p.device.StandInCameras;
import com.velrevia.view.DatabaseManager;
import com.velrevia.view.MainActivity;
import com.velrevia.view.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the stand-in cameras: starts MainActivity as the splash
 * screen does, and waits for what the camera threads hand to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String UID_OK = "VIPC-000001-AAAAA";
	public static final String UID_SECRET = "VIPC-000002-BBBBB";
	public static final String UID_OFFLINE = "VIPC-000003-CCCCC";

	/**
	 * Activities opened through start, in start order, for closeActivities.
	 */
	protected final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void resetWorld() {
		StandInCameras.reset();
		// CameraList is static and would otherwise carry cameras into the next test.
		MainActivity.CameraList.clear();
		MainActivity.debugMode = false;
		MainActivity.debugCount = 0;
	}

	@After
	public void closeActivities() {
		// Closed newest first, so a screen opened on top of MainActivity is destroyed before
		// MainActivity disconnects the cameras.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			ActivityController<?> c = controllers.get(i);
			// Skips activities that the test already finished and destroyed.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		StandInCameras.reset();
	}

	protected <T extends android.app.Activity> ActivityController<T> start(ActivityController<T> c) {
		controllers.add(c);
		// setup() takes the activity through create, start, post-create, resume and visible.
		c.setup();
		return c;
	}

	protected MainActivity startMain() {
		return start(Robolectric.buildActivity(MainActivity.class)).get();
	}

	/** Runs the main looper until the condition holds, or fails after timeoutMs. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) {
		// With 5000 ms and 20 ms sleeps this makes about 250 checks; the condition is tested right
		// after each idle, so a hit on the first pass returns at once.
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception from the condition fails the test with what as the message.
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** Saves a camera as AddDeviceActivity does, starts MainActivity and waits until it is online. */
	protected MainActivity startWithCamera(String uid, String user, String pwd) {
		// Written before startMain, so initCameraList loads the row and MainActivity connects the
		// camera itself.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Cam " + uid, uid, "", "", user, pwd, 3, 0);
		MainActivity main = startMain();
		waitFor(uid + " online", 15000, new Callable<Boolean>() {
			public Boolean call() {
				// camera(uid) is null until initCameraList has filled the list.
				return camera(uid) != null && camera(uid).isOnline();
			}
		});
		return main;
	}

	protected static MyCamera camera(String uid) {
		for (MyCamera c : MainActivity.CameraList) {
			// Ignores case, like the activities' own lookups.
			if (c.getUID().equalsIgnoreCase(uid)) {
				return c;
			}
		}
		return null;
	}

	protected static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}
}
