/*
 * Drives the settings screens under Robolectric against a connected camera. hub saves a device,
 * starts the app, waits until the camera is online and has its functions, registers two listeners,
 * and opens EditDeviceActivity; every test must call it first, because it sets cam. The listeners
 * append each answer to got and each connection state to states, and helpers mark a list's size
 * and then look only past that index. sync sends PING and waits for its answer, and since the
 * camera answers in order, everything sent earlier is then answered. Tests alternate screen
 * actions with sync, then reopen the screen to check what the camera kept.
 */
package com.velrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.symeto.vipcam.R;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.velrevia.control.IRegisterSessionListener;
import com.velrevia.view.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every settings screen, opened from EditDeviceActivity on a connected stand-in camera: it shows
 * the camera's values, a value written with OK or apply is shown when the screen opens again, and
 * one mistake the screen checks sends nothing.
 */
public class SettingsTest extends AppTestBase {
	/**
	 * The network query: the app sends it only from DeviceInfoActivity, the camera answers it
	 * without changing anything, and its answer comes after the answers to everything sent before.
	 */
	private static final int PING = 16641;

	/**
	 * Set by hub; every helper that sends to or checks the camera needs hub to have run first.
	 */
	private MyCamera cam;
	/** Every answer of the camera in order; an error answer as minus its command. */
	private final List<Integer> got = new CopyOnWriteArrayList<Integer>();
	private final IRegisterIOListener recorder = new IRegisterIOListener() {
		public void receiveIOCtrlData(Camera camera, int ch, int type, byte[] data) {
			// Error answers are stored negated so since can tell a failed command from a
			// successful one; sync's wait accepts both +PING and -PING.
			got.add(type == -2999 ? -Packet.byteArrayToInt_Little(data) : type);
		}
	};

	/** Every connection state the camera reported. */
	private final List<Integer> states = new CopyOnWriteArrayList<Integer>();
	private final IRegisterSessionListener stateRecorder = new IRegisterSessionListener() {
		public void receiveSessionData(Camera camera, int ch, int status) {
			states.add(status);
		}
	};

	/** Saves the camera, starts the app and opens its settings hub once it is online. */
	private EditDeviceActivity hub(String uid, String pwd) {
		// The device row is written before startMain, so it already exists when the app starts.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Cam", uid, "", "", "admin", pwd, 0, 0);
		startMain();
		cam = camera(uid);
		waitOnline(cam);
		// The listeners are registered only once the camera is online, so got and states hold only
		// what follows the connection.
		cam.registerIOListener(recorder);
		cam.registerSessionListener(stateRecorder);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditDeviceActivity.class);
		// The dev_uid extra names the camera the hub edits; the same extra opens ModifySecurity
		// below.
		return start(Robolectric.buildActivity(EditDeviceActivity.class, i.putExtra("dev_uid", uid))).get();
	}

	private static void waitOnline(final MyCamera c) {
		waitFor("online with its functions", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// Online alone is not enough: the wait also needs getCmdFunction(61445) to be
				// true, so screens that depend on it find it set.
				return c.isOnline() && c.getCmdFunction(61445);
			}
		});
	}

	/** Clicks a row of the hub and starts the screen it opens. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Activity hub, int row, Class<T> cls) {
		View v = hub.findViewById(row);
		// The row must be visible; a hidden row fails here, before any click.
		assertEquals(View.VISIBLE, v.getVisibility());
		v.performClick();
		// The click only records the intent, so the screen is built from that same intent and
		// keeps whatever extras the hub put in.
		Intent i = shadowOf(hub).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return (T) start(Robolectric.buildActivity(cls, i)).get();
	}

	private void close(Activity a) {
		a.findViewById(R.id.title_btn_back).performClick();
		// The back button must finish the screen; close is used before reopening it to read fresh
		// values.
		assertTrue(a.isFinishing());
	}

	/** Waits until the camera has answered everything sent so far and the screens handled it. */
	private void sync() {
		// The mark is taken before PING is sent, so only answers that arrive after this call can
		// end the wait.
		final int from = got.size();
		cam.sendIOCtrl(PING, new byte[0]);
		waitFor("camera answers", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return since(got, from, PING, -PING);
			}
		});
		// Answers are handled by posts to the main looper, so it is idled before the caller reads
		// any view.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether one of these values was added to the list from index from on. */
	private static boolean since(List<Integer> list, int from, int... values) {
		// A snapshot, because the listener threads may append while this runs. Example: list [5,
		// 16641], from 1 and PING finds 16641 and returns true; from 2 returns false.
		Object[] l = list.toArray();
		for (int i = from; i < l.length; i++) {
			for (int v : values) {
				if ((Integer) l[i] == v) {
					return true;
				}
			}
		}
		return false;
	}

	private void assertNotSent(int mark, int cmd) {
		// Meaningful only after a sync: the sync proves any answer to cmd would already be in got.
		assertFalse(since(got, mark, cmd));
	}

	private void waitAnswer(final int mark, final int cmd) {
		waitFor("answer to " + cmd, 15000, new Callable<Boolean>() {
			public Boolean call() {
				return since(got, mark, cmd);
			}
		});
	}

	private static void assertToast(int id) {
		// Compares only the latest toast, so it must be called before any other toast can appear.
		assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
	}

	private static void waitToast(final int id) {
		waitFor("toast", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// Polled rather than asserted once, because this toast comes after an answer that
				// no sync covers.
				return RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Answers the latest confirm dialog. */
	private static AlertDialog answer(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		// Idling runs the work the button posted, such as the command a positive answer sends.
		shadowOf(Looper.getMainLooper()).idle();
		// Returned so a caller can read the message of the dialog it just answered.
		return d;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** The chosen network above the list (the list's rows have a txt_wifiname of their own). */
	private static String wifiName(Activity a) {
		// Starting from txt_enctype's parent finds the chosen network's name and not a list row's
		// txt_wifiname.
		return ((TextView) ((View) a.findViewById(R.id.txt_enctype).getParent()).findViewById(R.id.txt_wifiname)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	/** Waits until the camera's session dropped (the row shows it offline) and came back. */
	private void offlineThenOnline() {
		// Only states after this mark count, so a drop seen earlier in the test cannot end the
		// wait.
		final int from = states.size();
		waitFor("offline", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return since(states, from, Camera.CONNECTION_STATE_CONNECT_FAILED, Camera.CONNECTION_STATE_TIMEOUT);
			}
		});
		waitOnline(cam);
		// Besides the session, the status the app shows must read Online again.
		assertEquals("Online", cam.getStatus());
	}

	@Test
	public void hubShowsDeviceInfo() {
		EditDeviceActivity hub = hub(UID_SECRET, "secret");
		assertEquals("Online", text(hub, R.id.camera_status));
		DeviceInfoActivity info = open(hub, R.id.rl_device_info, DeviceInfoActivity.class);
		// Each opened screen queries the camera, so sync runs before its fields are read.
		sync();
		assertEquals("IPCAM-" + UID_SECRET, text(info, R.id.textDeviceID));
		assertEquals("V1.0.0", text(info, R.id.textSoftVersion));
		assertEquals("Wi-Fi", text(info, R.id.textNetworkConnection));
		assertEquals("127.0.0.1", text(info, R.id.textIPaddress));
		assertEquals("255.0.0.0", text(info, R.id.textSubnetmask));
	}

	@Test
	public void motionDetectionAlarmActionsAndAlarmInput() {
		EditDeviceActivity hub = hub(UID_OK, "admin");
		AlarmSettingActivity alarm = open(hub, R.id.rl_alarm_setting, AlarmSettingActivity.class);
		sync();
		assertFalse(checked(alarm, R.id.toggle_guard));
		// Motion detection starts at spinner position 1 and guard off; the save below changes
		// both.
		assertEquals(1, spinner(alarm, R.id.spin_motion_detection).getSelectedItemPosition());
		((CompoundButton) alarm.findViewById(R.id.toggle_guard)).setChecked(true);
		spinner(alarm, R.id.spin_motion_detection).setSelection(2);
		alarm.findViewById(R.id.title_btn_right).performClick();
		sync();
		// The toast is checked after sync, once the save's answer has been handled.
		assertToast(R.string.tips_alarm_setting_saving);
		close(alarm);
		// A new instance reads its values from the camera, so the asserts below check what was
		// kept and not the old screen's fields.
		alarm = open(hub, R.id.rl_alarm_setting, AlarmSettingActivity.class);
		sync();
		assertTrue(checked(alarm, R.id.toggle_guard));
		assertEquals(2, spinner(alarm, R.id.spin_motion_detection).getSelectedItemPosition());

		AlarmLinkageSettingActivity link = open(hub, R.id.rl_alarm_linkage_setting, AlarmLinkageSettingActivity.class);
		sync();
		assertTrue(checked(link, R.id.toggle_alarm_SD_rec));
		assertFalse(checked(link, R.id.toggle_email_alarm));
		assertEquals(0, spinner(link, R.id.spin_alarm_img_num).getSelectedItemPosition());
		((CompoundButton) link.findViewById(R.id.toggle_alarm_SD_rec)).setChecked(false);
		((CompoundButton) link.findViewById(R.id.toggle_email_alarm)).setChecked(true);
		spinner(link, R.id.spin_alarm_img_num).setSelection(2);
		link.findViewById(R.id.title_btn_right).performClick();
		sync();
		assertToast(R.string.tips_alarm_setting_saving);
		close(link);
		link = open(hub, R.id.rl_alarm_linkage_setting, AlarmLinkageSettingActivity.class);
		sync();
		assertFalse(checked(link, R.id.toggle_alarm_SD_rec));
		assertTrue(checked(link, R.id.toggle_email_alarm));
		assertEquals(2, spinner(link, R.id.spin_alarm_img_num).getSelectedItemPosition());

		InputAlarmSettingActivity input = open(hub, R.id.rl_out_alarm, InputAlarmSettingActivity.class);
		sync();
		assertFalse(checked(input, R.id.toggle_input_alarm));
		assertTrue(checked(input, R.id.radio_input_alarm_status_close));
		// No save button is pressed here: each change is followed by a sync, and the reopen shows
		// both changes were sent.
		input.findViewById(R.id.toggle_input_alarm).performClick(); // one visit: on, then open
		sync();
		input.findViewById(R.id.radio_input_alarm_status_open).performClick();
		sync();
		close(input);
		input = open(hub, R.id.rl_out_alarm, InputAlarmSettingActivity.class);
		sync();
		assertTrue(checked(input, R.id.toggle_input_alarm));
		assertTrue(checked(input, R.id.radio_input_alarm_status_open));
	}

	@Test
	public void recordAudioAndVideo() {
		EditDeviceActivity hub = hub(UID_OK, "admin");
		TimerRecordSettingActivity rec = open(hub, R.id.rl_manual_recoding, TimerRecordSettingActivity.class);
		sync();
		assertEquals("600", text(rec, R.id.edt_record_second));
		assertFalse(checked(rec, R.id.toggle_is_open_record));
		assertEquals(0, spinner(rec, R.id.spin_day).getSelectedItemPosition());
		type(rec, R.id.edt_record_second, "10");
		int mark = got.size();
		rec.findViewById(R.id.title_btn_right).performClick();
		// The toast is asserted before any sync, so the range check runs in the screen; the sync
		// then proves 24838 was not answered.
		assertToast(R.string.txt_record_time_range);
		sync();
		assertNotSent(mark, 24838);
		type(rec, R.id.edt_record_second, "300");
		((CompoundButton) rec.findViewById(R.id.toggle_is_open_record)).setChecked(true);
		spinner(rec, R.id.spin_day).setSelection(1);
		rec.findViewById(R.id.title_btn_right).performClick();
		sync();
		assertToast(R.string.txt_record_setting_success);
		close(rec);
		rec = open(hub, R.id.rl_manual_recoding, TimerRecordSettingActivity.class);
		sync();
		assertEquals("300", text(rec, R.id.edt_record_second));
		assertTrue(checked(rec, R.id.toggle_is_open_record));
		assertEquals(1, spinner(rec, R.id.spin_day).getSelectedItemPosition());

		AudioSettingActivity audio = open(hub, R.id.rl_audio_setting, AudioSettingActivity.class);
		sync();
		assertEquals("50", text(audio, R.id.text_audio_input));
		assertEquals("50", text(audio, R.id.text_audio_output));
		((SeekBar) audio.findViewById(R.id.seekBar_audio_input)).setProgress(79);
		((SeekBar) audio.findViewById(R.id.seekBar_audio_output)).setProgress(19);
		spinner(audio, R.id.spin_audio_input_type).setSelection(1);
		audio.findViewById(R.id.title_btn_right).performClick();
		sync();
		close(audio);
		audio = open(hub, R.id.rl_audio_setting, AudioSettingActivity.class);
		sync();
		assertEquals("80", text(audio, R.id.text_audio_input));
		assertEquals("20", text(audio, R.id.text_audio_output));
		assertEquals(1, spinner(audio, R.id.spin_audio_input_type).getSelectedItemPosition());

		VideoSettingActivity video = open(hub, R.id.rl_video_setting, VideoSettingActivity.class);
		sync();
		// The main stream's rate, frame rate and quality, then the sub stream's, joined as one
		// string for a single comparison.
		assertEquals("2048/25/2 512/15/3", text(video, R.id.edt_bit_rate) + "/" + text(video, R.id.edt_max_frame_rate)
				+ "/" + text(video, R.id.edt_image_quality) + " " + text(video, R.id.edt_bit_rate2) + "/"
				+ text(video, R.id.edt_max_frame_rate2) + "/" + text(video, R.id.edt_image_quality2));
		assertEquals(0, spinner(video, R.id.spin_video_format).getSelectedItemPosition());
		type(video, R.id.edt_bit_rate, "7000");
		mark = got.size();
		video.findViewById(R.id.title_btn_right).performClick();
		// 7000 is refused in the screen; the following sync proves 12546 got no answer.
		assertToast(R.string.txt_video_bit_rate_tip);
		sync();
		assertNotSent(mark, 12546);
		type(video, R.id.edt_bit_rate, "1024");
		type(video, R.id.edt_max_frame_rate, "30");
		type(video, R.id.edt_image_quality, "4");
		type(video, R.id.edt_bit_rate2, "256");
		type(video, R.id.edt_max_frame_rate2, "10");
		type(video, R.id.edt_image_quality2, "5");
		spinner(video, R.id.spin_video_format).setSelection(1);
		video.findViewById(R.id.title_btn_right).performClick();
		sync();
		close(video);
		video = open(hub, R.id.rl_video_setting, VideoSettingActivity.class);
		sync();
		assertEquals("1024/30/4 256/10/5", text(video, R.id.edt_bit_rate) + "/" + text(video, R.id.edt_max_frame_rate)
				+ "/" + text(video, R.id.edt_image_quality) + " " + text(video, R.id.edt_bit_rate2) + "/"
				+ text(video, R.id.edt_max_frame_rate2) + "/" + text(video, R.id.edt_image_quality2));
		assertEquals(1, spinner(video, R.id.spin_video_format).getSelectedItemPosition());
	}

	@Test
	public void wifiScanAndJoin() {
		EditDeviceActivity hub = hub(UID_OK, "admin");
		WifiSettingActivity wifi = open(hub, R.id.rl_wifi_setting, WifiSettingActivity.class);
		sync();
		assertEquals("HomeNet", wifiName(wifi));
		int mark = got.size();
		// With no network picked, Link sends nothing, so no answer to 16644 appears.
		wifi.findViewById(R.id.buttonLink).performClick(); // no network picked
		sync();
		assertNotSent(mark, 16644);
		wifi.findViewById(R.id.btnWifiManager).performClick();
		sync();
		AdapterView<?> list = (AdapterView<?>) wifi.findViewById(R.id.listViewWifi);
		// The scan lists three networks; position 1 is Office, which needs a key.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		assertEquals("Office", wifiName(wifi));
		assertEquals(View.VISIBLE, wifi.findViewById(R.id.layout_wifi_password).getVisibility());
		assertTrue(text(wifi, R.id.txt_enctype).endsWith("WPA2-PSK AES"));
		type(wifi, R.id.editTextPassword, "wrongpass");
		wifi.findViewById(R.id.buttonLink).performClick();
		sync();
		assertToast(R.string.txt_wifi_fail_connect);
		// After the failed join the progress dialog is closed, not left spinning.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type(wifi, R.id.editTextPassword, "officepass");
		wifi.findViewById(R.id.buttonLink).performClick();
		sync();
		assertToast(R.string.txt_wifi_suc_connect);
		list.performItemClick(null, 2, 2); // the open network (type 2) needs no key
		assertEquals(View.GONE, wifi.findViewById(R.id.layout_wifi_password).getVisibility());
		assertTrue(text(wifi, R.id.txt_enctype).endsWith("NONE"));
		type(wifi, R.id.editTextPassword, "");
		wifi.findViewById(R.id.buttonLink).performClick();
		sync();
		assertToast(R.string.txt_wifi_suc_connect);
		// The answer is fed straight to the screen's listener, without the camera, then the looper
		// runs its handler.
		wifi.receiveIOCtrlData(cam, 0, 16645, new byte[4]); // a new scan finds no network
		shadowOf(Looper.getMainLooper()).idle();
		mark = got.size();
		wifi.findViewById(R.id.buttonLink).performClick(); // the old pick is gone
		sync();
		assertNotSent(mark, 16644);
		close(wifi);
		wifi = open(hub, R.id.rl_wifi_setting, WifiSettingActivity.class);
		sync();
		// The reopened screen shows the open network joined last, so a join is kept by the camera.
		assertEquals("Guest", wifiName(wifi));
	}

	@Test
	public void emailAndFtpTestsAndApply() {
		EditDeviceActivity hub = hub(UID_OK, "admin");
		EmailSettingActivity email = open(hub, R.id.rl_email_setting, EmailSettingActivity.class);
		sync();
		// A new camera has no SMTP server and port 25, so the first test must fail.
		assertEquals("", text(email, R.id.edt_smtp_server));
		assertEquals("25", text(email, R.id.edt_server_port));
		email.findViewById(R.id.btn_test).performClick(); // no server yet
		sync();
		assertToast(R.string.tip_email_test_fail);
		type(email, R.id.edt_smtp_server, "smtp.example.com");
		type(email, R.id.edt_server_port, "587");
		type(email, R.id.edt_user_name, "cam");
		type(email, R.id.edt_send_to, "me@example.com");
		email.findViewById(R.id.btn_test).performClick();
		sync();
		assertToast(R.string.tip_email_test_success);
		// Apply comes after a passing test and stores the same fields; the reopen below shows
		// them.
		email.findViewById(R.id.btn_apply).performClick();
		sync();
		assertToast(R.string.tip_email_setting_success);
		close(email);
		email = open(hub, R.id.rl_email_setting, EmailSettingActivity.class);
		sync();
		assertEquals("smtp.example.com:587 cam me@example.com", text(email, R.id.edt_smtp_server) + ":"
				+ text(email, R.id.edt_server_port) + " " + text(email, R.id.edt_user_name) + " "
				+ text(email, R.id.edt_send_to));

		FtpSettingActivity ftp = open(hub, R.id.rl_ftp_setting, FtpSettingActivity.class);
		sync();
		// Port 21 and passive mode are the defaults; only the server, user and path are typed.
		assertEquals("21", text(ftp, R.id.edt_server_port));
		assertTrue(checked(ftp, R.id.toggle_passive_mode));
		ftp.findViewById(R.id.btn_test).performClick();
		sync();
		assertToast(R.string.tip_ftp_test_fail);
		type(ftp, R.id.edt_ftp_server_add, "ftp.example.com");
		type(ftp, R.id.edt_user_name, "up");
		type(ftp, R.id.edt_passive_path, "/cam");
		ftp.findViewById(R.id.btn_test).performClick();
		sync();
		assertToast(R.string.tip_ftp_test_success);
		((CompoundButton) ftp.findViewById(R.id.toggle_passive_mode)).setChecked(false);
		ftp.findViewById(R.id.btn_apply).performClick();
		sync();
		assertToast(R.string.tip_ftp_setting_success);
		close(ftp);
		ftp = open(hub, R.id.rl_ftp_setting, FtpSettingActivity.class);
		sync();
		assertEquals("ftp.example.com:21 up /cam", text(ftp, R.id.edt_ftp_server_add) + ":"
				+ text(ftp, R.id.edt_server_port) + " " + text(ftp, R.id.edt_user_name) + " "
				+ text(ftp, R.id.edt_passive_path));
		assertFalse(checked(ftp, R.id.toggle_passive_mode));
	}

	@Test
	public void emptyPortOrUnknownCameraSendsNothing() {
		EditDeviceActivity hub = hub(UID_OK, "admin");
		EmailSettingActivity email = open(hub, R.id.rl_email_setting, EmailSettingActivity.class);
		FtpSettingActivity ftp = open(hub, R.id.rl_ftp_setting, FtpSettingActivity.class);
		sync();
		int mark = got.size();
		// Both screens are open at once, and each empty port is refused with a toast before any
		// sync.
		type(email, R.id.edt_server_port, "");
		email.findViewById(R.id.btn_test).performClick();
		assertToast(R.string.tip_email_test_fail);
		email.findViewById(R.id.btn_apply).performClick();
		assertToast(R.string.tip_email_setting_fail);
		type(ftp, R.id.edt_server_port, "");
		ftp.findViewById(R.id.btn_apply).performClick();
		assertToast(R.string.tip_ftp_test_fail);
		ftp.findViewById(R.id.btn_test).performClick();
		sync();
		// After one sync covering all four clicks, none of these answers, success or error,
		// follows the mark.
		assertFalse(since(got, mark, -16653, 28932, 16655, -16655));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ModifySecurity.class);
		ModifySecurity sec = start(Robolectric.buildActivity(ModifySecurity.class, i.putExtra("dev_uid", "VIPC-999999-ZZZZZ"))).get();
		// The uid matches no saved camera; the click must return without throwing.
		sec.findViewById(R.id.title_btn_right).performClick(); // no such camera: nothing to send to
	}

	/** Screens that end without their back path (rotation, the system) no longer listen. */
	@Test
	public void destroyedScreensStopListening() {
		EditDeviceActivity hub = hub(UID_OK, "admin");
		// Each screen is torn down without its back button, the way rotation or the system would.
		destroy(open(hub, R.id.rl_device_info, DeviceInfoActivity.class));
		destroy(open(hub, R.id.rl_video_setting, VideoSettingActivity.class));
		destroy(open(hub, R.id.rl_wifi_setting, WifiSettingActivity.class));
		destroy(open(hub, R.id.rl_email_setting, EmailSettingActivity.class));
		destroy(open(hub, R.id.rl_ftp_setting, FtpSettingActivity.class));
		destroy(hub);
	}

	private void destroy(Activity a) {
		for (ActivityController<?> c : controllers) {
			if (c.get() == a) {
				c.pause().stop().destroy();
			}
		}
		// The cast needs every screen, the hub included, to be an IRegisterIOListener; false is
		// expected because the screen's destroy already removed it.
		assertFalse(cam.unregisterIOListener((IRegisterIOListener) a));
	}

	@Test
	public void sdCardFormatAndDeviceTime() throws Exception {
		EditDeviceActivity hub = hub(UID_OK, "admin");
		SDCardSettingActivity sd = open(hub, R.id.rl_sdcard_setting, SDCardSettingActivity.class);
		sync();
		// The card is reported as 8192 MB in total.
		assertEquals("8192 MB", text(sd, R.id.txtStorageTotalSize));
		int mark = got.size();
		sd.findViewById(R.id.btnFormatSDCard).performClick();
		// Cancelling the confirm dialog must send nothing, so no answer to 28947 follows.
		answer(AlertDialog.BUTTON_NEGATIVE);
		sync();
		assertNotSent(mark, 28947);
		sd.findViewById(R.id.btnFormatSDCard).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitAnswer(mark, 28947);
		sync();
		// Cancelling the wait dialog does not stop the format; its success toast still arrives.
		ShadowDialog.getLatestDialog().cancel(); // back ends the wait for the format
		waitToast(R.string.tips_format_sdcard_success);
		sync();
		// After the format the free size equals the total, 8192 MB.
		assertEquals("8192 MB", text(sd, R.id.txtStorageFreeSize));

		DeviceTimeSettingActivity time = open(hub, R.id.rl_time_setting, DeviceTimeSettingActivity.class);
		sync();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The shown time must be within five seconds of this machine's clock.
		assertTrue(Math.abs(f.parse(text(time, R.id.time)).getTime() - System.currentTimeMillis()) < 5000);
		assertEquals(12, spinner(time, R.id.spin_time_zone).getSelectedItemPosition());
		assertEquals(View.VISIBLE, time.findViewById(R.id.layout_dst).getVisibility());
		assertFalse(checked(time, R.id.checkBox_dst));
		time.findViewById(R.id.btnTimeToDevice).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		sync();
		// sync waits only for what was sent before its PING, so the second call covers anything
		// the screen sends after handling the first answer.
		sync();
		assertTrue(Math.abs(f.parse(text(time, R.id.time)).getTime() - System.currentTimeMillis()) < 5000);
		// a zone without daylight saving time: the ticked box is hidden and not sent
		((CompoundButton) time.findViewById(R.id.checkBox_dst)).setChecked(true);
		spinner(time, R.id.spin_time_zone).setSelection(20);
		// Idling lets the spinner's listener hide the daylight-saving row before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, time.findViewById(R.id.layout_dst).getVisibility());
		time.findViewById(R.id.btnTimeZoneToDev).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		sync();
		close(time);
		time = open(hub, R.id.rl_time_setting, DeviceTimeSettingActivity.class);
		sync();
		assertEquals(20, spinner(time, R.id.spin_time_zone).getSelectedItemPosition());
		assertEquals(View.GONE, time.findViewById(R.id.layout_dst).getVisibility());
		// The box ticked before the save comes back unticked, so it was not sent for this zone.
		assertFalse(checked(time, R.id.checkBox_dst));
		spinner(time, R.id.spin_time_zone).setSelection(13);
		((CompoundButton) time.findViewById(R.id.checkBox_dst)).setChecked(true);
		time.findViewById(R.id.btnTimeZoneToDev).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		sync();
		close(time);
		time = open(hub, R.id.rl_time_setting, DeviceTimeSettingActivity.class);
		sync();
		assertEquals(13, spinner(time, R.id.spin_time_zone).getSelectedItemPosition());
		assertEquals(View.VISIBLE, time.findViewById(R.id.layout_dst).getVisibility());
		// Position 13 shows the daylight-saving row, and the ticked box is kept by the camera.
		assertTrue(checked(time, R.id.checkBox_dst));
	}

	@Test
	public void passwordChangeReconnectsAndIsSaved() {
		EditDeviceActivity hub = hub(UID_SECRET, "secret");
		ModifySecurity sec = open(hub, R.id.rl_user_setting, ModifySecurity.class);
		type(sec, R.id.edtOldPassword, "wrong");
		type(sec, R.id.edtNewPassword, "n3wpass");
		type(sec, R.id.edtConfirmPassword, "n3wpass");
		int mark = got.size();
		sec.findViewById(R.id.title_btn_right).performClick();
		// The old password is checked in the screen: the toast comes before any sync, and 28934
		// gets no answer.
		assertToast(R.string.tips_old_password_is_wrong);
		sync();
		assertNotSent(mark, 28934);
		type(sec, R.id.edtOldPassword, "secret");
		// The session handle and a states mark are taken before the change, to prove a new login
		// follows it.
		final int session = cam.getSessionHandle();
		final int from = states.size();
		sec.findViewById(R.id.title_btn_right).performClick();
		waitToast(R.string.tips_modify_security_code_ok);
		waitFor("logged in again with the new password", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return since(states, from, Camera.CONNECTION_STATE_CONNECTED) && cam.isOnline();
			}
		});
		// A reconnect must bring a new, higher session handle.
		assertTrue(cam.getSessionHandle() > session);
		assertEquals("n3wpass", cam.getPassword());
		SQLiteDatabase db = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT view_pwd FROM device WHERE dev_uid = ?", new String[] { UID_SECRET });
		assertTrue(c.moveToFirst());
		// The new password is also saved in the device table's view_pwd column.
		assertEquals("n3wpass", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void systemRebootUpdateAndReset() {
		EditDeviceActivity hub = hub(UID_OK, "admin");
		SystemSettingActivity sys = open(hub, R.id.rl_system_setting, SystemSettingActivity.class);
		int mark = got.size();
		sys.findViewById(R.id.btn_reboot).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		sync();
		// Cancelling the reboot dialog sends nothing, so no answer to 28935 follows.
		assertNotSent(mark, 28935);
		sys.findViewById(R.id.btn_reboot).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitAnswer(mark, 28935);
		// A confirmed reboot drops the session, and the camera comes back online.
		offlineThenOnline();

		sys.findViewById(R.id.btn_check_updata).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		sync();
		mark = got.size();
		// The first positive answer asks for updates; this second one accepts the offer, whose
		// message names V1.1.0.
		AlertDialog offer = answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(offer).getMessage().toString().contains("V1.1.0"));
		waitAnswer(mark, 37122);
		// The update also drops and restores the session.
		offlineThenOnline();
		sys.findViewById(R.id.btn_check_updata).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		sync();
		// Asked again after updating, the camera reports no newer version.
		assertToast(R.string.tip_system_update_old);

		// a motion detection switched on goes back off with the factory reset
		AlarmSettingActivity alarm = open(hub, R.id.rl_alarm_setting, AlarmSettingActivity.class);
		sync();
		((CompoundButton) alarm.findViewById(R.id.toggle_guard)).setChecked(true);
		alarm.findViewById(R.id.title_btn_right).performClick();
		sync();
		close(alarm);
		mark = got.size();
		sys.findViewById(R.id.btn_reset).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitAnswer(mark, 28936);
		// A reset drops the session too; the toast then says the password is back to its default.
		offlineThenOnline();
		assertToast(R.string.tip_system_password_def);
		alarm = open(hub, R.id.rl_alarm_setting, AlarmSettingActivity.class);
		sync();
		// The guard switched on before the reset is off again after it.
		assertFalse(checked(alarm, R.id.toggle_guard));
		DeviceInfoActivity info = open(hub, R.id.rl_device_info, DeviceInfoActivity.class);
		sync();
		// The reset leaves the updated version, V1.1.0, in place.
		assertEquals("V1.1.0", text(info, R.id.textSoftVersion));
	}
}
