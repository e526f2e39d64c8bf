/*
 * Shows one camera's live video and drives its snapshot, recording, listening and talking
 * controls. onCreate finds the camera in MainActivity.CameraList by the "dev_uid" extra and
 * registers for recording status. onResume attaches the GLMonitor and starts the stream, and
 * onPause stops it and detaches, so the stream runs only while this screen is in front. Button
 * clicks call the camera directly. Recording status arrives through recordingStatusChange and goes
 * through a Handler that sets the record toggle. onDestroy drops the recording listener that
 * onCreate registered.
 */
package com.velrevia.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.symeto.vipcam.R;
import com.velrevia.control.Camera;
import com.velrevia.control.GLMonitor;
import com.velrevia.control.IRegisterRecordingStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 实时预览: the camera's live video on the GLMonitor, with snapshot, MP4 recording, listening
 * and talking.
 */
public class GLLiveViewActivity extends Activity implements View.OnClickListener,
		IRegisterRecordingStatus {

	private static final int HANDLE_RECORDING = 0;

	/**
	 * Stays null when no camera in the list matches the UID; onResume, onPause and onClick then
	 * leave the camera alone.
	 */
	private MyCamera mCamera = null;
	private String mDevUID;
	private GLMonitor monitor = null;
	private ToggleButton btnRecord, btnListen, btnMic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Matching ignores case, so a UID passed in a different case still finds the camera.
		mDevUID = getIntent().getExtras().getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (mDevUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerRecordingListener(this);
				break;
			}
		}
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.gl_live_view_landscape);
		monitor = (GLMonitor) findViewById(R.id.monitor);
		btnRecord = (ToggleButton) findViewById(R.id.btn_takevideo);
		btnListen = (ToggleButton) findViewById(R.id.listening_btn);
		btnMic = (ToggleButton) findViewById(R.id.btn_mic);
		findViewById(R.id.btn_takepic).setOnClickListener(this);
		findViewById(R.id.btn_exit).setOnClickListener(this);
		btnRecord.setOnClickListener(this);
		btnListen.setOnClickListener(this);
		btnMic.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera != null) {
			// Channel 0 is used here, as in the recording and snapshot calls below.
			monitor.attachCamera(mCamera, 0);
			mCamera.startShow(mCamera.VideoQuality, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// stopShow also ends talking and recording; listening starts off with the next show
		if (mCamera != null) {
			mCamera.stopShow();
			monitor.deattachCamera();
		}
		// The listen and mic toggles are reset by hand because the show they controlled has
		// stopped; the record toggle is left to the status callback.
		btnListen.setChecked(false);
		btnMic.setChecked(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCamera != null) {
			mCamera.unRegisterRecordingListener(this);
		}
	}

	public void onClick(View v) {
		// Without a camera, only the exit button does anything.
		if (mCamera == null && v.getId() != R.id.btn_exit) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_takepic:
			snapshot();
			break;
		case R.id.btn_takevideo:
			if (btnRecord.isChecked()) {
				// Recordings go to VideoRecoding/<uid>/ on external storage, one MP4 per start,
				// named by local time to the second, so two starts within the same second get the
				// same name.
				File folder = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/VideoRecoding/" + mDevUID);
				folder.mkdirs();
				String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				mCamera.startRecoding(0, folder.getAbsolutePath() + "/" + name + ".mp4");
			} else {
				// The toggle's state at click time decides between start and stop; the status
				// callback may later set the toggle again from the camera's real state.
				mCamera.stopRecoding(0);
			}
			break;
		case R.id.listening_btn:
			if (btnListen.isChecked()) {
				mCamera.startListening();
			} else {
				mCamera.stopListening();
			}
			break;
		case R.id.btn_mic:
			if (btnMic.isChecked()) {
				mCamera.startSpeak();
			} else {
				mCamera.stopSpeak();
			}
			break;
		case R.id.btn_exit:
			quit();
			break;
		}
	}

	/** The latest frame as a PNG under Snapshot/<uid>/ with its row in the snapshot table. */
	private void snapshot() {
		// Channel 0 is the one attached to the monitor; if bmp is null nothing is written and the
		// failure toast shows.
		Bitmap bmp = mCamera.SnapshotGL(0);
		File folder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Snapshot/" + mDevUID);
		// One timestamp serves both the file name, which includes milliseconds so quick snapshots
		// get distinct names, and the time stored with the database row.
		long time = System.currentTimeMillis();
		String path = folder.getAbsolutePath() + "/"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date(time)) + ".png";
		boolean saved = false;
		if (bmp != null) {
			try {
				folder.mkdirs();
				FileOutputStream out = new FileOutputStream(path);
				saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				Log.e("velrevia", "snapshot not saved: " + e);
				saved = false;
			}
		}
		if (saved) {
			// A row is added only after the PNG was written, so a failed save leaves no entry in
			// the snapshot table.
			new DatabaseManager(this).addSnapshot(mDevUID, path, time);
		}
		Toast.makeText(this, getText(saved ? R.string.tips_snapshot_ok
				: R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
	}

	public void recordingStatusChange(Camera camera, int avChannel, int status) {
		// The status travels as arg1 to the handler, so the toggle is changed on the main thread.
		handler.sendMessage(handler.obtainMessage(HANDLE_RECORDING, status, 0));
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_RECORDING:
				// Any status other than RECORDING_STATUS_NONE shows the toggle as checked.
				btnRecord.setChecked(msg.arg1 != Camera.RECORDING_STATUS_NONE);
				break;
			}
		}
	};

	private void quit() {
		finish();
		// The slide animation replaces the default close transition and is set right after
		// finish().
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so that it exits with the same animation as the exit button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
