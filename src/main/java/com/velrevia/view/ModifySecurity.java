/*
 * Lets the user change a camera's password. onCreate looks up the camera in
 * MainActivity.CameraList by the dev_uid extra and registers this activity as its IO listener.
 * onClick checks the three fields and sends a set-auth command. receiveIOCtrlData forwards each
 * reply for that camera to handler. When the reply of type 28934 arrives, the handler stores the
 * new password, reconnects the camera with it, saves it to the database and closes the progress
 * dialog that onClick opened. quit and onDestroy unregister the listener so that replies stop
 * arriving once the screen goes away.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class ModifySecurity extends Activity implements View.OnClickListener, IRegisterIOListener{

	private ProgressDialog progressDialog;
	
	
	/**
	 * Static, so one value is shared by every instance; onCreate resets it to false, and it
	 * becomes true after the password reply or on destroy.
	 */
	private static boolean isCancal = false;

	private Button btnOK, btnCancel;
	private EditText edtOldPassword, edtNewPassword, edtConfirmPassword;
	private CheckBox cboxShowPassword;
	/**
	 * Stays null when no listed camera has a matching UID; later uses either check for null or
	 * compare by reference.
	 */
	private MyCamera mCamera;
	/**
	 * Set from the new-password field on each OK press, before validation, and read by
	 * handleMessage when the reply arrives, so the password stored is the one last submitted.
	 */
	private String newPassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_security_code);
		
		// The loop takes the first camera whose UID equals the dev_uid extra, ignoring case, and
		// registers only with that camera.
		String devUID = this.getIntent().getExtras().getString("dev_uid");
		for(MyCamera camera : MainActivity.CameraList){
			if(devUID.equalsIgnoreCase(camera.getUID())){
				mCamera = camera;
				mCamera.registerIOListener(this);
				break;
			}
		}
		
		btnOK = (Button)findViewById(R.id.title_btn_right);
		btnCancel = (Button)findViewById(R.id.title_btn_back);
		
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		edtOldPassword = (EditText)findViewById(R.id.edtOldPassword);
		edtNewPassword = (EditText)findViewById(R.id.edtNewPassword);
		edtConfirmPassword = (EditText)findViewById(R.id.edtConfirmPassword);
		
		cboxShowPassword = (CheckBox)findViewById(R.id.checkBox_showPwd);;
		// Toggling between plain text and the password variation shows or hides all three fields
		// together.
		cboxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					edtOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
					edtNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
					edtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					edtOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					edtNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					edtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);			
				}
				
				/** keep the cursor at the end of the entered text */
				edtOldPassword.setSelection(edtOldPassword.getText().toString().length());
				edtNewPassword.setSelection(edtNewPassword.getText().toString().length());
				edtConfirmPassword.setSelection(edtConfirmPassword.getText().toString().length());
			}
		});
		isCancal = false;
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		if(mCamera == camera){
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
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
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			// reply to the set-auth command sent in onClick
			case 28934:
				// Order matters here: the new password is set before stop, disconnect and connect,
				// so connect picks it up through getPassword(). The same value is then written to
				// the database row DBID.
				if(mCamera != null){
					mCamera.setPassword(newPassword);
					mCamera.stop(0);
					mCamera.disconnect();
					mCamera.connect(mCamera.getUID(), mCamera.getAccount(), mCamera.getPassword());
					mCamera.start(0);
					DatabaseManager dm = new DatabaseManager(ModifySecurity.this);
					dm.updateDeviceInfoByDBID(mCamera.DBID, mCamera.getUID(), mCamera.getName(),"", "", mCamera.getAccount(), newPassword, mCamera.EventNotification, mCamera.ChannelIndex, mCamera.VideoQuality);
					Toast.makeText(ModifySecurity.this, ModifySecurity.this.getText(R.string.tips_modify_security_code_ok).toString(), Toast.LENGTH_LONG).show();
					progressDialog.cancel();
				}
				isCancal=true;
				break;
			// This reply type only closes the dialog and leaves the stored password unchanged.
			case -2999:
				progressDialog.cancel();
				break;
			}
		}
	};
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.title_btn_back:
			quit();
			break;
		case R.id.title_btn_right:
			// The checks run in order and stop at the first failure: first forbidden characters in
			// the new password (~ = & \ " or space), then the old password against the camera's
			// current one, then the confirmation. Both comparisons ignore case. For example, a new
			// password "ab cd" fails the first check, and nothing is sent.
			String oldPwd = edtOldPassword.getText().toString();
			newPassword = edtNewPassword.getText().toString();
			String confirmPwd = edtConfirmPassword.getText().toString();
			if(newPassword.contains("~")||newPassword.contains("=")||newPassword.contains("&")||newPassword.contains("\\")||newPassword.contains("\"")||newPassword.contains(" ")){
				Toast.makeText(ModifySecurity.this, ModifySecurity.this.getText(R.string.tips_old_password_wrong_contains).toString(), Toast.LENGTH_SHORT).show();
				return;
			}
			Log.v("velrevia", "checking old password");
			if(mCamera != null && !oldPwd.equalsIgnoreCase(mCamera.getPassword())){
				Toast.makeText(ModifySecurity.this, ModifySecurity.this.getText(R.string.tips_old_password_is_wrong).toString(), Toast.LENGTH_SHORT).show();
				break;
			}
			if(!newPassword.equalsIgnoreCase(confirmPwd)){
				Toast.makeText(ModifySecurity.this, ModifySecurity.this.getText(R.string.tips_new_passwords_do_not_match).toString(), Toast.LENGTH_SHORT).show();
				break;
			}
			// Two auth blocks are built with the same account and index 0, one with the current
			// password and one with the new one. They are sent together as type 28934, the type
			// that handleMessage waits for.
			if(mCamera != null){
				byte[] old_auth = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0, mCamera.getAccount(), mCamera.getPassword());
				byte[] new_auth = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0, mCamera.getAccount(), newPassword);
				mCamera.sendIOCtrl(28934, VelreViaDefines.HI_P2P_SET_AUTH.parseContent(new_auth, old_auth));
			}
			
			showProgressDialog();
			break;
		}
	}

	/**
	 * Unregisters before finish so the closing activity gets no more replies, then plays the
	 * slide-out animation.
	 */
	private void quit(){
		if(mCamera != null)
			mCamera.unregisterIOListener(this);
		finish();
		ModifySecurity.this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The spinner stays up until handleMessage cancels it or the user cancels it with back,
	 * because it is cancelable but not on outside touches.
	 */
	private void showProgressDialog(){
		progressDialog = new ProgressDialog(ModifySecurity.this);		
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
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){				
					return false;
				}
				return false;
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		progressDialog.show();
	}
	

	@Override
	protected void onDestroy() {
		// Also unregisters here, to cover the activity being destroyed without going through quit.
		isCancal = true;
		if(mCamera != null)
			mCamera.unregisterIOListener(this);
		super.onDestroy();
	}
}
