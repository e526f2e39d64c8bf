/*
 * Edits the video settings of one camera: bit rate, maximum frame rate and image quality for a
 * main and a second stream, plus a 50/60 video format. On creation it finds the camera whose UID
 * matches the "dev_uid" extra in MainActivity.CameraList, registers as its IO listener and sends
 * three requests. Replies reach receiveIOCtrlData, which forwards them to the handler, where the
 * fields are filled. The OK button checks every field and sends the new values, keeping stream,
 * Cbr and profile values from the replies. It then shows a progress dialog until a 16651 reply
 * dismisses it.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class VideoSettingActivity extends Activity implements IRegisterIOListener{
	/**
	 * Set only when a camera in MainActivity.CameraList matches the UID, so it can still be null
	 * when quit or onDestroy test it before unregistering.
	 */
	private MyCamera mCamera;
	
	private Button btnCancel;
	private Button btnOK;
	private EditText edt_bit_rate; //位率  kbps
	private EditText edt_max_frame_rate; //帧率  
	private EditText edt_image_quality; //画质
	private EditText edt_bit_rate2;
	private EditText edt_max_frame_rate2;
	private EditText edt_image_quality2;
	private Spinner spin_video_format;
	private TextView text_max_frame_rate;
	private TextView text_max_frame_rate2;
	/**
	 * These three are filled by the handler from device replies. The OK listener sends nothing
	 * while any of them is still null, so together they mark whether loading has finished.
	 */
	VelreViaDefines.HI_P2P_CODING_PARAM coding_param = null;
	VelreViaDefines.HI_P2P_S_VIDEO_PARAM video_param1 = null; // main
	VelreViaDefines.HI_P2P_S_VIDEO_PARAM video_param2 = null; // sec
	
	/**
	 * Holds only the latest dialog: showProgressDialog replaces it on each call, and
	 * dismissProgressDialog cancels whichever one it points to.
	 */
	private ProgressDialog progressDialog;
	private TextView txt_bit_rate2;
	
	/**
	 * Shared by all six edit fields. Gaining focus resets the text to black. Losing focus turns it
	 * red when the value is out of range, but nothing is saved here. An empty field counts as 0,
	 * so it always turns red when left.
	 */
	private View.OnFocusChangeListener focusChangelistener = new View.OnFocusChangeListener() {
		
		public void onFocusChange(View v, boolean hasFocus) {
			EditText editText = (EditText) v;
			String str = editText.getText().toString().trim();
			int val = 0;
			if (str != null && str.length()>0) {
				val = Integer.valueOf(str);
			}
			if (hasFocus) {
				editText.setTextColor(Color.BLACK);
			} else {
				switch (v.getId()) {
				case R.id.edt_bit_rate: // 位率
				case R.id.edt_bit_rate2:
					// Example: 31 or 6145 turns red, while 32 and 6144 stay black; this check uses
					// the same range for both streams.
					if (val < 32 || val > 6144) {
						editText.setTextColor(Color.RED);
					} else {
						editText.setTextColor(Color.BLACK);
					}
					break;
				case R.id.edt_max_frame_rate: // 帧率
				case R.id.edt_max_frame_rate2:
					// Spinner position 0 allows up to 25 frames and position 1 up to 30; any other
					// position keeps 25.
					int max_val = 25;
					if (spin_video_format.getSelectedItemPosition()==0) {
						max_val = 25;
					} else if (spin_video_format.getSelectedItemPosition()==1){
						max_val = 30;
					}
					if (val < 1 || val > max_val) {
						editText.setTextColor(Color.RED);
					} else {
						editText.setTextColor(Color.BLACK);
					}
					break;
				case R.id.edt_image_quality: // 画质
				case R.id.edt_image_quality2:
					// Quality must be 1 to 6, so 0 (an empty field) or 7 is marked red.
					if (val < 1 || val > 6) {
						editText.setTextColor(Color.RED);
					} else {
						editText.setTextColor(Color.BLACK);
					}
					break;
				default:
					break;
				}
				
			}
			
		}
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_settings);
		// Of the three load requests, only the 16650 reply dismisses this dialog, so it can close
		// before both stream replies have arrived.
		showProgressDialog();
		String dev_uid = this.getIntent().getExtras().getString("dev_uid");
		// Matches UIDs case-insensitively, and the first match ends the loop. The listener is
		// registered before the requests are sent, so their replies can reach receiveIOCtrlData.
		for (MyCamera camera : MainActivity.CameraList) {
			if (dev_uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);
				//获取参数
				mCamera.sendIOCtrl(12545, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0, 1, 0, 0, 0, 0, 0)); // Main
				// Both reads use type 12545 and differ only in the second argument, 1 for the main
				// stream and 0 for the second. The handler tells the replies apart by their
				// u32Stream.
				mCamera.sendIOCtrl(12545, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0, 0, 0, 0, 0, 0, 0)); // sec
				mCamera.sendIOCtrl(16650, new byte[0]);
				
				break;
			}
		}
		
		txt_bit_rate2 = (TextView) findViewById(R.id.txt_bit_rate2);
		// On chip version 1 the second stream is capped at 2048 kbps; this label and the check in
		// the OK listener both use that limit.
		if (mCamera.getChipVersion() == 1) {
			txt_bit_rate2.setText("kbps(32-2048)");
		}
		
		btnCancel = (Button) findViewById(R.id.title_btn_back);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		btnOK = (Button) findViewById(R.id.title_btn_right);
		btnOK.setOnClickListener(btnOKOnClickListener);
		
		text_max_frame_rate = (TextView) findViewById(R.id.text_max_frame_rate);
		text_max_frame_rate2 = (TextView) findViewById(R.id.text_max_frame_rate2);
		edt_bit_rate = (EditText) findViewById(R.id.edt_bit_rate);
		edt_max_frame_rate = (EditText) findViewById(R.id.edt_max_frame_rate);
		edt_image_quality = (EditText) findViewById(R.id.edt_image_quality);
		
		edt_bit_rate.setOnFocusChangeListener(focusChangelistener);
		edt_max_frame_rate.setOnFocusChangeListener(focusChangelistener);
		edt_image_quality.setOnFocusChangeListener(focusChangelistener);
		
		edt_bit_rate2 = (EditText) findViewById(R.id.edt_bit_rate2);
		edt_max_frame_rate2 = (EditText) findViewById(R.id.edt_max_frame_rate2);
		edt_image_quality2 = (EditText) findViewById(R.id.edt_image_quality2);
		
		edt_bit_rate2.setOnFocusChangeListener(focusChangelistener);
		edt_max_frame_rate2.setOnFocusChangeListener(focusChangelistener);
		edt_image_quality2.setOnFocusChangeListener(focusChangelistener);
		
		spin_video_format = (Spinner) findViewById(R.id.spin_video_format);

		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.video_format, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spin_video_format.setAdapter(adapter);
		
		// Changes only the two frame-rate hint labels, because the limits themselves are read from
		// the spinner position whenever a field is checked. The handler's setSelection on the
		// 16650 reply can also trigger this.
		spin_video_format.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.v("velrevia", "onItemSelected"+position+"      "+id);
				if (position == 0) { // 25
					text_max_frame_rate.setText(R.string.txt_video_max_frame_25);
					text_max_frame_rate2.setText(R.string.txt_video_max_frame_25);
				} else if (position == 1) { // 30
					text_max_frame_rate.setText(R.string.txt_video_max_frame_30);
					text_max_frame_rate2.setText(R.string.txt_video_max_frame_30);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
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
	
	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			quit(false);
		}
		
	};
	
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			// Covers a tap on OK before loading has finished, for example after the loading dialog
			// was cancelled with the back key.
			if (coding_param == null || video_param1 == null|| video_param2 == null) {
				Toast.makeText(VideoSettingActivity.this, getText(R.string.tips_get_param_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Empty fields become 0, which every range check below rejects.
			String strMain = edt_bit_rate.getText().toString().trim();
			String strSub = edt_bit_rate2.getText().toString().trim();
			int bit_rate_val = 0;
			int bit_rate_val2 = 0;
			if (strMain != null && strMain.length()>0) {
				bit_rate_val = Integer.valueOf(strMain); // main
			}
			if (strSub != null && strSub.length() > 0) {
				bit_rate_val2 = Integer.valueOf(strSub); // sec
			}
			// 位率
			if (bit_rate_val < 32 || bit_rate_val > 6144) {
				edt_bit_rate.setTextColor(Color.RED);
				Toast.makeText(VideoSettingActivity.this, getText(R.string.txt_video_bit_rate_tip).toString(), Toast.LENGTH_LONG).show();
				return;
			}
			// The main stream always allows up to 6144 kbps. Only the second stream's cap drops to
			// 2048 on chip version 1. Example: 3000 for the second stream passes on other chips
			// but fails here, turning edt_bit_rate2 red. Each failed check returns before anything
			// is sent.
			int maxRate = 6144;
			if (mCamera.getChipVersion() == 1) {
				maxRate = 2048;
			}
			if (bit_rate_val2 < 32 || bit_rate_val2 > maxRate) {
				edt_bit_rate2.setTextColor(Color.RED);
				Toast.makeText(VideoSettingActivity.this, getText(R.string.txt_video_bit_rate_tip).toString(), Toast.LENGTH_LONG).show();
				return;
			}
			
			
			
			strMain = edt_max_frame_rate.getText().toString().trim();
			strSub = edt_max_frame_rate2.getText().toString().trim();
			int max_frame_rate_val = 0;
			int max_frame_rate_val2 = 0;
			if (strMain != null && strMain.length()>0) {
				max_frame_rate_val = Integer.valueOf(strMain);
			}
			if (strSub != null && strSub.length()>0) {
				max_frame_rate_val2 = Integer.valueOf(strSub);
			}
			
			// 帧率
			int max_val = 25;
			// The limit and the tip message both follow the spinner: position 0 gives 25 and the
			// _25 tip, position 1 gives 30 and the general tip. The same limit applies to both
			// streams.
			int txt_Tip_id = R.string.txt_video_max_frame_rate_tip;
			if (spin_video_format.getSelectedItemPosition()==0) {
				max_val = 25;
				txt_Tip_id = R.string.txt_video_max_frame_rate_tip_25;
			} else if (spin_video_format.getSelectedItemPosition()==1){
				max_val = 30;
				txt_Tip_id = R.string.txt_video_max_frame_rate_tip;
			}
			if (max_frame_rate_val < 1 || max_frame_rate_val > max_val) {
				edt_max_frame_rate.setTextColor(Color.RED);
				Toast.makeText(VideoSettingActivity.this, getText(txt_Tip_id).toString(), Toast.LENGTH_LONG).show();
				return;
			}
			if (max_frame_rate_val2 < 1 || max_frame_rate_val2 > max_val) {
				edt_max_frame_rate2.setTextColor(Color.RED);
				Toast.makeText(VideoSettingActivity.this, getText(txt_Tip_id).toString(), Toast.LENGTH_LONG).show();
				return;
			}
			
			
			strMain = edt_image_quality.getText().toString().trim();
			strSub = edt_image_quality2.getText().toString().trim();
			int image_quality_val = 0;
			int image_quality_val2 = 0;
			if (strMain != null && strMain.length()>0) {
				image_quality_val = Integer.valueOf(strMain);
			}
			if (strSub != null && strSub.length()>0) {
				image_quality_val2 = Integer.valueOf(strSub);
			}
			// 画质
			if (image_quality_val < 1 || image_quality_val > 6) {
				edt_image_quality.setTextColor(Color.RED);
				Toast.makeText(VideoSettingActivity.this, getText(R.string.txt_video_image_quality_tip).toString(), Toast.LENGTH_LONG).show();
				return;
			}
			if (image_quality_val2 < 1 || image_quality_val2 > 6) {
				edt_image_quality2.setTextColor(Color.RED);
				Toast.makeText(VideoSettingActivity.this, getText(R.string.txt_video_image_quality_tip).toString(), Toast.LENGTH_LONG).show();
				return;
			}
			
			
			// Maps the spinner position to the values the handler reads from u32Frequency: 0 gives
			// 50 and 1 gives 60. With no selection the value stays 0.
			int video_format = 0;
			if (spin_video_format.getSelectedItemPosition()==0) {
				video_format = 50;
			} else if (spin_video_format.getSelectedItemPosition()==1){
				video_format = 60;
			}
			
			
			// Stream and Cbr are copied from the loaded replies, so only frame rate, bit rate and
			// quality change. The last argument is twice the frame rate, for example 25 frames
			// gives 50.
			mCamera.sendIOCtrl(12546, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0,
					video_param1.u32Stream, video_param1.u32Cbr , max_frame_rate_val, bit_rate_val, image_quality_val,  max_frame_rate_val*2));
			mCamera.sendIOCtrl(12546, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0,
					video_param2.u32Stream, video_param2.u32Cbr , max_frame_rate_val2, bit_rate_val2, image_quality_val2,  max_frame_rate_val2*2));
			
			// The profile is kept from the loaded coding reply, so only the format changes.
			mCamera.sendIOCtrl(16651, VelreViaDefines.HI_P2P_CODING_PARAM.parseContent(
					0, video_format, coding_param.u32Profile));
			// A fresh dialog waits for the 16651 reply; the activity stays open after the values
			// are sent.
			showProgressDialog();
		}
		
	};
	
	/**
	 * Returns RESULT_OK with an empty extras bundle whether or not anything was sent, then plays
	 * the slide-out animation after finish.
	 */
	private void quit(boolean isPressOK) {
		if (mCamera != null) {
			mCamera.unregisterIOListener(this);
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);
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
	 * Created with the activity, so its messages run on that activity's thread. receiveIOCtrlData
	 * only forwards data here, and every view update happens in this method.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	        Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			
	        switch (msg.what) {
	        case 12545: // video parameters of one stream
	        	VelreViaDefines.HI_P2P_S_VIDEO_PARAM video_param = new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(data);
	        	// Stream 1 fills the main fields and 0 fills the second ones. Any other value is
	        	// ignored and leaves the stored params unchanged.
	        	if (video_param.u32Stream == 1) {
				video_param1 = video_param;
	            	edt_bit_rate.setText(String.valueOf(video_param1.u32BitRate));
	    			edt_max_frame_rate.setText(String.valueOf(video_param1.u32Frame));
	    			edt_image_quality.setText(String.valueOf(video_param1.u32Quality));
				
	        	} else if (video_param.u32Stream == 0) {
	        		video_param2 = video_param;
	        		edt_bit_rate2.setText(String.valueOf(video_param2.u32BitRate));
	    			edt_max_frame_rate2.setText(String.valueOf(video_param2.u32Frame));
	    			edt_image_quality2.setText(String.valueOf(video_param2.u32Quality));
	        	}
	        	break;
	        case 16650: // coding parameters
	        	coding_param = new VelreViaDefines.HI_P2P_CODING_PARAM(data);
	        	// A frequency other than 50 or 60 leaves the spinner as it was, but coding_param
	        	// is still stored, so the OK check can pass.
	        	if (coding_param.u32Frequency == 50) {
	        		spin_video_format.setSelection(0);
	        	} else if (coding_param.u32Frequency == 60) {
	        		spin_video_format.setSelection(1);
	        	}
	        	dismissProgressDialog();
	    		break;
	        case 16651: // coding parameters set
	        	dismissProgressDialog(); 
	    		break;
	        default:
	    		break;
			}
	        
	        super.handleMessage(msg);
		}
	};
	
	/**
	 * Accepts data only from the camera this screen opened, compared by reference. The message
	 * type becomes msg.what, and the payload goes into the bundle under "data" for the handler.
	 */
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
	        bundle.putInt("sessionChannel", sessionChannel);
	        bundle.putByteArray("data", data);
	        
	        Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Uses cancel, so the dialog's cancel listener runs as well; does nothing when no dialog was
	 * ever created.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}
	/**
	 * The back key can cancel the dialog but a touch outside cannot. The key listener returns
	 * false, so keys keep their default handling, and the dismiss and cancel listeners do nothing.
	 */
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false); // 点击外面区域不起作用，即不cancel
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {

			}
		});
        progressDialog.setMessage(getText(R.string.txt_loading));
        progressDialog.show();
	}
	
	

}
