/*
 * Shows a settings menu for one camera, picked from MainActivity.CameraList by the "dev_uid"
 * extra, and opens a separate settings screen for whichever row is tapped, passing the camera's
 * UID along. onCreate finds the camera, registers this activity as its IO listener, fills the
 * header with the camera's snapshot, name, UID and connection state, and hides rows whose command
 * codes getCmdFunction does not report. A result from a child screen comes back through
 * onActivityResult, which can set the reconnect flag and the video quality. quit reads that flag
 * to pick the result code handed back to the caller.
 */
package com.velrevia.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class EditDeviceActivity extends Activity implements OnClickListener,
		IRegisterIOListener {
	private TextView title;
	private TextView info;
	private RelativeLayout btnEmailSetting;
	private RelativeLayout btnFtpSetting;
	private RelativeLayout btnAudioSetting;
	private RelativeLayout btnVideoSetting;
	private RelativeLayout btnManualRecoding;
	private RelativeLayout btnAlarmSetting;
	private RelativeLayout btnUserSetting;
	private RelativeLayout btnDeviceInfo;
	private RelativeLayout btnWifiSetting;
	private RelativeLayout btnSDCardSetting;
	private RelativeLayout btnTimeSetting;
	private RelativeLayout btnAlarmLinkageSetting;
	private RelativeLayout btnSystemSetting;
	private RelativeLayout btnInputAlarmSetting;
	private ListView listView;

	private Button btnCancel;
	
	private ImageView img;
	private TextView status;

	/**
	 * The camera matched in onCreate, shared with MainActivity.CameraList rather than copied; it
	 * stays null if no UID matches.
	 */
	private MyCamera mCamera = null;
	/**
	 * Holds -1 until onActivityResult gets RESULT_OK for REQUEST_CODE_ADVANCED; the same value is
	 * also written to the camera's VideoQuality.
	 */
	private int mVideoQuality = -1;
	/**
	 * Set only from the "need_reconnect" extra of an advanced-settings result, and read by quit to
	 * choose between RESULT_CANCELED and RESULT_OK.
	 */
	private boolean mIsModifyAdvancedSettingAndNeedReconnect = false; 
	
	/**
	 * Request codes let onActivityResult tell results apart; only REQUEST_CODE_ADVANCED is acted
	 * on there.
	 */
	private static final int REQUEST_CODE_ADVANCED = 0;
	private static final int REQUEST_CODE_ALARM = 1;
	private static final int REQUEST_CODE_WIFI = 2;
	private static final int REQUEST_CODE_MODIFYSECURITY = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.edit_device);
		
		// The caller must supply a "dev_uid" extra; the same key is reused in every Intent that
		// onClick builds.
		String devUID = getIntent().getExtras().getString("dev_uid");
		// The UID match ignores case, and the first match wins. This is the only place the
		// listener is registered; the first branch of quit() and onDestroy remove it.
		for (final MyCamera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);	                             
				break;
			}
		}
		
		btnCancel = (Button) this.findViewById(R.id.title_btn_back);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		
		img = (ImageView) findViewById(R.id.camera_img);
		title = (TextView) findViewById(R.id.camera_title);
		info = (TextView) findViewById(R.id.camera_info);
		status = (TextView) findViewById(R.id.camera_status);
		btnWifiSetting = (RelativeLayout) findViewById(R.id.rl_wifi_setting);
		btnUserSetting = (RelativeLayout) findViewById(R.id.rl_user_setting);
		btnAlarmSetting = (RelativeLayout) findViewById(R.id.rl_alarm_setting);
		btnSDCardSetting = (RelativeLayout) findViewById(R.id.rl_sdcard_setting);
		btnTimeSetting = (RelativeLayout) findViewById(R.id.rl_time_setting);
		btnDeviceInfo = (RelativeLayout) findViewById(R.id.rl_device_info);
		btnAudioSetting = (RelativeLayout) findViewById(R.id.rl_audio_setting);
		btnVideoSetting = (RelativeLayout) findViewById(R.id.rl_video_setting);
		btnManualRecoding = (RelativeLayout) findViewById(R.id.rl_manual_recoding);
		btnSystemSetting = (RelativeLayout) findViewById(R.id.rl_system_setting);
		btnEmailSetting = (RelativeLayout) findViewById(R.id.rl_email_setting);
		btnFtpSetting = (RelativeLayout) findViewById(R.id.rl_ftp_setting);
		btnAlarmLinkageSetting = (RelativeLayout) findViewById(R.id.rl_alarm_linkage_setting);
		
		btnWifiSetting.setOnClickListener(this);
		btnUserSetting.setOnClickListener(this);
		btnAlarmSetting.setOnClickListener(this);
		btnSDCardSetting.setOnClickListener(this);
		btnTimeSetting.setOnClickListener(this);
		btnDeviceInfo.setOnClickListener(this);
		btnAudioSetting.setOnClickListener(this);
		btnVideoSetting.setOnClickListener(this);
		btnManualRecoding.setOnClickListener(this);
		btnSystemSetting.setOnClickListener(this);
		btnEmailSetting.setOnClickListener(this);
		btnFtpSetting.setOnClickListener(this);
		btnAlarmLinkageSetting.setOnClickListener(this);
		
		//输出报警
		btnInputAlarmSetting = (RelativeLayout) findViewById(R.id.rl_out_alarm);
		// This row is the only one registered after the command checks start, and it is hidden
		// unless getCmdFunction returns true for both codes.
		btnInputAlarmSetting.setOnClickListener(this);
		if (!mCamera.getCmdFunction(16680)
			||!mCamera.getCmdFunction(16681)) {
			btnInputAlarmSetting.setVisibility(View.GONE);
		}

		// The header shows the camera's Snapshot bitmap as it is when the screen opens; it is not
		// refreshed later.
		img.setImageBitmap(mCamera.Snapshot);
		
		this.title.setText(mCamera.getName());
		this.info.setText(mCamera.getmDevUID());
		
		// 手动录像
		if (!mCamera.getCmdFunction(24839)
				||!mCamera.getCmdFunction(24837)) {
			btnManualRecoding.setVisibility(View.GONE);
		}
		
		// 音频
		if (!mCamera.getCmdFunction(12561)){
			btnAudioSetting.setVisibility(View.GONE);
		}
		// 视频
		if (!mCamera.getCmdFunction(12545)
				|| !mCamera.getCmdFunction(16650)) {
			btnVideoSetting.setVisibility(View.GONE);
		}
		// 邮件
		if (!mCamera.getCmdFunction(16653)) {
			btnEmailSetting.setVisibility(View.GONE);
		}
		// Ftp
		if (!mCamera.getCmdFunction(16654)) {
			btnFtpSetting.setVisibility(View.GONE);
		}
		// 系统更新
		if (!mCamera.getCmdFunction(37122)
			|| !mCamera.getCmdFunction(37121)){
			btnSystemSetting.setVisibility(View.GONE);
		}

		
		// Status has three outcomes: online shows "connected", offline with a negative session
		// handle shows "disconnect", and offline with a handle of zero or more keeps the layout's
		// default text.
		if (mCamera.isOnline()){
			status.setText(getText(R.string.connstus_connected));
		} else if (mCamera.getSessionHandle() < 0) {
			status.setText(getText(R.string.connstus_disconnect));
		}
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onDestroy() {
		// The null check covers the case where no camera matched the UID, so there is no listener
		// to remove.
		if (mCamera != null) {
			mCamera.unregisterIOListener(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public boolean onKeyDown(int keyCode,  KeyEvent event) {
		// Back is treated like the cancel button; quit runs first and the default back handling
		// still follows through super.onKeyDown.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit(false);
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results for other request codes are ignored, including cancels, so only an
		// advanced-settings result can change the reconnect flag or the video quality.
		if(requestCode == REQUEST_CODE_ADVANCED) {
			// data.getExtras() is read for any result code, before the switch checks whether the
			// result was RESULT_OK.
			Bundle bundle = data.getExtras();
			
			switch (resultCode)
			{
				case Activity.RESULT_OK:
					// Once this reads true it stays true, so a later back press finishes with
					// RESULT_OK instead of RESULT_CANCELED.
					mIsModifyAdvancedSettingAndNeedReconnect = bundle.getBoolean("need_reconnect");
					bundle.getBoolean("change_password");
					bundle.getString("new_password");
					int qualityVideo = bundle.getInt("VideoQuality");
					mVideoQuality = qualityVideo;
					// The quality is written into the shared camera object, so other screens
					// holding the same MyCamera see the new value.
					mCamera.VideoQuality = qualityVideo;
					break;
				case Activity.RESULT_CANCELED:
					break;
			}
		}
	}

	/**
	 * Runs quit(true), the path in which the reconnect flag leads to getAccount() instead of
	 * finishing the activity.
	 */
	private OnClickListener btnOKOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit(true);
		}
	};
	
	/**
	 * Wired to the title bar's back button in onCreate; it behaves the same as the hardware back
	 * key.
	 */
	private OnClickListener btnCancelOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit(false);
		}
	};
	
	/**
	 * Exit rules. Cancel with no reconnect flag unregisters the listener and finishes with
	 * RESULT_CANCELED. Cancel with the flag finishes with RESULT_OK and leaves the listener to
	 * onDestroy. OK with the flag only calls getAccount() and stays open. OK without the flag
	 * does nothing but the animation.
	 */
	private void quit(boolean isPressOK) {
		if (!isPressOK && !mIsModifyAdvancedSettingAndNeedReconnect) {
			if (mCamera != null) {
				mCamera.unregisterIOListener(this);
			}
			this.setResult(Activity.RESULT_CANCELED, new Intent());
			
			this.finish();
			
		} else if (!isPressOK && mIsModifyAdvancedSettingAndNeedReconnect) {
			this.setResult(Activity.RESULT_OK, new Intent());
			
			this.finish();
		} else if (isPressOK && mIsModifyAdvancedSettingAndNeedReconnect) {
			mCamera.getAccount();
		}
		
		// Plays the slide-out animation on every path, including the OK path with no flag, where
		// the activity stays open.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	/**
	 * Every row launches its screen with a Bundle holding only "dev_uid"; user, alarm and Wi-Fi
	 * settings use startActivityForResult, and the rest use plain startActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.rl_user_setting:
		{
			Bundle bundle = new Bundle();
    		bundle.putString("dev_uid", mCamera.getmDevUID());
    		Intent intent = new Intent();
    		intent.setClass(EditDeviceActivity.this, ModifySecurity.class);
    		intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_MODIFYSECURITY);
		}
			break;
		case R.id.rl_alarm_setting:
		{
			Bundle bundle = new Bundle();
    		bundle.putString("dev_uid", mCamera.getmDevUID());
    		Intent intent = new Intent();
    		intent.setClass(EditDeviceActivity.this, AlarmSettingActivity.class);
    		intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ALARM);
		}
			break;
		case R.id.rl_alarm_linkage_setting:
		{
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mCamera.getmDevUID());
			Intent intent = new Intent();
			intent.setClass(EditDeviceActivity.this, AlarmLinkageSettingActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
			break;
		case R.id.rl_out_alarm:
		{
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mCamera.getmDevUID());
			Intent intent = new Intent();
			intent.setClass(EditDeviceActivity.this, InputAlarmSettingActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
			break;
		case R.id.rl_manual_recoding:{
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mCamera.getmDevUID());
			Intent intent = new Intent();
			intent.setClass(EditDeviceActivity.this, TimerRecordSettingActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
			break;
		case R.id.rl_audio_setting:{
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mCamera.getmDevUID());
			Intent intent = new Intent();
			intent.setClass(EditDeviceActivity.this, AudioSettingActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
			break;
		case R.id.rl_video_setting:{
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mCamera.getmDevUID());
			Intent intent = new Intent();
			intent.setClass(EditDeviceActivity.this, VideoSettingActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
			break;
		case R.id.rl_wifi_setting:
    		{
    			Bundle bundle = new Bundle();
    			// Unlike the other rows, this one passes getUID(), the value onCreate matched
    			// against, instead of getmDevUID().
    			bundle.putString("dev_uid", mCamera.getUID());
				Intent intent = new Intent();
    			intent.setClass(EditDeviceActivity.this, WifiSettingActivity.class);
    			intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_CODE_WIFI);
    		}
			break;
		case R.id.rl_sdcard_setting:
    		{
    			Bundle bundle = new Bundle();
    			bundle.putString("dev_uid", mCamera.getmDevUID());
    			Intent intent = new Intent();
				intent.setClass(EditDeviceActivity.this, SDCardSettingActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
    		}
			break;
		case R.id.rl_time_setting:
    		{
    			Bundle bundle = new Bundle();
    			bundle.putString("dev_uid", mCamera.getmDevUID());
    			Intent intent = new Intent();
				intent.setClass(EditDeviceActivity.this, DeviceTimeSettingActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
    		}
			break;
		case R.id.rl_email_setting:
			{
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", mCamera.getmDevUID());
				Intent intent = new Intent();
				intent.setClass(EditDeviceActivity.this, EmailSettingActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.rl_ftp_setting:
			{
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", mCamera.getmDevUID());
				Intent intent = new Intent();
				intent.setClass(EditDeviceActivity.this, FtpSettingActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.rl_system_setting:
			{
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", mCamera.getmDevUID());
				Intent intent = new Intent();
				intent.setClass(EditDeviceActivity.this, SystemSettingActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.rl_device_info:
			{
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", mCamera.getmDevUID());
				Intent intent = new Intent();
				intent.setClass(EditDeviceActivity.this, DeviceInfoActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		}

		// Runs after the switch for every click, including a view id that no case matches.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Callback for IRegisterIOListener, active from registration in onCreate until the listener is
	 * removed; control data arriving from the camera is not acted on here.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		
	}
}
