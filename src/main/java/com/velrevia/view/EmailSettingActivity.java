/*
 * Shows and edits a camera's outgoing email settings over its IO control channel. onCreate finds
 * the camera whose UID matches the "dev_uid" extra, registers as its IO listener and asks for the
 * current parameters. receiveIOCtrlData forwards each reply from that camera to handler, which
 * either fills the form from the decoded email_param or reports how a test or save turned out. The
 * test and apply buttons copy the form back into that same email_param and send it, so both need
 * the first reply to have arrived. A progress dialog covers each wait, and the matching reply
 * cancels it.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velrevia.VelreViaDefines;
import com.velrevia.Packet;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class EmailSettingActivity extends Activity implements
		IRegisterIOListener {

	/**
	 * Stays null when no camera in MainActivity.CameraList matches the UID. Then nothing is
	 * requested, the buttons find email_param still null, and quit and onDestroy skip
	 * unregistering.
	 */
	private MyCamera mCamera;
	private ProgressDialog progressDialog;
	private Button btnCancel;
	private EditText edt_smtp_server;
	private EditText edt_server_port;
	private ToggleButton toggle_authentication;
	private EditText edt_user_name;
	private EditText edt_password;
	private EditText edt_send_to;
	private EditText edt_sender;
	private EditText edt_subject;
	private EditText edt_message;
	private Spinner spin_safe_link;
	private Button btn_test;
	private Button btn_apply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.email_settings);
		// The launching intent must carry a "dev_uid" extra. The match below ignores case, so
		// "abc" finds a camera whose UID is "ABC", and break stops at the first match.
		String uid = this.getIntent().getExtras().getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (uid.equalsIgnoreCase(camera.getUID())) {
				this.mCamera = camera;
				// Registering before the request is sent means the reply finds this activity
				// already listening.
				this.mCamera.registerIOListener(this);
				// request the current email parameters
				this.mCamera.sendIOCtrl(28931, new byte[0]);
				showProgressDialog();
				break;
			}
		}

		this.btnCancel = (Button) this.findViewById(R.id.title_btn_back);
		this.btnCancel.setOnClickListener(this.btnCancelOnClickListener);
		edt_smtp_server = (EditText) this.findViewById(R.id.edt_smtp_server);
		edt_server_port = (EditText) this.findViewById(R.id.edt_server_port);
		toggle_authentication = (ToggleButton) this
				.findViewById(R.id.toggle_authentication);
		edt_user_name = (EditText) this.findViewById(R.id.edt_user_name);
		edt_password = (EditText) this.findViewById(R.id.edt_password);
		edt_send_to = (EditText) this.findViewById(R.id.edt_send_to);
		edt_sender = (EditText) this.findViewById(R.id.edt_sender);
		edt_subject = (EditText) this.findViewById(R.id.edt_subject);
		edt_message = (EditText) this.findViewById(R.id.edt_message);
		spin_safe_link = (Spinner) this.findViewById(R.id.spin_safe_link);
		// The order of these labels matters. The selected position is sent as u32Auth, and a
		// received u32Auth is used as the position, so 0 means None and 3 means STARTTLS.
		String[] str_safe_link = new String[] { "None", "SSL", "TLS", "STARTTLS" };
		ArrayAdapter<String> adapter_safe_link = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, str_safe_link);
		adapter_safe_link
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_safe_link.setAdapter(adapter_safe_link);
		btn_test = (Button) this.findViewById(R.id.btn_test);
		btn_test.setOnClickListener(btnTestOnClickListener);
		btn_apply = (Button) this.findViewById(R.id.btn_apply);
		btn_apply.setOnClickListener(btnApplyOnClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs quit first. The default handling then still runs, because super.onKeyDown is
		// called for every key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit(false);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops listening to the camera, returns RESULT_OK with an empty bundle and closes the screen
	 * with a slide transition.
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

	/**
	 * Replies from any other camera are dropped. The command code becomes msg.what and the payload
	 * travels in the bundle under "data", so handler can switch on the code. The handler was
	 * created along with the activity, so its messages run on the UI thread, where the views may
	 * be touched.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {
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
	 * Null until the 28931 reply is decoded, and both buttons refuse to send until then. The same
	 * object is edited and resent, so any field the form does not show keeps the value the device
	 * reported.
	 */
	VelreViaDefines.HI_P2P_S_EMAIL_PARAM email_param = null;
	private View.OnClickListener btnTestOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (email_param == null) {
				Toast.makeText(
						EmailSettingActivity.this,
						EmailSettingActivity.this
								.getText(R.string.tips_get_param_fail),
						Toast.LENGTH_SHORT).show();
				return;
			}

			/* send IOCRTL Message */
			email_param
					.setStrSvr(edt_smtp_server.getText().toString().trim());
			// The server text has already been stored above. If the port then fails to parse,
			// email_param keeps the new server but nothing is sent. Spaces are trimmed first, so "
			// 25 " gives 25, while "" or a value beyond int range throws.
			try {
				email_param.u32Port = Integer.valueOf(edt_server_port.getText()
						.toString().trim());
			} catch (NumberFormatException e) {
				// an empty or unreadable port: the test cannot pass, nothing is sent
				Toast.makeText(EmailSettingActivity.this,
						getText(R.string.tip_email_test_fail).toString(),
						Toast.LENGTH_LONG).show();
				return;
			}
			email_param.setStrUsernm(edt_user_name.getText().toString()
					.trim());
			email_param.setStrPasswd(edt_password.getText().toString()
					.trim());
			email_param.setStrTo(edt_send_to.getText().toString().trim());
			email_param.setStrFrom(edt_sender.getText().toString().trim());
			email_param.setStrSubject(edt_subject.getText().toString()
					.trim());
			email_param.setStrText(edt_message.getText()
					.toString().trim());
			email_param.u32Auth = spin_safe_link
					.getSelectedItemPosition();
			// 1 when the toggle is on, else 3. On read, the toggle is checked only for 1, so a
			// device value of 3, or any other value but 1, is sent back here as 3.
			email_param.u32LoginType = toggle_authentication.isChecked() ? 1
					: 3;

			// send a test email with the entered parameters
			mCamera.sendIOCtrl(
					16653,
					VelreViaDefines.HI_P2P_S_EMAIL_PARAM_EXT.parseContent(
							email_param, 1));
			// The dialog stays until a 16653 reply or a matching error reply cancels it, or until
			// the user cancels it with back.
			showProgressDialog();
		}
	};

	/**
	 * Same steps as the test button, but it sends command 28932 with email_param.parseContent()
	 * rather than the extended form built with argument 1.
	 */
	private View.OnClickListener btnApplyOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (email_param == null) {
				Toast.makeText(
						EmailSettingActivity.this,
						EmailSettingActivity.this
								.getText(R.string.tips_get_param_fail),
						Toast.LENGTH_SHORT).show();
				return;
			}
			email_param
					.setStrSvr(edt_smtp_server.getText().toString().trim());
			try {
				email_param.u32Port = Integer.valueOf(edt_server_port.getText()
						.toString().trim());
			} catch (NumberFormatException e) {
				// an empty or unreadable port is not saved, and nothing is sent
				Toast.makeText(EmailSettingActivity.this,
						getText(R.string.tip_email_setting_fail).toString(),
						Toast.LENGTH_LONG).show();
				return;
			}
			email_param.setStrUsernm(edt_user_name.getText().toString()
					.trim());
			email_param.setStrPasswd(edt_password.getText().toString()
					.trim());
			email_param.setStrTo(edt_send_to.getText().toString().trim());
			email_param.setStrFrom(edt_sender.getText().toString().trim());
			email_param.setStrSubject(edt_subject.getText().toString()
					.trim());
			Log.v("velrevia", "edt_message:"
					+ edt_message.getText().toString().trim());
			email_param.setStrText(edt_message.getText()
					.toString().trim());
			email_param.u32Auth = spin_safe_link
					.getSelectedItemPosition();
			email_param.u32LoginType = toggle_authentication.isChecked() ? 1
					: 3;

			// save the email parameters on the device
			mCamera.sendIOCtrl(
					28932,
					email_param.parseContent());
			showProgressDialog();
		}
	};

	private boolean isFirstGetAttr = true;
	/**
	 * Each case matches a command code that receiveIOCtrlData put in msg.what. Codes with no case
	 * reach only super.handleMessage, and the dialog stays open.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			byte[] data = msg.getData().getByteArray("data");

			switch (msg.what) {

			// error reply; data holds the failed command
			case -2999:
				// Only a failed test or save is reported here. Error replies for other commands
				// pass through this case with no effect.
				if (Packet.byteArrayToInt_Little(data) == 16653) {
					Toast.makeText(EmailSettingActivity.this,
							getText(R.string.tip_email_test_fail).toString(),
							Toast.LENGTH_LONG).show();
					dismissProgressDialog();
				} else if (Packet.byteArrayToInt_Little(data) == 28932) {
					Toast.makeText(EmailSettingActivity.this,
							getText(R.string.tip_email_setting_fail).toString(),
							Toast.LENGTH_LONG).show();
					dismissProgressDialog();
				}
				break;

			case 16653:

				Toast.makeText(EmailSettingActivity.this,
						getText(R.string.tip_email_test_success).toString(),
						Toast.LENGTH_LONG).show();
				dismissProgressDialog();
				break;

			case 28931:
				// Decodes the device's parameters and fills every field from them. Only the first
				// entry of strTo reaches the send-to field, and saving writes that single text
				// back through setStrTo.
				email_param = new VelreViaDefines.HI_P2P_S_EMAIL_PARAM(data);
				edt_smtp_server.setText(Packet.getString(email_param.strSvr));
				edt_server_port.setText(String.valueOf(email_param.u32Port));
				edt_user_name.setText(Packet
						.getString(email_param.strUsernm));
				edt_password
						.setText(Packet.getString(email_param.strPasswd));
				edt_send_to.setText(Packet
						.getString((email_param.strTo[0])));
				edt_sender.setText(Packet.getString(email_param.strFrom));
				edt_subject
						.setText(Packet.getString(email_param.strSubject));
				edt_message.setText(Packet.getString(email_param.strText));
				// The device value is used directly as an index into the four labels set up in
				// onCreate.
				spin_safe_link.setSelection(email_param.u32Auth);
				toggle_authentication.setChecked(email_param.u32LoginType == 1 ? true
						: false);
				dismissProgressDialog();
				break;

			case 28932:

				Toast.makeText(
						EmailSettingActivity.this,
						getText(R.string.tip_email_setting_success).toString(),
						Toast.LENGTH_LONG).show();
				dismissProgressDialog();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Does nothing before the first showProgressDialog; after that it cancels whichever dialog was
	 * last stored in progressDialog.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.cancel();
	}

	/**
	 * Builds a new spinner dialog on every call and stores it in progressDialog, replacing the
	 * previous reference. Back may cancel it but a touch outside may not, and onKey returning
	 * false leaves keys to the dialog's default handling.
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
