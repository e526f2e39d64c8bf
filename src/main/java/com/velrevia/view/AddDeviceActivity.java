/*
 * Reads the four form fields and refuses an empty UID with an alert. Otherwise it inserts a device
 * row and returns the row id and the field values as result extras. Every exit goes through
 * quit(), which finishes the activity with the slide-out animation.
 */
package com.velrevia.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.symeto.vipcam.R;

/**
 * 添加摄像机: name, UID, user and password. The camera is saved and handed back to CameraFragment,
 * which connects it; an empty UID is refused.
 */
public class AddDeviceActivity extends Activity implements View.OnClickListener {

	private EditText edtNickName;
	private EditText edtUID;
	private EditText edtUserName;
	private EditText edtSecurityCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device);
		edtNickName = (EditText) findViewById(R.id.edtNickName);
		edtUID = (EditText) findViewById(R.id.edtUID);
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
		((Button) findViewById(R.id.title_btn_back)).setOnClickListener(this);
		((Button) findViewById(R.id.title_btn_right)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			setResult(Activity.RESULT_CANCELED, new Intent());
			quit();
			break;
		case R.id.title_btn_right:
			// The UID is trimmed, so a UID of only spaces also counts as empty.
			String uid = edtUID.getText().toString().trim();
			if (uid.length() == 0) {
				MainActivity.showAlert(this, getText(R.string.tips_warning),
						getText(R.string.tips_dev_uid), getText(R.string.ok));
				return;
			}
			String name = edtNickName.getText().toString().trim();
			String acc = edtUserName.getText().toString().trim();
			// Unlike the other fields, the password is not trimmed, so any spaces in it are kept.
			String pwd = edtSecurityCode.getText().toString();
			// Device name and device password are stored empty, event_notification as 3 and
			// channel as 0; addDevice itself sets video_quality to 1.
			long dbId = new DatabaseManager(this).addDevice(name, uid, "", "", acc, pwd, 3, 0);

			// The extras keys repeat the column names of the device table, with the new row id
			// under db_id.
			Bundle extras = new Bundle();
			extras.putLong("db_id", dbId);
			extras.putString("dev_nickname", name);
			extras.putString("dev_uid", uid);
			extras.putString("view_acc", acc);
			extras.putString("view_pwd", pwd);
			extras.putInt("camera_channel", 0);
			Intent intent = new Intent();
			intent.putExtras(extras);
			setResult(Activity.RESULT_OK, intent);
			quit();
			break;
		default:
			break;
		}
	}

	private void quit() {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back sets no result, so the caller gets the default RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}
}
