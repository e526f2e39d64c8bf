/*
 * Sends reboot, reset and update commands to one camera and shows a spinner until the camera
 * answers. onCreate finds the camera by the dev_uid extra and registers as its IO listener.
 * confirm sends the chosen command type with an empty body and opens the progress dialog. Replies
 * come in through receiveIOCtrlData and are posted with their type and bytes to a Handler. The
 * Handler closes the dialog, or, for type 37121, offers command 37122 through the same confirm
 * path. onDestroy removes the listener.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velrevia.Packet;
import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

/**
 * 系统设置: reboot, factory reset and firmware update, each after a confirm dialog. Each of them
 * restarts the camera, which drops its session; MainActivity connects it again.
 */
public class SystemSettingActivity extends Activity implements View.OnClickListener,
		IRegisterIOListener {
	/**
	 * Null if no camera matches; the confirm button then sends nothing and opens no spinner.
	 */
	private MyCamera mCamera;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_settings);

		((Button) findViewById(R.id.title_btn_back)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_reboot)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_reset)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_check_updata)).setOnClickListener(this);

		String devUID = getIntent().getExtras().getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);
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
		case R.id.btn_reboot:
			// The value passed is the IO type that is sent, and the handler switches on the same
			// types for the replies.
			confirm(getText(R.string.tip_system_reboot), 28935);
			break;
		case R.id.btn_reset:
			confirm(getText(R.string.tip_system_reset), 28936);
			break;
		case R.id.btn_check_updata:
			confirm(getText(R.string.tip_system_update), 37121);
			break;
		}
	}

	/** Sends the command once the user confirms. */
	private void confirm(CharSequence message, final int cmd) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getText(R.string.tips_warning)).setMessage(message)
				.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mCamera != null) {
							// The spinner opens only after the command is sent and stays until a
							// matching reply closes it or the user cancels it.
							mCamera.sendIOCtrl(cmd, new byte[0]);
							showProgressDialog();
						}
					}
				}).setNegativeButton(getText(R.string.cancel), null).show();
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
		// Removed before super.onDestroy, so replies stop reaching this screen.
		if (mCamera != null) {
			mCamera.unregisterIOListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Compared by identity, so replies from other cameras are ignored.
		if (mCamera == camera) {
			// The bytes ride in a Bundle and the type in what, so the handler processes the reply
			// on the main thread.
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
			// The reply is parsed into HI_P2P_UPDATE_INFO. If u32HasNew is 1, the user is asked to
			// confirm sending 37122, which opens a new spinner when accepted; any other value only
			// shows a toast.
			case 37121: {
				dismissProgressDialog();
				VelreViaDefines.HI_P2P_UPDATE_INFO info = new VelreViaDefines.HI_P2P_UPDATE_INFO(data);
				if (info.u32HasNew == 1) {
					confirm(getText(R.string.tip_system_update_new) + "\n"
							+ getText(R.string.tip_system_new_version) + ": "
							+ Packet.getString(info.strVersion), 37122);
				} else {
					Toast.makeText(SystemSettingActivity.this, getText(R.string.tip_system_update_old), Toast.LENGTH_LONG).show();
				}
			}
				break;
			case 28936: // the camera's password is the factory one again
				Toast.makeText(SystemSettingActivity.this, getText(R.string.tip_system_password_def), Toast.LENGTH_LONG).show();
				dismissProgressDialog();
				break;
			case 28935:
			case 37122:
			// -2999 also closes the spinner; its body is not read.
			case -2999:
				dismissProgressDialog();
				break;
			}
		}
	};

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			// Closes only the newest dialog that showProgressDialog made; calling this with none
			// open does nothing.
			progressDialog.cancel();
		}
	}

	private void showProgressDialog() {
		// A new dialog is made each time, and the field keeps only the newest one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back cancels the spinner; touching outside it does not.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setMessage(getText(R.string.txt_loading));
		progressDialog.show();
	}
}
