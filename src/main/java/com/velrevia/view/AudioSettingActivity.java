/*
 * Shows and changes one camera's audio settings: input and output volume plus input type. The
 * camera is picked from MainActivity.CameraList by the UID passed in the intent, and this screen
 * registers as its IO listener. It then requests the current attributes and shows a loading
 * dialog. The reply arrives through receiveIOCtrlData and is posted to the handler, which stores
 * it in audio_attr, fills the two seek bars and the spinner, and closes the dialog. OK sends a new
 * attribute block built from audio_attr and the controls, then waits for the acknowledgement. The
 * listener is removed in quit and again in onDestroy.
 */
package com.velrevia.view;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

/**
 * 对应的Activity-audio_settings.xml文件
 * 音频调整
 */
public class AudioSettingActivity extends Activity implements
		IRegisterIOListener {

	/**
	 * Stays null when no camera in the list matches the UID; then no request is sent and the
	 * loading dialog stays until the user cancels it.
	 */
	private MyCamera mCamera;
	/**
	 * 音频配置结构
	 */
	private VelreViaDefines.HI_P2P_S_AUDIO_ATTR audio_attr = null;

	private Button btnOK;
	private Button btnCancel;
	private TextView text_input;
	private TextView text_output;
	private Spinner sipn_input_type;
	private SeekBar seekbar_input, seekbar_output;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.audio_settings);

		// The UID match ignores case and the first match wins.
		String devUID = getIntent().getExtras().getString("dev_uid");
		for (MyCamera c : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(c.getUID())) {
				mCamera = c;
				// Registering before the request is sent means the listener is already in place
				// when the reply comes back.
				mCamera.registerIOListener(this);
				// request the current audio attributes
				mCamera.sendIOCtrl(12561, new byte[0]);
				break;
			}
		}

		btnCancel = (Button) findViewById(R.id.title_btn_back);
		btnCancel.setOnClickListener(btnCancelOnClickListener);

		btnOK = (Button) findViewById(R.id.title_btn_right);
		btnOK.setOnClickListener(btnOKOnClickListener);

		text_input = (TextView) findViewById(R.id.text_audio_input);
		text_output = (TextView) findViewById(R.id.text_audio_output);

		sipn_input_type = (Spinner) findViewById(R.id.spin_audio_input_type);
		seekbar_input = (SeekBar) findViewById(R.id.seekBar_audio_input);
		seekbar_input
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Slider positions 0 to 99 are shown as 1 to 100, so position 49 shows
						// "50".
						text_input.setText(String.valueOf(progress + 1));
					}
				});
		seekbar_output = (SeekBar) findViewById(R.id.seekBar_audio_output);
		seekbar_output
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						text_output.setText(String.valueOf(progress + 1));

					}
				});

		// A max of 99 gives 100 positions, which the +1 offset used everywhere maps to volumes 1
		// to 100.
		seekbar_input.setMax(99);
		seekbar_output.setMax(99);

		// Adapter positions are used directly as the input mode value, both when u32InMode is
		// shown and when the choice is sent back.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.audio_input_type,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sipn_input_type.setAdapter(adapter);

		// This first dialog closes when the 12561 reply is handled.
		showProgressDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// quit finishes with RESULT_OK, so back, cancel and any exit all report the same
			// result.
			quit(false);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			quit(false);
		}
	};

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// nothing to send until the current attributes have been received
			if (audio_attr == null) {
				return;
			}
			// The +1 undoes the display offset, so a slider at 49 sends volume 50.
			int invol = seekbar_input.getProgress() + 1;
			int outvol = seekbar_output.getProgress() + 1;
			// Enable, stream and audio type are copied unchanged from the last received
			// attributes; only the input mode and the two volumes come from the controls.
			int inmode = sipn_input_type.getSelectedItemPosition();
			// apply the new audio attributes
			mCamera.sendIOCtrl(
					12562,
					VelreViaDefines.HI_P2P_S_AUDIO_ATTR.parseContent(0, audio_attr.u32Enable,
							audio_attr.u32Stream, audio_attr.u32AudioType,
							inmode, invol, outvol));

			// This dialog closes when the 12562 acknowledgement arrives.
			showProgressDialog();
		}
	};

	private void quit(boolean isPressOK) {
		if (mCamera != null) {

			mCamera.unregisterIOListener(this);
		}

		// The result carries an empty bundle; callers get no data back.
		Intent rIntent = new Intent();
		Bundle rBundle = new Bundle();
		rIntent.putExtras(rBundle);
		setResult(Activity.RESULT_OK, rIntent);

		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	protected void onDestroy() {
		// also when the activity ends without quit, e.g. on rotation
		if (mCamera != null) {
			mCamera.unregisterIOListener(this);
		}
		super.onDestroy();
	}

	/**
	 * The Handler is built with the activity, so its messages run on the thread that owns the
	 * views, and it is safe to touch widgets here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
			case 12561:
				audio_attr = new VelreViaDefines.HI_P2P_S_AUDIO_ATTR(data);
				// The stored volume is reduced by one to get the slider position; a volume of 1
				// becomes position 0.
				seekbar_input.setProgress(audio_attr.u32InVol - 1);
				seekbar_output.setProgress(audio_attr.u32OutVol - 1);
				sipn_input_type.setSelection(audio_attr.u32InMode);
				dismissProgressDialog();
				break;
			case 12562:
				dismissProgressDialog();
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {

		// Replies from any other camera are dropped by comparing references.
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * The null check covers a call made before any dialog was created.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.cancel();
	}

	private void showProgressDialog() {
		// Each call builds a new dialog and replaces the reference, so dismissProgressDialog only
		// closes the latest one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog
				.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
					}
				});
		progressDialog
				.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return false;

					}
				});
		progressDialog
				.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {

					}
				});
		progressDialog.setMessage(this.getText(R.string.txt_loading));
		progressDialog.show();
	}
}
