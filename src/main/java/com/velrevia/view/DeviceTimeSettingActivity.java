/*
 * Shows the camera's clock and time zone, and writes new values after a confirmation dialog. On
 * open it finds the camera by UID, registers for replies, and asks for the time (28949) and the
 * zone (28951) under one spinner dialog. receiveIOCtrlData reposts each reply to the handler. A
 * 28949 reply fills the time text. A 28951 reply selects the matching zone row, shows or hides the
 * DST box, and closes the dialog. Setting the time sends the phone's local clock with 28950 and
 * then reads it back; setting the zone sends 28952 with the selected row's minutes and DST flag.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

import java.util.Calendar;

/** 时间设置: the camera's clock and time zone. */
public class DeviceTimeSettingActivity extends Activity implements View.OnClickListener,
		IRegisterIOListener {

	/**
	 * The time zones of R.array.timezone, row for row: {zone as the camera keeps it (minutes from
	 * GMT), 1 where the zone keeps daylight saving time}.
	 */
	public static final int[][] TimeZoneField = { { -720, 0 }, { -660, 0 },
			{ -600, 0 }, { -540, 1 }, { -480, 1 }, { -420, 1 }, { -360, 1 },
			{ -300, 1 }, { -240, 1 }, { -180, 1 }, { -120, 0 }, { -60, 1 },
			{ 0, 1 }, { 60, 1 }, { 120, 1 }, { 180, 0 }, { 240, 0 }, { 300, 0 },
			{ 360, 0 }, { 420, 0 }, { 480, 0 }, { 540, 0 }, { 600, 1 },
			{ 660, 0 }, { 720, 1 } };

	private MyCamera mCamera;
	private TextView txtTime;
	private Spinner spin_time_zone;
	private LinearLayout layout_dst;
	private CheckBox checkBox_dst;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_time_settings);

		txtTime = (TextView) findViewById(R.id.time);
		layout_dst = (LinearLayout) findViewById(R.id.layout_dst);
		checkBox_dst = (CheckBox) findViewById(R.id.checkBox_dst);
		spin_time_zone = (Spinner) findViewById(R.id.spin_time_zone);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.timezone, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_time_zone.setAdapter(adapter);
		// Every selection, whether made by the user or by the code, updates the DST box for the
		// new row.
		spin_time_zone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showDst(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		((Button) findViewById(R.id.title_btn_back)).setOnClickListener(this);
		((Button) findViewById(R.id.btnTimeToDevice)).setOnClickListener(this);
		((Button) findViewById(R.id.btnTimeZoneToDev)).setOnClickListener(this);

		String devUID = getIntent().getExtras().getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);
				mCamera.sendIOCtrl(28949, new byte[0]);
				// Both requests share one dialog, and only the 28951 reply closes it; the 28949
				// reply leaves it open.
				mCamera.sendIOCtrl(28951, new byte[0]);
				showProgressDialog();
				break;
			}
		}
	}

	/** The DST box only for zones that keep daylight saving time. */
	private void showDst(int position) {
		// The spinner row indexes TimeZoneField directly, so R.array.timezone must list these 25
		// zones in the same order.
		layout_dst.setVisibility(TimeZoneField[position][1] == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			quit();
			break;
		case R.id.btnTimeToDevice:
			confirm(R.string.tips_time_set_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The fields come from the phone's default time zone. Calendar months start at
					// 0, hence the +1: March is 2 and is sent as 3.
					Calendar c = Calendar.getInstance();
					mCamera.sendIOCtrl(28950, VelreViaDefines.HI_P2P_S_TIME_PARAM.parseContent(
							c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
							c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
					showProgressDialog();
				}
			});
			break;
		case R.id.btnTimeZoneToDev:
			confirm(R.string.tips_time_snyc_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// zone[1] gates the checkbox, so a zone without DST always sends 0, even if
					// the box is still checked from an earlier row; for example, row 0 sends
					// (-720, 0).
					int[] zone = TimeZoneField[spin_time_zone.getSelectedItemPosition()];
					mCamera.sendIOCtrl(28952, VelreViaDefines.HI_P2P_S_TIME_ZONE.parseContent(
							zone[0], zone[1] == 1 && checkBox_dst.isChecked() ? 1 : 0));
					showProgressDialog();
				}
			});
			break;
		}
	}

	private void confirm(int textId, DialogInterface.OnClickListener ok) {
		// Only the positive button runs the action; the negative button has a null listener, so it
		// just closes the dialog.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getText(R.string.tips_warning)).setMessage(getText(textId))
				.setPositiveButton(getText(R.string.ok), ok)
				.setNegativeButton(getText(R.string.cancel), null).show();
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
		// Replies from other cameras are dropped; the body is passed in a Bundle and the command
		// type as msg.what.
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
			case 28949: {
				VelreViaDefines.HI_P2P_S_TIME_PARAM time = new VelreViaDefines.HI_P2P_S_TIME_PARAM(data);
				// The time is shown exactly as the camera sent it, zero-padded: hour 7 and minute
				// 5 appear as 07:05.
				txtTime.setText(String.format("%04d-%02d-%02d %02d:%02d:%02d", time.u32Year,
						time.u32Month, time.u32Day, time.u32Hour, time.u32Minute, time.u32Second));
			}
				break;
			case 28951: {
				VelreViaDefines.HI_P2P_S_TIME_ZONE zone = new VelreViaDefines.HI_P2P_S_TIME_ZONE(data);
				// Zones are matched by their exact minute value; a value not in the table leaves
				// the spinner on its current row.
				for (int i = 0; i < TimeZoneField.length; i++) {
					if (TimeZoneField[i][0] == zone.s32TimeZone) {
						spin_time_zone.setSelection(i);
						showDst(i);
						break;
					}
				}
				// The checkbox follows the camera's DST mode even when the box is hidden for the
				// selected zone.
				checkBox_dst.setChecked(zone.u32DstMode == 1);
				dismissProgressDialog();
			}
				break;
			case 28950:
				// shows the camera's clock as it is now
				mCamera.sendIOCtrl(28949, new byte[0]);
				// The dialog closes at once instead of waiting for the follow-up 28949 reply,
				// which only updates the text.
				dismissProgressDialog();
				break;
			// After a zone save or a failed command, only the dialog closes; the zone is not read
			// back.
			case 28952:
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
