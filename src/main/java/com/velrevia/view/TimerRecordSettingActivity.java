/*
 * Edits a camera's timed recording settings: whether recording is on, the file length in seconds,
 * and whether the weekly schedule is filled with 'P' or 'N' slots. onCreate finds the camera by
 * the dev_uid extra, registers as its IO listener and requests two settings blocks (24837 and
 * 24839). The replies come back through receiveIOCtrlData and are passed to handler, which fills
 * rec_param, quantum_time and the widgets. The OK button sends nothing until both replies are
 * parsed, then writes both blocks back with 24838 and 24840. Listener registration is undone in
 * quit and again in onDestroy.
 */
package com.velrevia.view;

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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class TimerRecordSettingActivity extends Activity implements IRegisterIOListener {
	private ProgressDialog progressDialog;
	private MyCamera mCamera;
	private Button btnOK;
	private Button btnCancel;
	private static final int HISI_TIME = 900;
	private static final int GOKE_TIME = 600;
	/**
	 * Upper bound for the file length: 900 by default and 600 when the camera reports chip version
	 * 1. It also picks which range toast is shown.
	 */
	private int recordTime = HISI_TIME;
	private TextView txt_time_range;
	private EditText edt_record_second;
	private ToggleButton toggle_is_open_record;
	private Spinner spin_day;

	
	/**
	 * Parsed reply to 24837. It stays null until that reply arrives, which keeps the OK button
	 * from sending.
	 */
	private VelreViaDefines.HI_P2P_S_REC_AUTO_PARAM rec_param = null;
	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			quit(false);
		}
	};
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			if(rec_param == null || quantum_time == null)
			{
				Toast.makeText(TimerRecordSettingActivity.this, getText(R.string.tips_get_param_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			String str_second = edt_record_second.getText().toString().trim();
			// Empty or unparsable input leaves second at 0, which fails the range check below and
			// shows the range toast instead of sending.
			int second = 0;
			if(str_second != null && str_second.length() >0)
			{
				try {
					second = Integer.valueOf(str_second);
				} catch (NumberFormatException e) {
					// too long for an int: stays 0 and gets the range toast
				}
			}
			// Accepts 15 through recordTime inclusive. With recordTime 900, 15 and 900 pass while
			// 14 and 901 fail; on a chip-version-1 camera, 700 fails and the 600 toast is shown.
			if(second >= 15  && second <= recordTime)
			{
				rec_param.u32Enable = toggle_is_open_record.isChecked()?1:0;
				rec_param.u32FileLen = second;
				

				mCamera.sendIOCtrl(24838,rec_param.parseContent());
				// Spinner position 1 fills every one of the 7 by 48 schedule slots with 'P', and
				// any other position fills them with 'N'. The handler uses the same test when
				// reading the reply, selecting position 1 only if no slot is 'N'.
				byte type = 'N';
				if(spin_day.getSelectedItemPosition() == 1)
				{
					type = 'P';
				}
				for(int i = 0 ; i <7 ;i++)
				{
					for(int j = 0 ; j < 48 ;j++)
					{
						quantum_time.sDayData[i][j] = type;
					}
				}
				quantum_time.u32QtType = 1;
				mCamera.sendIOCtrl(24840, quantum_time.parseContent());
				
				// The success toast and the dismissal of this dialog come from the 24838 reply in
				// handler.
				showProgressDialog();
			}
			else
			{
				if(recordTime == GOKE_TIME)
				{
					Toast.makeText(TimerRecordSettingActivity.this, getText(R.string.txt_record_time_range_600).toString(), Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(TimerRecordSettingActivity.this, getText(R.string.txt_record_time_range).toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.timer_record_settings);
		Bundle mBundle = getIntent().getExtras();
		String devUID = mBundle.getString("dev_uid");
		

		for (MyCamera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);
				// Both requests carry empty payloads. The listener is registered first so neither
				// reply arrives before it is listening.
				mCamera.sendIOCtrl(24837, new byte[0]);
				mCamera.sendIOCtrl(24839, new byte[0]);
				showProgressDialog();
				break;
			}
		}
		
		txt_time_range = (TextView) findViewById(R.id.txt_time_range);
		if (mCamera.getChipVersion() == 1) {
			recordTime = GOKE_TIME;
			txt_time_range.setText(R.string.txt_record_time_range_600);
		}
		
		btnCancel = (Button) findViewById(R.id.title_btn_back);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		btnOK = (Button) findViewById(R.id.title_btn_right);
		btnOK.setOnClickListener(btnOKOnClickListener);
		
		edt_record_second = (EditText)findViewById(R.id.edt_record_second);
		toggle_is_open_record = (ToggleButton)findViewById(R.id.toggle_is_open_record);
		spin_day = (Spinner)findViewById(R.id.spin_day);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.recoding_day,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_day.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit(false);
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quit(boolean isPressOK) {
		if(mCamera != null) mCamera.unregisterIOListener(this);
		Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        intent.putExtras(mBundle);
        setResult(Activity.RESULT_OK, intent); // 控制消息返回
        finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	protected void onDestroy() {
		// also when the activity ends without quit, e.g. on rotation
		if(mCamera != null) mCamera.unregisterIOListener(this);
		super.onDestroy();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,int avIOCtrlMsgType, byte[] data) {
		// Replies from other cameras are ignored. The channel and payload are copied into a
		// Bundle, and the message type becomes msg.what so handleMessage can switch on it.
		if (mCamera == camera) {
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", sessionChannel);
			bd.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}
	VelreViaDefines.HI_P2P_QUANTUM_TIME quantum_time = null;
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may update
	 * the views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			byte[] data = bd.getByteArray("data");
			switch (msg.what) {
			case 24839:
				quantum_time = new VelreViaDefines.HI_P2P_QUANTUM_TIME(data);
				boolean isAllDayRec = true;
				for(int i = 0 ; i <7 ;i++)
				{
					for(int j = 0 ; j < 48 ;j++)
					{
						
						// One 'N' slot anywhere is enough to show the non-all-day choice; the two
						// breaks stop both loops at the first one.
						if(quantum_time.sDayData[i][j] == 'N')
						{
							Log.v("velrevia", "78   sDayData:"+quantum_time.sDayData[i][j]);
							isAllDayRec = false;
							
							break;
						}
					}
					if(!isAllDayRec)
					{
						break;
					}
				}
				spin_day.setSelection(isAllDayRec?1:0);
				break;
			case 24837:
				rec_param = new VelreViaDefines.HI_P2P_S_REC_AUTO_PARAM(data);
				// This reply, not the 24839 one, dismisses the loading dialog opened in onCreate.
				edt_record_second.setText(String.valueOf(rec_param.u32FileLen));
				toggle_is_open_record.setChecked(rec_param.u32Enable == 1);
				dismissProgressDialog();
				break;
			case 24838:
				Toast.makeText(TimerRecordSettingActivity.this, getText(R.string.txt_record_setting_success).toString(), Toast.LENGTH_LONG).show();
				dismissProgressDialog();
				break;
			}

			super.handleMessage(msg);
		}
	};

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	private void showProgressDialog() {
		// Builds a new dialog on each call and replaces the reference, so dismissProgressDialog
		// only reaches the most recent one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIcon(R.drawable.ic_launcher);
		
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return false;
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		progressDialog.setMessage(getText(R.string.txt_loading));
		progressDialog.show();
	}
}
