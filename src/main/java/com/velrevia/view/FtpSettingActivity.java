/*
 * Shows and edits a camera's FTP upload settings over its IO control channel. onCreate finds the
 * camera matching the "dev_uid" extra, registers as its listener and requests the current settings
 * with 16654. receiveIOCtrlData passes that camera's replies to handler, which decodes them into
 * ftp_param and fills the form. Test and apply both copy the form into ftp_param and send it with
 * 16655, differing only in u32Check, so the reply handler reads u32Check to tell which one
 * finished. A progress dialog covers each wait.
 */
package com.velrevia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velrevia.VelreViaDefines;
import com.velrevia.Packet;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class FtpSettingActivity extends Activity implements
		IRegisterIOListener {

	/**
	 * Stays null when no camera in MainActivity.CameraList matches the UID. Then no request is
	 * sent, ftp_param stays null and the buttons only show a toast.
	 */
	private MyCamera mCamera;
	private ProgressDialog progressDialog;
	private Button btnCancel;
	private EditText edt_ftp_server_add;
	private EditText edt_server_port;
	private EditText edt_user_name;
	private EditText edt_password;
	private ToggleButton toggle_passive_mode;
	private EditText edt_passive_path;
	private Button btn_test;
	private Button btn_apply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.ftp_settings);
		// The intent must carry a "dev_uid" extra. The comparison ignores case, and the loop stops
		// at the first match.
		String uid = this.getIntent().getExtras().getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (uid.equalsIgnoreCase(camera.getUID())) {
				this.mCamera = camera;
				// Registered before the request, so the 16654 reply finds this activity already
				// listening.
				this.mCamera.registerIOListener(this);
				// request the current FTP parameters
				this.mCamera.sendIOCtrl(16654,
						new byte[0]);
				showProgressDialog();
				break;
			}
		}

		this.btnCancel = (Button) this.findViewById(R.id.title_btn_back);
		this.btnCancel.setOnClickListener(this.btnCancelOnClickListener);
		edt_ftp_server_add = (EditText) this
				.findViewById(R.id.edt_ftp_server_add);
		edt_server_port = (EditText) this.findViewById(R.id.edt_server_port);
		edt_user_name = (EditText) this.findViewById(R.id.edt_user_name);
		edt_password = (EditText) this.findViewById(R.id.edt_password);
		toggle_passive_mode = (ToggleButton) this
				.findViewById(R.id.toggle_passive_mode);
		edt_passive_path = (EditText) this.findViewById(R.id.edt_passive_path);
		btn_test = (Button) this.findViewById(R.id.btn_test);
		btn_apply = (Button) this.findViewById(R.id.btn_apply);
		btn_test.setOnClickListener(btnTestOnClickListener);
		btn_apply.setOnClickListener(btnApplyOnClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit(false);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops listening, hands back RESULT_OK with an empty bundle and closes the screen with a
	 * slide transition.
	 */
	private void quit(boolean isPressOK) {

		if (this.mCamera != null) {
			this.mCamera.unregisterIOListener(this);
		}

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
		this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	protected void onDestroy() {
		// also when the activity ends without quit, e.g. on rotation
		if (this.mCamera != null) {
			this.mCamera.unregisterIOListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Only replies from the camera this screen opened are forwarded. The code goes to msg.what
		// and the payload to "data", and handler processes them on the UI thread.
		if (this.mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			Message message = new Message();
			message.what = avIOCtrlMsgType;
			message.setData(bundle);
			this.handler.sendMessage(message);
		}
	}

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			quit(false);
		}
	};
	/**
	 * Null until the 16654 reply is decoded. The same object is edited and resent, so fields not
	 * on the form keep the device's values. Its u32Check also records which button sent the last
	 * 16655.
	 */
	VelreViaDefines.HI_P2P_S_FTP_PARAM_EXT ftp_param = null;
	private View.OnClickListener btnTestOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (ftp_param == null) {
				Toast.makeText(
						FtpSettingActivity.this,
						FtpSettingActivity.this
								.getText(R.string.tips_get_param_fail),
						Toast.LENGTH_SHORT).show();
				return;
			}

			/* send IOCRTL Message */
			ftp_param.setStrSvr(edt_ftp_server_add.getText()
					.toString().trim());
			// The server text is already stored before this parse, so a failed port leaves that
			// change in ftp_param unsent. " 21 " trims to 21, while an empty field throws.
			try {
				ftp_param.u32Port = Integer.valueOf(edt_server_port
						.getText().toString().trim());
			} catch (NumberFormatException e) {
				// an empty or unreadable port gets the screen's failure toast; nothing is sent
				Toast.makeText(FtpSettingActivity.this,
						getText(R.string.tip_ftp_test_fail).toString(),
						Toast.LENGTH_LONG).show();
				return;
			}
			ftp_param.setStrUsernm(edt_user_name.getText()
					.toString().trim());
			ftp_param.setStrPasswd(edt_password.getText()
					.toString().trim());
			// A checked toggle sends 1, otherwise 0. On read the toggle is set only for 1, so any
			// other mode value comes back as 0.
			ftp_param.u32Mode = toggle_passive_mode.isChecked() ? 1 : 0;
			ftp_param.setStrFilePath(edt_passive_path
					.getText().toString().trim());
			// 1 asks the device to test the connection
			ftp_param.u32Check = 1;
			
			mCamera.sendIOCtrl(
					16655,
					ftp_param.parseContent());
			showProgressDialog();
		}
	};

	private View.OnClickListener btnApplyOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (ftp_param == null) {
				Toast.makeText(
						FtpSettingActivity.this,
						FtpSettingActivity.this
								.getText(R.string.tips_get_param_fail),
						Toast.LENGTH_SHORT).show();
				return;
			}

			/* send IOCRTL Message */
			ftp_param.setStrSvr(edt_ftp_server_add.getText()
					.toString().trim());
			try {
				ftp_param.u32Port = Integer.valueOf(edt_server_port
						.getText().toString().trim());
			} catch (NumberFormatException e) {
				// an empty or unreadable port gets the screen's failure toast; nothing is sent
				Toast.makeText(FtpSettingActivity.this,
						getText(R.string.tip_ftp_test_fail).toString(),
						Toast.LENGTH_LONG).show();
				return;
			}
			ftp_param.setStrUsernm(edt_user_name.getText()
					.toString().trim());
			ftp_param.setStrPasswd(edt_password.getText()
					.toString().trim());
			ftp_param.u32Mode = toggle_passive_mode.isChecked() ? 1 : 0;
			ftp_param.setStrFilePath(edt_passive_path
					.getText().toString().trim());
			// 0 makes the same 16655 command save the settings instead of testing them, and the
			// reply handler picks the save message for this value.
			ftp_param.u32Check = 0;
			mCamera.sendIOCtrl(
					16655,
					ftp_param.parseContent());
			// Cancelled by the 16655 reply, by a 16655 error reply, or by the user with back.
			showProgressDialog();
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			byte[] data = msg.getData().getByteArray("data");

			// Each case matches a command code from receiveIOCtrlData. Other codes only reach
			// super.handleMessage.
			switch (msg.what) {

			// error reply; data holds the failed command
			case -2999:
				// Only a failed 16655 is reported, and it gets the test-failure text whichever
				// button sent it. Other error replies leave the dialog open.
				if (Packet.byteArrayToInt_Little(data) == 16655) {
					Toast.makeText(FtpSettingActivity.this,
							getText(R.string.tip_ftp_test_fail).toString(),
							Toast.LENGTH_LONG).show();
					dismissProgressDialog();
				}
				break;

			case 16654:
				// Decodes the device's FTP settings and fills each form field from them, then
				// closes the loading dialog.
				ftp_param = new VelreViaDefines.HI_P2P_S_FTP_PARAM_EXT(data);
				edt_ftp_server_add.setText(Packet
						.getString(ftp_param.strSvr));
				edt_server_port.setText(String
						.valueOf(ftp_param.u32Port));
				edt_user_name.setText(Packet
						.getString(ftp_param.strUsernm));
				edt_password.setText(Packet
						.getString(ftp_param.strPasswd));
				toggle_passive_mode.setChecked(ftp_param.u32Mode == 1 ? true
						: false);
				edt_passive_path.setText(Packet
						.getString(ftp_param.strFilePath));
				dismissProgressDialog();
				break;

			case 16655:

				// ftp_param is already set here, because both buttons check it before sending
				// 16655. u32Check still holds the last click's value: 1 for test, anything else
				// for save.
				if (ftp_param.u32Check == 1) {
					Toast.makeText(
							FtpSettingActivity.this,
							getText(R.string.tip_ftp_test_success).toString(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							FtpSettingActivity.this,
							getText(R.string.tip_ftp_setting_success)
									.toString(), Toast.LENGTH_LONG).show();
				}

				dismissProgressDialog();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * A no-op before the first dialog is shown; otherwise it cancels the dialog most recently
	 * stored in progressDialog.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.cancel();
	}

	/**
	 * Each call creates and stores a fresh spinner dialog, replacing the earlier reference. Back
	 * may cancel it, outside touches may not, and the key listener returns false so keys keep
	 * their default effect.
	 */
	@SuppressWarnings("static-access")
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(progressDialog.STYLE_SPINNER);
		this.progressDialog.setCancelable(true);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setIcon(R.drawable.ic_launcher);
		this.progressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
		this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});

		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		this.progressDialog.setMessage(this.getText(R.string.txt_loading));
		this.progressDialog.show();
	}
}
