/*
 * SQLite helper whose onCreate builds three tables, each keyed by an autoincrement _id and tied to
 * a camera through dev_uid. Every public write opens the writable database, does one insert,
 * update or delete, and closes it again. Inserts and deletes go through the private insert and
 * delete helpers; the update is done inline. deviceValues maps the device fields to their columns
 * for both add and update, so the two stay in step.
 */
package com.velrevia.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库: the saved cameras (device), the snapshots taken in live view (snapshot) and the
 * alarms the cameras raised (device_alarm_events).
 */
public class DatabaseManager extends SQLiteOpenHelper {
	public static final String DB_NAME = "velrevia.db";
	/**
	 * onCreate runs only when the database file does not exist yet; because onUpgrade is empty, a
	 * higher version here would change no table.
	 */
	private static final int DB_VERSION = 1;

	public static final String TABLE_DEVICE = "device";
	public static final String TABLE_SNAPSHOT = "snapshot";
	public static final String TABLE_ALARM_EVENT = "device_alarm_events";

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All text columns accept null, and dev_uid has no unique constraint, so the same UID can
		// be saved more than once.
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " dev_nickname TEXT, dev_uid TEXT, dev_name TEXT, dev_pwd TEXT, view_acc TEXT,"
				+ " view_pwd TEXT, event_notification INTEGER, camera_channel INTEGER,"
				+ " video_quality INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_SNAPSHOT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " dev_uid TEXT, file_path TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_ALARM_EVENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " dev_uid TEXT, event_time INTEGER, event_type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The parameter order differs between methods: here uid comes before name, while addDevice
	 * takes name first.
	 */
	private static ContentValues deviceValues(String uid, String name, String devName,
			String devPwd, String viewAcc, String viewPwd, int eventNotification,
			int channel, int videoQuality) {
		ContentValues v = new ContentValues();
		v.put("dev_nickname", name);
		v.put("dev_uid", uid);
		v.put("dev_name", devName);
		v.put("dev_pwd", devPwd);
		v.put("view_acc", viewAcc);
		v.put("view_pwd", viewPwd);
		v.put("event_notification", eventNotification);
		v.put("camera_channel", channel);
		v.put("video_quality", videoQuality);
		return v;
	}

	/** Saves a camera and returns its row id. */
	public long addDevice(String name, String uid, String devName, String devPwd,
			String viewAcc, String viewPwd, int eventNotification, int channel) {
		// New devices always get video_quality 1; only updateDeviceInfoByDBID can store another
		// value.
		return insert(TABLE_DEVICE, deviceValues(uid, name, devName, devPwd, viewAcc, viewPwd,
				eventNotification, channel, 1));
	}

	public void updateDeviceInfoByDBID(long dbid, String uid, String name, String devName,
			String devPwd, String viewAcc, String viewPwd, int eventNotification,
			int channel, int videoQuality) {
		SQLiteDatabase db = getWritableDatabase();
		// Rewrites every column of the row with this _id; a dbid that matches no row changes
		// nothing.
		db.update(TABLE_DEVICE, deviceValues(uid, name, devName, devPwd, viewAcc, viewPwd,
				eventNotification, channel, videoQuality), "_id = ?",
				new String[] { String.valueOf(dbid) });
		db.close();
	}

	/**
	 * Deletes every device row with this exact UID. The snapshot and alarm rows of that UID remain
	 * until their own remove methods are called.
	 */
	public void removeDeviceByUID(String uid) {
		delete(TABLE_DEVICE, uid);
	}

	/**
	 * time is stored exactly as passed; its unit is set by the caller.
	 */
	public long addSnapshot(String uid, String filePath, long time) {
		ContentValues v = new ContentValues();
		v.put("dev_uid", uid);
		v.put("file_path", filePath);
		v.put("time", time);
		return insert(TABLE_SNAPSHOT, v);
	}

	public void removeSnapshotByUID(String uid) {
		delete(TABLE_SNAPSHOT, uid);
	}

	public long addAlarmEvent(String uid, long time, int type) {
		ContentValues v = new ContentValues();
		v.put("dev_uid", uid);
		v.put("event_time", time);
		v.put("event_type", type);
		return insert(TABLE_ALARM_EVENT, v);
	}

	public void removeDeviceAlartEvent(String uid) {
		delete(TABLE_ALARM_EVENT, uid);
	}

	private long insert(String table, ContentValues v) {
		SQLiteDatabase db = getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and that value is
		// passed straight back to the caller.
		long id = db.insert(table, null, v);
		db.close();
		return id;
	}

	private void delete(String table, String uid) {
		SQLiteDatabase db = getWritableDatabase();
		// The UID is bound as an argument, not concatenated into the SQL, so its characters are
		// matched literally and with case.
		db.delete(table, "dev_uid = ?", new String[] { uid });
		db.close();
	}
}
