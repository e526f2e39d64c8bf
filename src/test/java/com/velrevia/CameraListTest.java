/*
 * Drives MainActivity, its camera list and the add and edit screens through Robolectric, and
 * checks both the rows on screen and what DatabaseManager wrote to the "device" table. The helpers
 * read a row by asking the adapter for a new view at a position, so each check sees the adapter's
 * data as it is at that moment. Connection states arrive from background work, so status checks
 * poll through waitFor with a timeout instead of asserting at once. Several tests read static
 * fields of MainActivity (CameraList, apprunning, debugMode, debugCount), so their values follow
 * the lifecycle of the activities that start, startMain and startWithCamera create. Cameras are
 * seeded either straight into the database before MainActivity starts, or through the add row and
 * AddDeviceActivity.
 */
package com.velrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symeto.vipcam.R;
import com.velrevia.view.AddDeviceActivity;
import com.velrevia.view.DatabaseManager;
import com.velrevia.view.EditDeviceActivity;
import com.velrevia.view.MainActivity;
import com.velrevia.view.SplashScreenActivity;
import com.velrevia.view.UserCameraEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

/** The camera list and the cameras' pictures: start, add, connection states, edit, delete, the hub, debug details. */
public class CameraListTest extends AppTestBase {

	/**
	 * The camera list is the activity's android.R.id.list ListView, and its adapter is what every
	 * row helper reads from.
	 */
	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(android.R.id.list);
	}

	/** The row the camera list draws for position i. */
	private static View row(MainActivity main, int i) {
		ListView l = list(main);
		// A null convertView makes the adapter build a new row for position i. The result reflects
		// the adapter's current data and is not attached to the list.
		return l.getAdapter().getView(i, null, l);
	}

	/**
	 * Throws ClassCastException if id names a view that is not a TextView.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void waitForRowStatus(final MainActivity main, final int i, final int textId) {
		// A status is expected to begin with the localized string in parentheses, such as "(" +
		// connected + ")". startsWith leaves room for the debug details that
		// nineQuickTapsAddConnectionDetails expects after it.
		final String want = "(" + main.getString(textId) + ")";
		waitFor("row " + i + " shows " + want, 15000, new Callable<Boolean>() {
			public Boolean call() {
				// The count is checked first, so row(main, i) is never asked for a position the
				// adapter does not have yet.
				return list(main).getAdapter().getCount() > i && text(row(main, i), R.id.status).startsWith(want);
			}
		});
	}

	/** Goes through the add row and AddDeviceActivity; returns the add screen. */
	private AddDeviceActivity addCamera(MainActivity main, String name, String uid, String user, String pwd) {
		// Tapping the add row starts AddDeviceActivity for a result. The captured intent is used
		// to build the add screen, so that screen sees the same extras MainActivity sent.
		main.findViewById(R.id.add_camera_layout).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		AddDeviceActivity add = start(Robolectric.buildActivity(AddDeviceActivity.class, request)).get();
		((EditText) add.findViewById(R.id.edtNickName)).setText(name);
		((EditText) add.findViewById(R.id.edtUID)).setText(uid);
		((EditText) add.findViewById(R.id.edtUserName)).setText(user);
		((EditText) add.findViewById(R.id.edtSecurityCode)).setText(pwd);
		add.findViewById(R.id.title_btn_right).performClick();
		// The add screen finishes only when it accepts the input, and its result is then handed to
		// MainActivity by receiveResult. When it refuses the input (for example a blank UID),
		// MainActivity gets nothing and the add screen is returned for the caller to inspect.
		if (add.isFinishing()) {
			shadowOf(main).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		}
		return add;
	}

	/**
	 * Counts rows of the "device" table. When where is null every row is counted and arg is
	 * ignored; otherwise arg is bound to the where clause's single "?".
	 */
	private static int savedRows(String where, String arg) {
		SQLiteDatabase db = new DatabaseManager(app()).getReadableDatabase();
		Cursor c = db.query("device", null, where, where == null ? null : new String[] { arg }, null, null, null);
		int n = c.getCount();
		// The cursor and the database are closed before returning, so each call leaves no open
		// handle behind.
		c.close();
		db.close();
		return n;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void splashLeadsToMainWhichConnectsTheSavedCameras() {
		// The camera is written before any activity starts, so it comes from the saved list that
		// MainActivity loads.
		new DatabaseManager(app()).addDevice("Door", UID_OK, "", "", "admin", "admin", 3, 0);
		SplashScreenActivity splash = start(Robolectric.buildActivity(SplashScreenActivity.class)).get();
		// Advancing the main looper by SPLASH_MS runs the splash screen's delayed hand-off without
		// real waiting.
		ShadowLooper.idleMainLooper(SplashScreenActivity.SPLASH_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// MainActivity is built from the very intent that the splash screen fired.
		MainActivity main = start(Robolectric.buildActivity(MainActivity.class, next)).get();
		waitForRowStatus(main, 0, R.string.connstus_connected);
		View row = row(main, 0);
		assertEquals("Door", text(row, R.id.title));
		assertEquals(UID_OK, text(row, R.id.info));
		// apprunning is 1 while a MainActivity is alive. aNewStartBringsTheSavedCamerasBack checks
		// that it drops to 0 after destroy.
		assertEquals(1, MainActivity.apprunning);
	}

	@Test
	public void addedCamerasShowTheirConnectionState() {
		MainActivity main = startMain();
		// Rows 0 to 3 follow the order of adding, and each camera is expected to end in a
		// different connection state.
		addCamera(main, "Good", UID_OK, "admin", "admin");
		addCamera(main, "Bad password", UID_SECRET, "admin", "wrong");
		// This UID is used nowhere else, and the row for it must show the unknown-device status.
		addCamera(main, "Nobody", "VIPC-999999-ZZZZZ", "admin", "admin");
		addCamera(main, "Away", UID_OFFLINE, "admin", "admin");
		waitForRowStatus(main, 0, R.string.connstus_connected);
		waitForRowStatus(main, 1, R.string.connstus_wrong_password);
		waitForRowStatus(main, 2, R.string.connstus_unknown_device);
		waitForRowStatus(main, 3, R.string.connstus_disconnect);
		// All four are saved, including the ones that never connected, so saving does not wait on
		// the connection result.
		assertEquals(4, savedRows(null, null));
		// A wrong password leaves the camera offline, while the good one reports isOnline.
		assertTrue(camera(UID_OK).isOnline());
		assertFalse(camera(UID_SECRET).isOnline());
	}

	@Test
	public void anEmptyUidIsRefusedWithAWarning() {
		MainActivity main = startMain();
		// The UID is a single space. The add screen refuses it as empty and stays open instead of
		// finishing.
		AddDeviceActivity add = addCamera(main, "Nameless", " ", "admin", "admin");
		assertFalse(add.isFinishing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The refusal comes as an AlertDialog whose message is tips_dev_uid.
		assertEquals(main.getString(R.string.tips_dev_uid), shadowOf(alert).getMessage().toString());
		assertEquals(0, savedRows(null, null));
		// Nothing reaches either the database or the in-memory CameraList.
		assertEquals(0, MainActivity.CameraList.size());
	}

	@Test
	public void editingInEditModeSavesAndReconnects() {
		// The camera is saved with a wrong password, so the row starts in the wrong-password state
		// and only the edit can turn it to connected.
		new DatabaseManager(app()).addDevice("Porch", UID_SECRET, "", "", "admin", "wrong", 3, 0);
		MainActivity main = startMain();
		waitForRowStatus(main, 0, R.string.connstus_wrong_password);
		// title_btn_right puts the list into edit mode. There a row click opens
		// UserCameraEditActivity for a result.
		main.findViewById(R.id.title_btn_right).performClick();
		ListView l = list(main);
		l.performItemClick(row(main, 0), 0, 0);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(UserCameraEditActivity.class.getName(), request.getComponent().getClassName());
		UserCameraEditActivity edit = start(Robolectric.buildActivity(UserCameraEditActivity.class, request)).get();
		((EditText) edit.findViewById(R.id.edtNickName)).setText("Garden");
		((EditText) edit.findViewById(R.id.edtSecurityCode)).setText("secret");
		// No result is handed to MainActivity here, unlike in addCamera, yet the row below
		// changes, so MainActivity takes up the new name and password without receiveResult.
		edit.findViewById(R.id.title_btn_right).performClick();
		assertTrue(edit.isFinishing());

		waitForRowStatus(main, 0, R.string.connstus_connected);
		assertEquals("Garden", text(row(main, 0), R.id.title));
		// The query binds the new nickname and also requires view_pwd = 'secret', so one matching
		// row shows that both fields were saved.
		assertEquals(1, savedRows("dev_nickname = ? AND view_pwd = 'secret'", "Garden"));
	}

	@Test
	public void deletingInEditModeRemovesRowAndRecords() throws Exception {
		MainActivity main = startWithCamera(UID_OK, "admin", "admin");
		// A snapshot file under Snapshot/<uid> is recorded in the snapshot table, and an alarm
		// event is added. Deleting must then clear the file and both tables, not only the device
		// row.
		File shot = external("Snapshot/" + UID_OK + "/x.png");
		shot.getParentFile().mkdirs();
		assertTrue(shot.createNewFile());
		new DatabaseManager(main).addSnapshot(UID_OK, shot.getPath(), 1);
		new DatabaseManager(main).addAlarmEvent(UID_OK, 1, 1);
		main.findViewById(R.id.title_btn_right).performClick();
		View row = row(main, 0);
		// The delete control is visible because the tap above turned on edit mode.
		assertEquals(View.VISIBLE, row.findViewById(R.id.deleteLayout).getVisibility());
		row.findViewById(R.id.deleteLayout).performClick();
		// Deleting asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the confirmation posted before anything is checked.
		ShadowLooper.idleMainLooper();

		assertEquals(0, MainActivity.CameraList.size());
		assertEquals(0, list(main).getAdapter().getCount());
		assertEquals(0, savedRows(null, null));
		SQLiteDatabase db = new DatabaseManager(main).getReadableDatabase();
		for (String table : new String[] { "snapshot", "device_alarm_events" }) {
			Cursor c = db.query(table, null, null, null, null, null, null);
			assertEquals(table, 0, c.getCount());
			c.close();
		}
		db.close();
		// The file itself is removed from storage, not only its snapshot row.
		assertFalse(shot.exists());
	}

	@Test
	public void aNewStartBringsTheSavedCamerasBack() {
		startWithCamera(UID_OK, "admin", "admin");
		// Destroying the only MainActivity sets apprunning back to 0 and empties CameraList, while
		// the saved row stays in the database.
		controllers.get(0).pause().stop().destroy();
		assertEquals(0, MainActivity.apprunning);
		assertEquals(0, MainActivity.CameraList.size());
		// A new MainActivity reloads the saved camera and connects it again.
		MainActivity again = startMain();
		waitForRowStatus(again, 0, R.string.connstus_connected);
	}

	@Test
	public void theHubOpensForAnOnlineCameraWithTheRowsItsFunctionsAllow() {
		MainActivity main = startWithCamera(UID_SECRET, "admin", "secret");
		// The function list arrives after connecting. getCmdFunction(12561) turns true once that
		// list is in and has a bit for 12561.
		waitFor("function list", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return camera(UID_SECRET).getCmdFunction(12561);
			}
		});
		// eventLayout on a row opens EditDeviceActivity for a result.
		row(main, 0).findViewById(R.id.eventLayout).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity hub = start(Robolectric.buildActivity(EditDeviceActivity.class, request)).get();
		// Which setting rows the hub shows follows this camera's function list.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.rl_audio_setting).getVisibility());
		assertEquals(View.GONE, hub.findViewById(R.id.rl_out_alarm).getVisibility());
		assertEquals(View.GONE, hub.findViewById(R.id.rl_system_setting).getVisibility());
		// a command that the function list has no bit for is not taken as supported
		assertFalse(camera(UID_SECRET).getCmdFunction(37125));
	}

	@Test
	public void anOnlineCameraSendsThePictureThatRowAndHubShow() {
		// An offline camera is saved too, so the list holds one row with a picture and one
		// without.
		new DatabaseManager(app()).addDevice("Away", UID_OFFLINE, "", "", "admin", "admin", 3, 0);
		MainActivity main = startWithCamera(UID_OK, "admin", "admin");
		waitFor("the camera's picture", 15000, new Callable<Boolean>() {
			public Boolean call() {
				// Snapshot stays null until the online camera has sent its picture.
				return camera(UID_OK).Snapshot != null;
			}
		});
		Bitmap pic = camera(UID_OK).Snapshot;
		assertEquals(320, pic.getWidth());
		assertEquals(240, pic.getHeight());
		// The picture has eight bars, each 40 px wide across 320. x = 210 falls in bar 5 (200 to
		// 239) and x = 250 in bar 6 (240 to 279).
		assertEquals(0xffffffff, pic.getPixel(10, 10)); // white bar
		assertEquals(0xffff0000, pic.getPixel(10 + 5 * 40, 100)); // red bar
		assertEquals(0xff0000ff, pic.getPixel(10 + 6 * 40, 100)); // blue bar
		// The order of the two rows is not fixed here, so the online camera's index is looked up.
		// With two rows, the other row is 1 - ok.
		int ok = MainActivity.CameraList.indexOf(camera(UID_OK));
		assertEquals(pic, picture(row(main, ok), R.id.img));
		// The offline row's image holds no BitmapDrawable, so picture() gives null.
		assertEquals(null, picture(row(main, 1 - ok), R.id.img));

		row(main, ok).findViewById(R.id.eventLayout).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity hub = start(Robolectric.buildActivity(EditDeviceActivity.class, request)).get();
		// The hub's camera_img shows the same picture as the row.
		assertEquals(pic, picture(hub.findViewById(android.R.id.content), R.id.camera_img));
	}

	/**
	 * Returns null when the ImageView has no drawable or holds one that is not a BitmapDrawable.
	 */
	private static Bitmap picture(View in, int id) {
		Drawable d = ((ImageView) in.findViewById(id)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void nineQuickTapsAddConnectionDetails() {
		final MainActivity main = startWithCamera(UID_OK, "admin", "admin");
		waitForRowStatus(main, 0, R.string.connstus_connected);
		// Before debug mode is on, the status carries no local address.
		assertFalse(text(row(main, 0), R.id.status).contains("Local:"));
		// Nine taps in a row on debug_btn turn debugMode on. eightTapsAreNotEnough shows that
		// eight do not.
		for (int i = 0; i < 9; i++) {
			main.findViewById(R.id.debug_btn).performClick();
		}
		final String lan = main.getString(R.string.connect_type_lan);
		// the session's details come with the session check that follows the connection
		waitFor("debug details", 5000, new Callable<Boolean>() {
			public Boolean call() {
				String status = text(row(main, 0), R.id.status);
				// Each poll redraws the row, so the address and the LAN connect type show up as
				// soon as the later session check fills them in.
				return MainActivity.debugMode && status.contains("Local: 127.0.0.1") && status.contains(lan);
			}
		});
	}

	@Test
	public void eightTapsAreNotEnough() {
		MainActivity main = startWithCamera(UID_OK, "admin", "admin");
		for (int i = 0; i < 8; i++) {
			main.findViewById(R.id.debug_btn).performClick();
		}
		// debugCount goes back to 0 once the tapping window passes. Waiting for that shows the
		// eight taps expired, rather than still waiting for a ninth.
		waitFor("debug window to pass", 8000, new Callable<Boolean>() {
			public Boolean call() {
				return MainActivity.debugCount == 0;
			}
		});
		assertFalse(MainActivity.debugMode);
	}
}
