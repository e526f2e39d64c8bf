/*
 * Tests alarm marks, the push toggle and push message handling against StandInCameras under
 * Robolectric. The camera-side tests start MainActivity with one saved camera through
 * startWithCamera, drive a screen or the camera, and poll with waitFor. The push tests broadcast
 * an ACTION_PUSH_MESSAGE intent and then read the posted notifications and the Subid_<uid>
 * preferences. Results cross threads, so every check after camera work first runs the main looper.
 */
package com.velrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.p2p.device.StandInCameras;
import com.symeto.vipcam.R;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.velrevia.push.HiPushAPI;
import com.velrevia.view.AlarmLinkageSettingActivity;
import com.velrevia.view.AlarmSettingActivity;
import com.velrevia.view.DatabaseManager;
import com.velrevia.view.MainActivity;
import com.velrevia.view.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

/** Camera alarms, the push toggle, push messages. */
public class AlarmPushTest extends AppTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences subid(String uid) {
		return app().getSharedPreferences("Subid_" + uid, Context.MODE_PRIVATE);
	}

	/**
	 * Builds row i afresh from the adapter, so each call reflects the current camera state.
	 */
	private static View row(MainActivity main, int i) {
		ListView l = (ListView) main.findViewById(android.R.id.list);
		return l.getAdapter().getView(i, null, l);
	}

	/**
	 * Counts the rows for the UID in device_alarm_events; the motion test expects exactly 1 after
	 * one alarm.
	 */
	private static int alarmEvents(String uid) {
		SQLiteDatabase db = new DatabaseManager(app()).getReadableDatabase();
		Cursor c = db.query("device_alarm_events", null, "dev_uid = ?", new String[] { uid }, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/** Turns the camera's motion detection on in AlarmSettingActivity, and waits for the camera's reply. */
	private void motionDetectionOn(Camera camera) {
		// done[0] flips on the type 20737 reply and done[1] on the type 20738 reply; an array lets
		// the anonymous listener write them.
		final boolean[] done = { false, false };
		camera.registerIOListener(new IRegisterIOListener() {
			public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) {
				if (type == 20737) {
					done[0] = true;
				} else if (type == 20738) {
					done[1] = true;
				}
			}
		});
		Intent intent = new Intent(app(), AlarmSettingActivity.class).putExtra("dev_uid", camera.getmDevUID());
		AlarmSettingActivity screen = start(Robolectric.buildActivity(AlarmSettingActivity.class, intent)).get();
		// The toggle is set only after the first reply has arrived and the main looper has run, so
		// the screen has handled that reply before the test changes the toggle.
		waitFor("motion detection read", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		ShadowLooper.idleMainLooper();
		((ToggleButton) screen.findViewById(R.id.toggle_guard)).setChecked(true);
		screen.findViewById(R.id.title_btn_right).performClick();
		waitFor("motion detection on", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return done[1];
			}
		});
	}

	private static void pushMessage(String customContent) {
		Intent push = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
		// setPackage limits the broadcast to this app's receivers; idling the looper lets the
		// receiver run before the caller checks.
		push.setPackage(app().getPackageName());
		push.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent);
		app().sendBroadcast(push);
		ShadowLooper.idleMainLooper();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String content(String uid) {
		// For UID_OK this yields {"content":"{\"uid\":\"VIPC-000001-AAAAA\",\"type\":0}"}, where
		// the content value is itself a JSON string.
		return "{\"content\":\"{\\\"uid\\\":\\\"" + uid + "\\\",\\\"type\\\":0}\"}";
	}

	@Test
	public void motionMarksTheCameraAndStoresTheEventUntilLiveViewOpens() {
		final MainActivity main = startWithCamera(UID_OK, "admin", "admin");
		motionDetectionOn(camera(UID_OK));
		// Motion is fired only after detection is on; the alarm arrives as a callback, so the test
		// waits up to 20 s for the row's mark.
		StandInCameras.find(UID_OK).fireMotionSensor();
		waitFor("alarm icon", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return row(main, 0).findViewById(R.id.img_alarm_event).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(1, alarmEvents(UID_OK));
		assertEquals(1, subid(UID_OK).getInt("ALARM_STATE", 0));

		ListView l = (ListView) main.findViewById(android.R.id.list);
		// Clicking the row must clear both the stored ALARM_STATE and the mark; the default of 1
		// in getInt makes a missing key fail the check.
		l.performItemClick(row(main, 0), 0, 0);
		assertEquals(0, subid(UID_OK).getInt("ALARM_STATE", 1));
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.img_alarm_event).getVisibility());
	}

	@Test
	public void motionWithDetectionOffRaisesNothing() throws Exception {
		final MainActivity main = startWithCamera(UID_OK, "admin", "admin");
		StandInCameras.find(UID_OK).fireMotionSensor();
		// Nothing can be awaited here, so a fixed pause gives a stray alarm time to arrive before
		// the looper runs.
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.img_alarm_event).getVisibility());
		assertEquals(0, alarmEvents(UID_OK));
	}

	@Test
	public void aStoredAlarmStateShowsTheMarkAtStart() {
		// Written before MainActivity starts, so initCameraList reads it.
		subid(UID_OK).edit().putInt("ALARM_STATE", 1).commit();
		MainActivity main = startWithCamera(UID_OK, "admin", "admin");
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.img_alarm_event).getVisibility());
	}

	@Test
	public void thePushToggleBindsAndUnbinds() {
		startWithCamera(UID_OK, "admin", "admin");
		// Waits until the camera reports function 16673 before the setting screen opens.
		waitFor("push support", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return camera(UID_OK).getCmdFunction(16673);
			}
		});
		Intent intent = new Intent(app(), AlarmLinkageSettingActivity.class).putExtra("dev_uid", UID_OK);
		AlarmLinkageSettingActivity screen = start(Robolectric.buildActivity(AlarmLinkageSettingActivity.class, intent)).get();
		final ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.toggleButton1);
		// With no pushon stored, the toggle must start off.
		assertFalse(toggle.isChecked());
		toggle.performClick();
		waitFor("bound", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// The default of -1 tells a missing key apart from 0.
				return subid(UID_OK).getInt("pushon", -1) == 1;
			}
		});
		ShadowLooper.idleMainLooper();
		assertTrue(toggle.isChecked());

		toggle.performClick();
		waitFor("unbound", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return subid(UID_OK).getInt("pushon", -1) == 0;
			}
		});
		ShadowLooper.idleMainLooper();
		assertFalse(toggle.isChecked());
	}

	@Test
	public void deletingACameraWithPushOnUnbindsIt() {
		MainActivity main = startWithCamera(UID_OK, "admin", "admin");
		waitFor("push support", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return camera(UID_OK).getCmdFunction(16673);
			}
		});
		// Binding directly skips the setting screen; the delete path that follows must still
		// unbind.
		camera(UID_OK).doBindPush(main, UID_OK);
		waitFor("bound", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return subid(UID_OK).getInt("pushon", -1) == 1;
			}
		});
		// The delete flag must already be stored once the dialog is confirmed, while the unbind is
		// awaited afterwards.
		main.findViewById(R.id.title_btn_right).performClick();
		row(main, 0).findViewById(R.id.deleteLayout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, subid(UID_OK).getInt("delete", 0));
		waitFor("unbound", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return subid(UID_OK).getInt("pushon", -1) == 0;
			}
		});
	}

	@Test
	public void aPushMessagePostsANotificationThatOpensTheSplashScreen() {
		// Set by hand because resetWorld does not reset it and no MainActivity runs in this test.
		MainActivity.apprunning = 0;
		pushMessage(content(UID_OK));
		assertEquals(1, notifications().size());
		// The notification's PendingIntent must open SplashScreenActivity, so the app starts
		// through its normal entry.
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, subid(UID_OK).getInt("ALARM_STATE", 0));
	}

	@Test
	public void noNotificationWhileTheAppRuns() {
		// MainActivity.onCreate sets apprunning to 1, and that alone must keep the notification
		// from being posted.
		startMain();
		pushMessage(content(UID_OK));
		assertEquals(0, notifications().size());
	}

	@Test
	public void aDeletedCameraIsUnboundInsteadOfNotified() {
		// Prepares a registration and binding, then stores the subid with pushon 1 and delete 1,
		// as the app keeps them for a deleted camera.
		app().getSharedPreferences("XINGETOKEN", Context.MODE_PRIVATE).edit().putString("TOKEN", "t1").commit();
		int[] id = new int[1];
		HiPushAPI.HIPUSHRegist("admin", "", "velrevia", UID_OK, "xinge:vipcam:android:t1", id);
		HiPushAPI.HIPUSH_Bind(id[0], "admin", "", "velrevia", "xinge:vipcam:android:t1");
		subid(UID_OK).edit().putInt("subid", id[0]).putInt("pushon", 1).putInt("delete", 1).commit();
		MainActivity.apprunning = 0;
		pushMessage(content(UID_OK));
		assertEquals(0, notifications().size());
		waitFor("unbound", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return subid(UID_OK).getInt("pushon", -1) == 0;
			}
		});
	}

	@Test
	public void theMessageJsonDecidesWhatIsPosted() {
		MainActivity.apprunning = 0;
		// Text that is not JSON, and content without a uid, post nothing; a uid with no type still
		// posts but leaves ALARM_STATE at 0.
		pushMessage("not json");
		pushMessage("{\"content\":\"{}\"}");
		assertEquals(0, notifications().size());
		pushMessage("{\"content\":\"{\\\"uid\\\":\\\"" + UID_SECRET + "\\\"}\"}");
		assertEquals(1, notifications().size());
		assertEquals(0, subid(UID_SECRET).getInt("ALARM_STATE", 0));
	}
}
