/*
 * Holds the app-wide list of saved cameras and shows them under three tabs. onCreate initialises
 * Camera, registers with the push service, then loads every camera row from the device table,
 * registers this activity as each camera's IO, session and alarm listener, and connects the
 * camera. onDestroy undoes all of that. Camera callbacks update the MyCamera objects directly and
 * then post to a Handler. The Handler either reconnects a dropped camera or tells the current tab
 * fragment to refresh through CameraMsgListener. Other screens find their camera by UID in the
 * static CameraList, which is filled only while this activity lives.
 */
package com.velrevia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import com.symeto.vipcam.R;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.velrevia.Packet;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterAlarmListener;
import com.velrevia.control.IRegisterIOListener;
import com.velrevia.control.IRegisterSessionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面: three tabs (cameras, videos, snapshots) over the saved cameras, which it loads from the
 * database, connects and watches (session, IO and alarm listener of every camera).
 */
public class MainActivity extends FragmentActivity implements IRegisterIOListener,
		IRegisterSessionListener, IRegisterAlarmListener {

	/**
	 * Shared with the other activities and the tests; cleared and refilled in initCameraList and
	 * cleared again in onDestroy.
	 */
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	public static boolean debugMode = false;
	public static int debugCount = 0;
	/** 1 while MainActivity runs; push messages then post no notification. */
	public static int apprunning = 0;

	/**
	 * Implemented by tab fragments that want session and alarm changes. status is the session
	 * state for HANDLE_SESSION messages and 0 for HANDLE_ALARM, whose message carries no arg1.
	 */
	public interface CameraMsgListener {
		public void recvCameraState(int status);
	}

	private static final int HANDLE_SESSION = 0;
	private static final int HANDLE_RECONNECT = 1;
	private static final int HANDLE_ALARM = 2;

	private static final String[] TAB_TAGS = { "camera", "video", "snapshot" };
	private Fragment currentFragment = null;

	public static void showAlert(Context context, CharSequence title,
			CharSequence message, CharSequence btnTitle) {
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title).setMessage(message).setPositiveButton(btnTitle, null)
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Set before anything else, so push messages that arrive during setup already see the app
		// as running.
		apprunning = 1;

		// Camera.init comes before any camera is connected in initCameraList; onDestroy pairs it
		// with Camera.uninit after every disconnect.
		Camera.init();
		registerPush();
		initCameraList();
		initTabs();
	}

	/** Registers with the push service and keeps its token where MyCamera's bind threads read it. */
	private void registerPush() {
		XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
			public void onSuccess(Object data, int flag) {
				// The token is stored under XINGETOKEN/TOKEN, and commit writes it before
				// returning. data is turned into text with String.valueOf, so a null becomes the
				// text "null".
				getSharedPreferences("XINGETOKEN", Context.MODE_PRIVATE).edit()
						.putString("TOKEN", String.valueOf(data)).commit();
			}

			public void onFail(Object data, int errCode, String msg) {
				Log.v("velrevia", "push register failed:" + errCode + " " + msg);
			}
		});
	}

	private void initCameraList() {
		// Cleared first, so a second onCreate does not add every camera twice.
		CameraList.clear();
		DatabaseManager manager = new DatabaseManager(this);
		SQLiteDatabase db = manager.getReadableDatabase();
		// Rows are read ordered by _id, so CameraList follows that order.
		Cursor c = db.query(DatabaseManager.TABLE_DEVICE, new String[] { "_id",
				"dev_nickname", "dev_uid", "view_acc", "view_pwd",
				"event_notification", "camera_channel", "video_quality" }, null,
				null, null, null, "_id");
		while (c.moveToNext()) {
			// Column 0 is _id, 1 and 2 are nickname and UID, and 5, 6 and 7 are
			// event_notification, camera_channel and video_quality; the empty string and null fill
			// the remaining arguments.
			MyCamera camera = new MyCamera(c.getLong(0), c.getString(1),
					c.getString(2), "", c.getInt(5), c.getInt(6), null, c.getInt(7));
			camera.setAccount(c.getString(3));
			camera.setPassword(c.getString(4));
			// The alarm mark survives restarts in the per-camera Subid_<uid> preferences and is 0
			// when it was never set.
			camera.alarmState = getSharedPreferences("Subid_" + camera.getUID(),
					Context.MODE_PRIVATE).getInt("ALARM_STATE", 0);
			CameraList.add(camera);
		}
		c.close();
		db.close();

		// Listeners are registered before connect, so the session states reported while connecting
		// reach receiveSessionData.
		for (MyCamera camera : CameraList) {
			camera.registerIOListener(this);
			camera.registerSessionListener(this);
			camera.registerAlarmListener(this);
			camera.connect(camera.getUID(), camera.getAccount(), camera.getPassword());
			camera.start(0);
		}
	}

	private void initTabs() {
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		String[] titles = getResources().getStringArray(R.array.tab_title);
		for (int i = 0; i < TAB_TAGS.length; i++) {
			// Each tab gets an empty placeholder View; the visible content is the fragment that
			// showTab puts into realtabcontent.
			tabHost.addTab(tabHost.newTabSpec(TAB_TAGS[i]).setIndicator(titles[i])
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return new View(MainActivity.this);
						}
					}));
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				showTab(tabId);
			}
		});
		// The listener is set after the tabs are added, when the first tab is already current, so
		// the camera fragment is shown by hand.
		showTab(TAB_TAGS[0]);
	}

	private void showTab(String tag) {
		Fragment f;
		// Any tag other than video or snapshot, including the camera tag, gets a CameraFragment.
		if (TAB_TAGS[1].equals(tag)) {
			f = new VideoFragment();
		} else if (TAB_TAGS[2].equals(tag)) {
			f = new SnapshotFragment();
		} else {
			f = new CameraFragment();
		}
		// Each switch builds a new fragment and replaces the old one, so a tab's fragment state is
		// not kept across tab changes.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, f, tag).commit();
		// The handler uses this to forward camera events to whichever tab is showing.
		currentFragment = f;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listeners are removed before each camera is stopped and disconnected, so no callback
		// reaches this destroyed activity; Camera.uninit runs only after every camera is
		// disconnected.
		apprunning = 0;
		for (MyCamera camera : CameraList) {
			camera.unregisterIOListener(this);
			camera.unRegisterSessionListener(this);
			camera.unRegisterAlarmListener(this);
			camera.stop(0);
			camera.disconnect();
		}
		CameraList.clear();
		Camera.uninit();
	}

	/** Gathers the 37125 chunks of a camera's picture; once its length is reached it becomes the Snapshot. */
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Only type 37125 is handled here; every other IO reply is left to the screens that
		// register their own IO listener.
		if (avIOCtrlMsgType != 37125) {
			return;
		}
		MyCamera c = (MyCamera) camera;
		c.reciveBmpBuffer(data);
		// Compares curbmpPos, as left by reciveBmpBuffer, with the little-endian int at the start
		// of this chunk. A chunk shorter than 10 bytes, or a position of 0, never completes the
		// picture.
		if (data.length >= 10 && c.curbmpPos > 0 && c.curbmpPos == Packet.byteArrayToInt_Little(data, 0)) {
			byte[] bmp = c.getBmpBuffer();
			// decodeByteArray returns null for bytes it cannot decode, so Snapshot can become null
			// here.
			c.Snapshot = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
		}
	}

	/** Keeps the camera's online flag and status text, and asks a connected camera for its functions and picture. */
	public void receiveSessionData(Camera camera, int avChannel, int status) {
		MyCamera c = (MyCamera) camera;
		// Read before setState changes it, to tell a session that dropped apart from one that
		// never came up.
		boolean wasOnline = c.isOnline();
		switch (status) {
		case Camera.CONNECTION_STATE_CONNECTING:
			setState(c, false, R.string.connstus_connecting);
			break;
		case Camera.CONNECTION_STATE_CONNECTED:
			setState(c, true, R.string.connstus_connected);
			// On every connect the camera is asked for types 61445 and 37125 with empty bodies;
			// the 37125 reply lands in receiveIOCtrlData above.
			c.sendIOCtrl(61445, new byte[0]);
			c.sendIOCtrl(37125, new byte[0]);
			break;
		case Camera.CONNECTION_STATE_WRONG_PASSWORD:
			setState(c, false, R.string.connstus_wrong_password);
			break;
		case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
			setState(c, false, R.string.connstus_unknown_device);
			break;
		case Camera.CONNECTION_STATE_TIMEOUT:
			setState(c, false, R.string.connstus_disconnect);
			break;
		case Camera.CONNECTION_STATE_CONNECT_FAILED:
			setState(c, false, R.string.connstus_connect_fail);
			break;
		default:
			// Any other state changes nothing and posts nothing.
			return;
		}
		Message msg = handler.obtainMessage(HANDLE_SESSION, status, 0, c);
		handler.sendMessage(msg);
		// A session that drops after it was up (the camera rebooted, the link broke) is opened again.
		if (wasOnline && (status == Camera.CONNECTION_STATE_TIMEOUT
				|| status == Camera.CONNECTION_STATE_CONNECT_FAILED)) {
			// Posted rather than done here, so the reconnect runs on the main thread after the
			// session message. For example, a connected camera that times out has wasOnline true
			// and gets HANDLE_SESSION and then HANDLE_RECONNECT; a camera that never connected and
			// times out gets only HANDLE_SESSION.
			handler.sendMessage(handler.obtainMessage(HANDLE_RECONNECT, c));
		}
	}

	private void setState(MyCamera c, boolean online, int textId) {
		c.setOnline(online);
		// The status text is resolved at this moment, in the current locale.
		c.setStatus(getText(textId).toString());
	}

	/** Keeps the event and its ALARM_STATE, then marks the camera and refreshes the list. */
	public void receiveAlarmData(Camera camera, int timeUTC, int type) {
		MyCamera c = (MyCamera) camera;
		// Persisted, so initCameraList restores the mark after a restart.
		getSharedPreferences("Subid_" + c.getUID(), Context.MODE_PRIVATE).edit()
				.putInt("ALARM_STATE", 1).commit();
		// One database row is added per alarm callback; repeated alarms are not merged.
		new DatabaseManager(this).addAlarmEvent(c.getUID(), timeUTC, type);
		c.alarmState = 1;
		handler.sendMessage(handler.obtainMessage(HANDLE_ALARM, c));
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyCamera c = (MyCamera) msg.obj;
			switch (msg.what) {
			case HANDLE_RECONNECT:
				// By the time this runs, the camera may have been removed or may be online again;
				// only a camera still in the list and still offline is stopped, disconnected and
				// connected again.
				if (CameraList.contains(c) && !c.isOnline()) {
					c.stop(0);
					c.disconnect();
					c.connect(c.getUID(), c.getAccount(), c.getPassword());
					c.start(0);
				}
				break;
			case HANDLE_SESSION:
			case HANDLE_ALARM:
			default:
				// Session and alarm messages reach the fragment only while it implements
				// CameraMsgListener and is attached; otherwise they are dropped.
				if (currentFragment instanceof CameraMsgListener && currentFragment.isAdded()) {
					((CameraMsgListener) currentFragment).recvCameraState(msg.arg1);
				}
				break;
			}
		}
	};
}
