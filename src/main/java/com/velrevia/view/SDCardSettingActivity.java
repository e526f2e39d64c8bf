/*
 * Shows a camera's SD card total and free space and lets the user format the card. onCreate finds
 * the camera by the dev_uid extra, registers for IO replies and sends query 28946; replies reach a
 * Handler that fills in the sizes. Formatting, after a confirm dialog, starts a ThreadFormartSD,
 * sends command 28947 and shows a progress dialog. The thread waits up to 15 seconds, or until the
 * dialog's dismissal wakes it, then posts -55 so the handler closes the dialog, queries the sizes
 * again and reports success only if the 28947 reply arrived.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class SDCardSettingActivity extends Activity implements
		IRegisterIOListener {

	private MyCamera mCamera;
	private TextView txtStorageTotalSize, txtStorageFreeSize;
	private Button btnCancel, btnFormatSDCard;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.dialog_AdvancedSetting));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.sdcard_settings);

		// With no matching camera mCamera stays null and no size query is sent.
		String dev_uid = getIntent().getExtras().getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (dev_uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);
				mCamera.sendIOCtrl(28946,
						new byte[0]);// 查询SD卡信息

				break;
			}
		}

		btnFormatSDCard = (Button) findViewById(R.id.btnFormatSDCard);
		btnCancel = (Button) findViewById(R.id.title_btn_back);

		txtStorageTotalSize = (TextView) findViewById(R.id.txtStorageTotalSize);
		txtStorageFreeSize = (TextView) findViewById(R.id.txtStorageFreeSize);

		btnFormatSDCard.setOnClickListener(btnFormatSDCardListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// quit unregisters the listener and finishes before the default back handling runs.
			quit(false);

			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Configuration cfg = SDCardSettingActivity.this.getResources()
				.getConfiguration();// 取得配置对象

		switch (cfg.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:

			break;
		case Configuration.ORIENTATION_PORTRAIT:

			break;
		default:
			break;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Unregisters from the camera so no more replies reach the handler, then returns RESULT_OK
	 * with empty extras and slides out.
	 */
	private void quit(boolean isPressOK) {

		if (mCamera != null) {

			mCamera.unregisterIOListener(this);

		}
		Intent intent = new Intent();
		Bundle extras = new Bundle();

		intent.putExtras(extras);
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Replies for other cameras are dropped; matching ones become a Message whose what is the
		// reply type, so the views are updated on the main thread.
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

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");

			switch (msg.what) {
			case 28946: {// SD卡信息

				VelreViaDefines.HI_P2P_S_SD_INFO info = new VelreViaDefines.HI_P2P_S_SD_INFO(
						data);
				// Sizes are divided by 1024 with integer division: a u32Space of 31457280 shows
				// 30720 MB, and anything under 1024 shows 0 MB.
				txtStorageFreeSize
						.setText(String.valueOf(info.u32LeftSpace / 1024)
								+ " MB");
				txtStorageTotalSize.setText(String.valueOf(info.u32Space / 1024)
						+ " MB");
			}
				break;
			case 28947: {// 响应SD卡格式化回调

				// Marks that the device answered the format command; run resets the flag when the
				// wait starts.
				isFormartCMD = true;

			}
				break;
			case -55: {// 结束SD卡格式化

				dismissProgressDialog();
				// Re-queries after every format wait, whether it ended by timeout, by reply or by
				// the user dismissing the dialog, so the sizes refresh.
				mCamera.sendIOCtrl(28946,
						new byte[0]);// 查询SD卡信息
				// Without the 28947 reply the dialog still closes, but no success toast is shown.
				if (isFormartCMD) {
					Toast.makeText(SDCardSettingActivity.this,
							getText(R.string.tips_format_sdcard_success)
									.toString(), Toast.LENGTH_SHORT).show();
				}

			}
				break;

			}
			super.handleMessage(msg);
		}

	};
	private boolean isFormartCMD = false;

	private View.OnClickListener btnFormatSDCardListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(SDCardSettingActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getText(R.string.tips_warning))
					.setMessage(
							getText(R.string.tips_format_sdcard_confirm))
					.setPositiveButton(getText(R.string.ok),// 设置确定按钮
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// A new wait thread starts only if none is running. Dismissing
									// the dialog clears formatThread, so the next format gets a fresh
									// thread.
									if (formatThread == null) {
										formatThread = new ThreadFormartSD();
										formatThread.start();
									}
									mCamera.sendIOCtrl(
											28947,
											new byte[0]);
									showProgressDialog();

								}

							})
					.setNegativeButton(getText(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).show();

		}
	};

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			quit(false);

		}
	};

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	private void showProgressDialog() {
		// A new dialog each time, so progressDialog always refers to the latest one shown.
		progressDialog = new ProgressDialog(SDCardSettingActivity.this);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Backing out cancels the dialog, which fires the dismiss listener and ends the thread's
		// wait early.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Also runs when the handler cancels the dialog after the wait ends. notify then
				// has no waiter, and formatThread is only cleared.
				if (formatThread != null) {
					formatThread.stopThread();
					formatThread = null;
				}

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
		progressDialog.setMessage(SDCardSettingActivity.this
				.getText(R.string.txt_loading));
		progressDialog.show();
	}

	/**
	 * The running wait thread, or null when none; only the confirm button sets it and only the
	 * dismiss listener clears it.
	 */
	private ThreadFormartSD formatThread = null;

	// 等待格式化结束（最多15秒）后通知界面
	private class ThreadFormartSD extends Thread {
		private Object m_formartSD = new Object();

		public ThreadFormartSD() {

		}

		/**
		 * Waking the wait early makes run post -55 at once instead of after the full timeout.
		 */
		public void stopThread() {

			Log.v("velrevia", "ThreadFormartSD stop ");
			synchronized (m_formartSD) {
				m_formartSD.notify();
			}
		}

		@Override
		public void run() {
			// Cleared at the start of each wait so an earlier format's reply cannot count for this
			// one.
			isFormartCMD = false;

			try {
				synchronized (m_formartSD) {
					// Returns after 15000 ms at most, or sooner when stopThread notifies; either
					// way -55 is posted next.
					m_formartSD.wait(15000);
				}

				Message msg = new Message();
				msg.what = -55;

				handler.sendMessage(msg);

			} catch (Exception e) {
				// An interrupt lands here, and then no -55 is posted, so the dialog stays open.
				e.printStackTrace();
			}
		}
	}
}
