/*
 * Lets the user edit a camera's nickname, account and password, prefilled from the CameraList
 * entry whose UID matches the dev_uid extra, ignoring case. On OK, a changed account or password
 * is applied by stopping, disconnecting, reconnecting and restarting the camera. Any change is
 * also written to DatabaseManager under the camera's DBID. The UID field is shown but never read
 * back.
 */
package com.velrevia.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.symeto.vipcam.R;

public class UserCameraEditActivity extends Activity implements View.OnClickListener {
	
	private EditText edtNickName;
	private EditText edtUserName;
	private EditText edtUID;
	private EditText edtSecurityCode;
	private Button btnOK;
	private Button btnCancel;
	private MyCamera mCamera = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_camera_edit);
		String devUID = getIntent().getExtras().getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getmDevUID())) {
				mCamera = camera;
				break;
			}
		}
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtUID = (EditText)findViewById(R.id.edtUID);
		edtSecurityCode = (EditText)findViewById(R.id.edtSecurityCode);
		edtNickName = (EditText)findViewById(R.id.edtNickName);
		Log.v("velrevia", "mCamera.getAccount():"+mCamera.getAccount());
		
		edtUID.setText(devUID);
		edtSecurityCode.setText(mCamera.getPassword());
		edtNickName.setText(mCamera.getName());
		edtUserName.setText(mCamera.getAccount());
		
		btnOK = (Button) findViewById(R.id.title_btn_right);
		btnCancel = (Button) findViewById(R.id.title_btn_back);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			// The Back button reports RESULT_CANCELED; the hardware back key only finishes,
			// leaving the default result.
			setResult(Activity.RESULT_CANCELED,new Intent());
			quit();
			break;
		case R.id.title_btn_right:
			String strNickName = edtNickName.getText().toString();
			String strUserName = edtUserName.getText().toString();
			String strSecurityCode = edtSecurityCode.getText().toString();
			// An empty account blocks saving with an alert and keeps the screen open; an empty
			// password is accepted.
			if (strUserName.length() == 0) {  
				MainActivity.showAlert(UserCameraEditActivity.this, getText(R.string.tips_warning), getText(R.string.tips_dev_user_name), getText(R.string.ok));
				return;
			}
			
			boolean changed = false;
			// Credentials are compared before any setter runs. The camera is stopped and
			// disconnected before connect, so the new session uses the values just set.
			if(mCamera.getPassword().equals(strSecurityCode) == false ||
					mCamera.getAccount().equals(strUserName) == false)
			{
				if (mCamera != null) {
					mCamera.setAccount(strUserName);
					mCamera.setPassword(strSecurityCode);
					mCamera.stop(0);
					mCamera.disconnect();
					mCamera.connect(mCamera.getUID(), mCamera.getAccount(), mCamera.getPassword());
					mCamera.start(0);
				}
				changed = true;
			}
			
			// A credential change always rewrites the database row, even when the nickname is
			// unchanged. The stored password is the field text, which matches the camera's new
			// password after the setters above.
			if(changed || mCamera.getName().equals(strNickName) == false)
			{
				mCamera.setName(strNickName);
				DatabaseManager dbManager = new DatabaseManager(
						UserCameraEditActivity.this);
				dbManager.updateDeviceInfoByDBID(mCamera.DBID, mCamera.getUID(),
						strNickName, "", "", mCamera.getAccount(),
						strSecurityCode, mCamera.EventNotification, mCamera.ChannelIndex,
						mCamera.VideoQuality);
			}

			setResult(Activity.RESULT_OK,new Intent());
			finish();
			quit();
		break;
		default:
			break;
		}
	}
	
	private void quit(){
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	
}
