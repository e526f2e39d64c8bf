/*
 * Lets the user view and change a camera's alarm-linked actions (SD recording, FTP picture and
 * video, email snapshot, snapshot count) and switch push notification binding on or off. onCreate
 * finds the camera whose UID matches the "dev_uid" extra in MainActivity.CameraList and registers
 * this activity for IO and push-bind callbacks. It then requests command 20743, and also 16656
 * when the camera supports both. Replies arrive through receiveIOCtrlData or onPushBind and are
 * repackaged as Messages for handler, which fills the controls and keeps the parsed parameter
 * objects. Pressing OK writes the controls back into those objects and sends them as 20744 and
 * 16657, and onDestroy unregisters both listeners.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class AlarmLinkageSettingActivity extends Activity implements View.OnClickListener, IRegisterIOListener, MyCamera.IPushBindCallback{
	/**
	 * Parsed 16656 reply; stays null until that reply arrives, and quit will not save while it is
	 * null and the snapshot section is shown.
	 */
	VelreViaDefines.HI_P2P_SNAP_ALARM snap_param = null;
	//Toggle Button
	private ToggleButton togBtn_alarm_SD_rec, toggle_ftp_alarm_pic, toggle_ftp_alarm_video,toggle_email_alarm,togPush;
	private LinearLayout layout_email_alarm, layout_alarm_img_num, layout_ftp_alarm_video, LinearLayout_push;
	//Alert image number spinner
	private Spinner spin_alarm_img_num;
	//Button
	private Button btnOK, btnCancel;
	/**
	 * Cleared in onCreate when either 16656 or 20743 is unsupported; 16656 is then neither
	 * requested nor saved, and the email, image-count and FTP video rows are hidden.
	 */
	private boolean isShowAll = true;
	/**
	 * Parsed 20743 reply, later reused as the payload for 20744, so fields this screen does not
	 * touch are sent back with the values the camera reported.
	 */
	VelreViaDefines.HI_P2P_S_ALARM_PARAM alarm_param = null;
	private MyCamera mCamera;
	/**
	 * Holds only the most recent dialog; each showProgressDialog call replaces the reference, and
	 * dismissProgressDialog cancels just that one.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_linkage_settings);
		String devUID = this.getIntent().getExtras().getString("dev_uid");

		// Find the camera and request its alarm parameters
		for (MyCamera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				// Both capability checks must pass; if either command is unsupported the extended
				// section is turned off.
				if(!(mCamera.getCmdFunction(16656)&&
						mCamera.getCmdFunction(20743))){
					isShowAll = false;
				}			
				mCamera.registerIOListener(this);
				mCamera.registerPushBindListener(this);
				if(isShowAll){
				// Requests carry an empty payload; handler matches the replies by these same
				// codes.
				mCamera.sendIOCtrl(16656,new byte[0]);
				}
				mCamera.sendIOCtrl(20743,new byte[0]);
				// Only the 20743 reply dismisses this dialog; the 16656 reply leaves it up.
				showProgressDialog();
				break;
			}
		}
		layout_email_alarm = (LinearLayout) findViewById(R.id.LinearLayout1);
		layout_alarm_img_num = (LinearLayout) findViewById(R.id.LinearLayout2);
		layout_ftp_alarm_video = (LinearLayout) findViewById(R.id.LinearLayout3);
		if(!isShowAll){
			layout_email_alarm.setVisibility(View.GONE);
			layout_alarm_img_num.setVisibility(View.GONE);
			layout_ftp_alarm_video.setVisibility(View.GONE);		
		}
		LinearLayout_push = (LinearLayout) findViewById(R.id.LinearLayout_push);
		if(!mCamera.getCmdFunction(16673)){
			LinearLayout_push.setVisibility(View.GONE);
		}
		// Chip version 1 hides the FTP video row even when isShowAll is true.
		if(mCamera.getChipVersion()==1){
			layout_ftp_alarm_video.setVisibility(View.GONE);
		}
		togBtn_alarm_SD_rec = (ToggleButton) findViewById(R.id.toggle_alarm_SD_rec);
		toggle_email_alarm = (ToggleButton) findViewById(R.id.toggle_email_alarm);
		toggle_ftp_alarm_pic = (ToggleButton) findViewById(R.id.toggle_ftp_alarm_pic);
		toggle_ftp_alarm_video = (ToggleButton) findViewById(R.id.toggle_ftp_alarm_video);
		spin_alarm_img_num = (Spinner) findViewById(R.id.spin_alarm_img_num);
		btnOK = (Button) findViewById(R.id.title_btn_right);
		btnCancel = (Button) findViewById(R.id.title_btn_back);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// Spinner position p stands for snapshot count p+1, so only counts 1 to 3 can be chosen;
		// quit and the 16656 handler both rely on this mapping.
		String[] pic_num = { "1", "2", "3" };
		ArrayAdapter<String> adapter_pic = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pic_num);
		adapter_pic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_alarm_img_num.setAdapter(adapter_pic);

		togPush = (ToggleButton) findViewById(R.id.toggleButton1);
			// The starting state comes from the camera object's stored push flag, not from a
			// device reply.
			togPush.setChecked(mCamera.getIsPushOn(AlarmLinkageSettingActivity.this));
			togPush.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.v("velrevia", "togPush:"+togPush.isChecked());
					// isChecked already shows the new state when the click arrives; the real state
					// is set again from getIsPushOn when the bind result reaches handler.
					if(togPush.isChecked()){
						mCamera.doBindPush(AlarmLinkageSettingActivity.this, mCamera.getUID());
						showProgressDialog();
					}else{
						mCamera.doUnBindPush(AlarmLinkageSettingActivity.this, mCamera.getUID());
						showProgressDialog();
					}
				}
			});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_btn_back:
			quit(false);
			break;
		case R.id.title_btn_right:
			quit(true);
			break;
		default:
			break;
		}
	}
	private void quit(boolean isPressOK){
		if(isPressOK){
			// Saving needs the values read from the camera first, so nothing is sent until the
			// 20743 reply, and the 16656 reply when its section is shown, have arrived.
			if(alarm_param == null || (isShowAll && snap_param == null)){
				Toast.makeText(AlarmLinkageSettingActivity.this,getText(R.string.tips_get_param_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			// Each toggle is stored as 1 or 0; handler counts only exactly 1 as on.
			alarm_param.u32SDRec = togBtn_alarm_SD_rec.isChecked()?1:0;
			alarm_param.u32FtpSnap = toggle_ftp_alarm_pic.isChecked()?1:0;
			alarm_param.u32FtpRec = toggle_ftp_alarm_video.isChecked()?1:0;
			alarm_param.u32EmailSnap = toggle_email_alarm.isChecked()?1:0;
			if(mCamera!=null){
				mCamera.sendIOCtrl(20744,alarm_param.parseContent());
			}
			if(isShowAll){
				if(snap_param==null){
					Toast.makeText(AlarmLinkageSettingActivity.this,getText(R.string.tips_get_param_fail), Toast.LENGTH_SHORT).show();
					return;
				}
				// Position 0 to 2 becomes count 1 to 3, e.g. choosing "2" (position 1) sends 2.
				snap_param.u32Number = spin_alarm_img_num.getSelectedItemPosition()+1;
				// The interval is raised to at least 5: a stored 3 is sent as 5, while 8 is sent
				// unchanged.
				snap_param.u32Interval = snap_param.u32Interval<5?5:snap_param.u32Interval;
				
				mCamera.sendIOCtrl(16657, snap_param.parseContent());
			}
			// The 20744 reply dismisses this dialog; the 16657 reply only shows a toast.
			showProgressDialog();
		}else{
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}
	}
	@Override
	protected void onDestroy() {
		if (mCamera != null) {
			mCamera.unregisterIOListener(this);
			mCamera.unRegisterPushBindListener(this);
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit(false);
			break;
		}
		// Returns super's result, so the back key still gets the default Activity handling after
		// quit(false).
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Only replies whose camera is the same object as mCamera are posted.
		if(mCamera==camera){		
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);

			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);

			// handler was built on the thread that created the activity, so the widget updates it
			// makes run on that thread.
			handler.sendMessage(msg);
		}
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			// Push bind/unbind results
			case 0:
				dismissProgressDialog();
				// Push states 0 and 1 are handled the same way: both read the stored flag again,
				// and the index in arg1 is not used.
				togPush.setChecked(mCamera.getIsPushOn(AlarmLinkageSettingActivity.this));
				break;


			case 1:
				dismissProgressDialog();
				togPush.setChecked(mCamera.getIsPushOn(AlarmLinkageSettingActivity.this));
				break;


			case 20743:
			{
				// Replaces any earlier parse; a toggle is checked only for a value of exactly 1,
				// so 2 reads as off.
				alarm_param = new VelreViaDefines.HI_P2P_S_ALARM_PARAM(data);
				togBtn_alarm_SD_rec.setChecked(alarm_param.u32SDRec == 1);
				toggle_ftp_alarm_pic.setChecked(alarm_param.u32FtpSnap == 1);
				toggle_ftp_alarm_video.setChecked(alarm_param.u32FtpRec == 1);
				toggle_email_alarm.setChecked(alarm_param.u32EmailSnap == 1);
				
				dismissProgressDialog();
			}
			break;
			case 16656:
			{
				snap_param = new VelreViaDefines.HI_P2P_SNAP_ALARM(data);
				// A count outside 1 to 3 leaves the spinner on its first item, while snap_param
				// keeps the reported count until OK overwrites it.
				if(snap_param.u32Number<=3&&snap_param.u32Number>0){
					spin_alarm_img_num.setSelection(snap_param.u32Number-1);
				}
			}
			break;
			case 16657:
				Toast.makeText(AlarmLinkageSettingActivity.this, getText(R.string.tips_alarm_setting_saving),Toast.LENGTH_SHORT).show();			
				break;			
			case 20744:
				dismissProgressDialog();
				break;
			default:
				break;
			}
		}
	};
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			// cancel also runs the cancel listener, which does nothing here.
			progressDialog.cancel();
		}
	}
	private void showProgressDialog()
	{
		progressDialog = new ProgressDialog(AlarmLinkageSettingActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back key can cancel the dialog, but touching outside it cannot.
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
				// Returning false passes keys on to the default handling, so back still cancels.
				return false;
			}
		});
		progressDialog
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		progressDialog.setMessage(this.getText(R.string.txt_loading));
		progressDialog.show();
	}
	@Override
	public void onPushBind(int state, int index) {
		Message msg = new Message();
		// state becomes msg.what, which handler reads as 0 or 1; index travels in arg1.
		msg.what = state;
		msg.arg1 = index;
		handler.sendMessage(msg);
		Log.v("velrevia", "onPushBind");
	}
}
