/*
 * On open it finds the camera whose UID matches the extra, registers for replies, and asks for the
 * motion-detection parameters with command 20737 behind a spinner dialog. receiveIOCtrlData
 * reposts each reply to the handler, a Handler created with the activity on the main thread, so
 * the views are only touched there. The handler fills the toggle and the spinner, or only closes
 * the dialog. OK writes command 20738 with the received channel, the toggle state and the
 * sensitivity of the chosen row. The listener is removed in onDestroy.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

/**
 * 移动侦测: the camera's motion detection, on/off and sensitivity, read on open and written on OK.
 */
public class AlarmSettingActivity extends Activity implements View.OnClickListener,
		IRegisterIOListener {
	/** Sensitivity (1..100) sent for each row of R.array.motion_detection: low, medium, high. */
	private static final int[] SENSITIVITY = { 25, 50, 75 };

	private MyCamera mCamera;
	private ToggleButton toggle_guard;
	private Spinner spin_motion_detection;
	private ProgressDialog progressDialog;
	/** Null until the 20737 reply; OK sends nothing before it. */
	private VelreViaDefines.HI_P2P_S_MD_PARAM md_param = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_settings);

		toggle_guard = (ToggleButton) findViewById(R.id.toggle_guard);
		spin_motion_detection = (Spinner) findViewById(R.id.spin_motion_detection);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.motion_detection, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_motion_detection.setAdapter(adapter);
		((Button) findViewById(R.id.title_btn_back)).setOnClickListener(this);
		((Button) findViewById(R.id.title_btn_right)).setOnClickListener(this);

		// Matching ignores case. If no camera matches, mCamera stays null and nothing is
		// requested, and OK only shows the failure toast because md_param stays null.
		String devUID = getIntent().getExtras().getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);
				mCamera.sendIOCtrl(20737, new byte[0]);
				showProgressDialog();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			quit();
			break;
		case R.id.title_btn_right:
			if (md_param == null) {
				Toast.makeText(this, getText(R.string.tips_get_param_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			// The channel is echoed from the read reply, and the spinner row picks the
			// sensitivity: for example, row 1 sends 50.
			mCamera.sendIOCtrl(20738, VelreViaDefines.HI_P2P_S_MD_PARAM.parseContent(
					md_param.u32Channel, toggle_guard.isChecked() ? 1 : 0,
					SENSITIVITY[spin_motion_detection.getSelectedItemPosition()]));
			showProgressDialog();
			break;
		}
	}

	private void quit() {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// mCamera is null when no saved camera matched the UID.
		if (mCamera != null) {
			mCamera.unregisterIOListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Replies from other cameras are dropped by a reference comparison; the body travels in a
		// Bundle and the command type travels as msg.what.
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
			case 20737: {
				md_param = new VelreViaDefines.HI_P2P_S_MD_PARAM(data);
				toggle_guard.setChecked(md_param.u32Enable == 1);
				// the row whose sensitivity is nearest to the camera's
				int row = 0;
				// Example: for a camera sensitivity of 60, the distances to 25, 50 and 75 are 35,
				// 10 and 15, so row 1 is selected.
				for (int i = 1; i < SENSITIVITY.length; i++) {
					if (Math.abs(SENSITIVITY[i] - md_param.u32Sensi) < Math.abs(SENSITIVITY[row] - md_param.u32Sensi)) {
						row = i;
					}
				}
				spin_motion_detection.setSelection(row);
				dismissProgressDialog();
			}
				break;
			// The save is only acknowledged with a toast; the settings are not read back
			// afterwards.
			case 20738:
				dismissProgressDialog();
				Toast.makeText(AlarmSettingActivity.this, getText(R.string.tips_alarm_setting_saving), Toast.LENGTH_SHORT).show();
				break;
			// A failed command only closes the dialog; the handler does not check which command
			// failed.
			case -2999:
				dismissProgressDialog();
				break;
			}
		}
	};

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Because the dialog is cancelable, the back key can close the spinner when a reply never
		// comes.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setMessage(getText(R.string.txt_loading));
		progressDialog.show();
	}
}
