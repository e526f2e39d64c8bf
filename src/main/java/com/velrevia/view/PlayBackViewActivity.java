/*
 * Plays back a recording from the camera in MainActivity.CameraList whose UID matches the dev_uid
 * extra, starting at the 8-byte time in the st extra. Creation sends query 28951; the time zone
 * reply may shift that start time for daylight saving, then starts playback. Play-control replies,
 * device errors and decoded-frame timestamps all become Messages to one Handler, which updates
 * mMediaState, the play button, the bars and the seek bar. The play button and the seek bar send
 * control and position requests. onPause stops playback and detaches the GLMonitor that onResume
 * attaches.
 */
package com.velrevia.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.velrevia.VelreViaDefines;
import com.velrevia.Packet;
import com.velrevia.control.Camera;
import com.velrevia.control.GLMonitor;
import com.velrevia.control.IRegisterDecoderVideoListener;
import com.velrevia.control.IRegisterIOListener;
import com.velrevia.control.IRegisterMonitorTouch;
import com.symeto.vipcam.R;

/**
 * 回放界面
 */
public class PlayBackViewActivity extends Activity implements
		IRegisterIOListener, View.OnClickListener, IRegisterMonitorTouch,
		IRegisterDecoderVideoListener {

	private GLMonitor monitor = null;
	private Button btnPlay, btnBack, btnExit;
	/**
	 * Timestamp of the first non-zero decoded frame; seek bar progress is measured from it.
	 */
	private long firstPlayTime;
	/**
	 * Clip length from the pb_time extra; it sets the seek bar's max and is the divisor when a
	 * drag becomes a percentage.
	 */
	private long pbtime;

	private MyCamera mCamera = null;
	private String mDevUID, mEvtUUID = null;
	private LinearLayout bottomBar;
	private FrameLayout topBar;
	private SeekBar seekbar_palyback;
	/**
	 * Start time sent with every playback request; onCreate copies the first 8 bytes of st, so a
	 * shorter array throws, and the time zone reply may replace it.
	 */
	byte[] startTime;
	private final int MEDIA_STATE_STOPPED = 0x00;
	private final int MEDIA_STATE_PLAYING = 0x01;
	private final int MEDIA_STATE_PAUSED = 0x02;
	private final int MEDIA_STATE_OPENING = 0x03;
	private int mPlaybackChannel = -1;
	private int mMediaState = MEDIA_STATE_STOPPED;

	/**
	 * Becomes true 2 seconds after the time zone query is sent; until then an end-of-stream error
	 * is ignored.
	 */
	private boolean isRecvStop = false;

	/**
	 * Message code for progress updates from decoderVideo; it must differ from every IO control
	 * type the same handler switches on.
	 */
	private static final int progesshandle = 0x00991222;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		mDevUID = bundle.getString("dev_uid");
		byte[] b_startTime = bundle.getByteArray("st");
		Log.v("camera", "dev_uid:" + mDevUID + "     sStartTime:"
				+ Packet.getHex(b_startTime, b_startTime.length));
		startTime = new byte[8];
		System.arraycopy(b_startTime, 0, startTime, 0, 8);
		Log.v("camera", "dev_uid:" + mDevUID + "     :"
				+ Packet.getHex(b_startTime, b_startTime.length));
		pbtime = bundle.getLong("pb_time");
		// Without a matching UID mCamera stays null: no listeners are registered, no query is sent
		// and the seek bar is hidden.
		for (MyCamera camera : MainActivity.CameraList) {
			if (mDevUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);
				mCamera.registerDecVideoListener(this);
				break;
			}
		}
		setupViewInLandscapeLayout();
		if (mCamera != null) {
			mMediaState = MEDIA_STATE_OPENING;
			mCamera.sendIOCtrl(28951, new byte[0]);// 查询时区
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isRecvStop = true;
				}
			}, 2000);


		}
		// For the first second after creation onKeyDown swallows every key.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				isCanKey = true;
			}
		}, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (monitor != null) {
			// Video is attached on channel 0 each time the activity resumes, matching the detach
			// in onPause.
			monitor.attachCamera(mCamera, 0);
			monitor.registerTouchListener(this);
			monitor.setIsPTZ(0);

			Log.v("velrevia", "attachCamera in onResume");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCamera != null) {
			mCamera.unregisterIOListener(this);
			mCamera.unRegisterDecVideoListener(PlayBackViewActivity.this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The state drops to STOPPED, so a late end-of-stream error no longer shows the end
			// toast.
			mCamera.stopListening();
			mCamera.stopPlayBack(startTime);
			mMediaState = MEDIA_STATE_STOPPED;
		}
		if (monitor != null) {
			monitor.deattachCamera();
		}
	}

	private void setupViewInLandscapeLayout() {
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.playback_landscape);
		bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		topBar = (FrameLayout) findViewById(R.id.topBar);
		btnPlay = (Button) findViewById(R.id.btn_play);
		btnExit = (Button) findViewById(R.id.btn_exit);
		btnPlay.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		seekbar_palyback = (SeekBar) findViewById(R.id.seekBar_playback);
		seekbar_palyback.setMax((int) pbtime);
		Log.v("velrevia", "pbtime:" + pbtime);
		monitor = (GLMonitor) findViewById(R.id.monitor);
		monitor.setFocusableInTouchMode(true);
		// 设备不支持拖动定位时隐藏进度条
		if (mCamera == null || !mCamera.getCmdFunction(16677)) {
			seekbar_palyback.setVisibility(View.GONE);
		} else {
			seekbar_palyback
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Turns the dropped position into a percentage of the clip: with
							// pbtime 600 and progress 150, 150*100/600 gives 25. The multiply is
							// done in int before the division by the long.
							long p = seekBar.getProgress() * 100 / pbtime;
							Log.v("velrevia", "onStopTrackingTouch:"
									+ seekBar.getProgress() + "   p:" + p);
							mCamera.sendIOCtrl(
									16677,
									VelreViaDefines.HI_P2P_PB_SETPOS_REQ
											.parseContent(0, (int) p,
													startTime));
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// Keeps decoderVideo from moving the bar until the device's
							// seek-complete timestamp clears the flag.
							isDrag = true;
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {


						}
					});

		}
	}

	private void quit() {
		mCamera.sendIOCtrl(8195,
				VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(3,
						(short) 2,
						startTime));
		Bundle extras = new Bundle();
		extras.putString("event_uuid", mEvtUUID);
		final Intent intent = new Intent();
		intent.putExtras(extras);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {

		// Replies from other cameras are dropped; the rest are packed into a Message whose what is
		// the reply type, so the handler runs them on the main thread.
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

	private boolean isDrag = false;
	private boolean isCanKey = false;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {

			case -2999: {
				// The failing command code is read as a little-endian int from the start of the
				// payload.
				int err_cmd = Packet.byteArrayToInt_Little(data);
				Log.e("camera",
								"pb-----------------HI_P2P_ERROR_CMD--------------------"
										+ err_cmd + "   mMediaState:"
										+ mMediaState);
				if (err_cmd == 2) {// 回调error=2 媒体流已经播放完成
					// Ignored in the first 2 seconds and when already stopped, so the toast and
					// the bar reveal happen once per playback.
					if (isRecvStop && mMediaState != MEDIA_STATE_STOPPED) {
						Toast.makeText(PlayBackViewActivity.this,
								getText(R.string.tips_play_record_end),
								Toast.LENGTH_LONG).show();
						mMediaState = MEDIA_STATE_STOPPED;
						invalidateButton();
						bottomBar.setVisibility(View.VISIBLE);
						topBar.setVisibility(View.VISIBLE);
					}

				}

			}
				break;
			case 8195: {// 回放控制
				// A reply longer than 12 bytes carries a command int at offset 12, and only
				// command 1 marks playing; a reply of 1 to 12 bytes marks playing outright; an
				// empty reply changes nothing.
				if (data.length > 12) {
					int command = Packet.byteArrayToInt_Little(data, 12);
					Log.e("camera",
							"HI_P2P_PB_PLAY_CONTROL data len:" + data.length
									+ "  command:" + command);
					if (command == 1) {

						mMediaState = MEDIA_STATE_PLAYING;
						firstFreamTime = 0;
					}
				} else if (data.length <= 12 && data.length > 0) {
					mMediaState = MEDIA_STATE_PLAYING;
					firstFreamTime = 0;
				}

			}
				break;
			case 28951: {// 时区

				VelreViaDefines.HI_P2P_S_TIME_ZONE timezone = new VelreViaDefines.HI_P2P_S_TIME_ZONE(
						data);
				int index = 0;
				// Looks the device's zone up in the first 24 table rows; with no match index stays
				// 0, so row 0's DST column decides.
				for (int i = 0; i < 24; i++) {
					if (DeviceTimeSettingActivity.TimeZoneField[i][0] == timezone.s32TimeZone) {
						index = i;
						break;
					}
				}
				Log.v("HI_P2P_GET_TIME_ZONE", "HI_P2P_GET_TIME_ZONE:" + index);
				if (timezone.u32DstMode == 1
						&& DeviceTimeSettingActivity.TimeZoneField[index][1] == 1) {
					VelreViaDefines.STimeDay starttime = new VelreViaDefines.STimeDay(
							startTime, 0);
					Log.v("velrevia", "DST------------------------------"
							+ starttime.toString());
					// Adjusts the start time through resetData(-1) and writes the result back into
					// startTime, so later play, seek and stop requests use the shifted time too.
					starttime.resetData(-1);
					startTime = starttime.parseContent();
					Log.v("velrevia", "DST------------------------------"
							+ starttime.toString());
				}
				// Playback starts only after this reply, so the time used is already DST-adjusted.
				mCamera.startPlayBack(startTime);
			}
				break;
			case PlayBackViewActivity.progesshandle: {

				// Elapsed progress: with firstPlayTime 5000 and a frame timestamp 5120, the bar
				// moves to 120.
				int t = (int) (msg.arg1 - firstPlayTime);
				seekbar_palyback.setProgress(t);
				Log.v("velrevia", "---pbtime:" + msg.arg1 + "    ft:"
						+ firstPlayTime);
			}
			}
		}
	};

	/**
	 * OPENING matches neither branch, so the icon keeps whatever it showed before.
	 */
	private void invalidateButton() {

		if (mMediaState == MEDIA_STATE_STOPPED
				|| mMediaState == MEDIA_STATE_PAUSED) {
			btnPlay.setBackgroundResource(R.drawable.ic_menu_play);
		} else if (mMediaState == MEDIA_STATE_PLAYING) {
			btnPlay.setBackgroundResource(R.drawable.ic_menu_stop);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!isCanKey) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		Log.e("velrevia", "onClick        pb btn:" + mMediaState);
		switch (v.getId()) {

		case R.id.btn_exit: {
			finish();
			Log.e("velrevia", "onClick       R.id.btn_exitR.id.btn_exitR.id.btn_exitR.id.btn_exit");
		}
			break;
		case R.id.btn_play: {
			// The state changes at once, before any reply; stopped sends control value 1, while
			// both pausing and resuming send 3.
			if (mMediaState == MEDIA_STATE_STOPPED) {
				mMediaState = MEDIA_STATE_PLAYING;
				if (mCamera != null) {
					mCamera.sendIOCtrl(8195,
							VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(3,
									(short) 1, startTime));
				}
			} else if (mMediaState == MEDIA_STATE_PLAYING) {
				mMediaState = MEDIA_STATE_PAUSED;
				if (mCamera != null) {
					mCamera.sendIOCtrl(8195,
							VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(3,
									(short) 3, startTime));
				}

			} else if (mMediaState == MEDIA_STATE_PAUSED) {
				mMediaState = MEDIA_STATE_PLAYING;
				if (mCamera != null) {
					mCamera.sendIOCtrl(8195,
							VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(3,
									(short) 3, startTime));
				}
			}
		}
			break;
		}
		// Runs after either button, so the icon follows the state just set.
		invalidateButton();
	}

	@Override
	public boolean onMonitorTouch(View view, MotionEvent event) {
		// Tells a tap from a drag: a touch counts as a click unless it moves more than 20 pixels
		// on either axis before lifting.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			down_x = event.getX();
			down_y = event.getY();
			isClicked = true;
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			float move_x = event.getX();
			float move_y = event.getY();
			if (Math.abs(move_x - down_x) > 20 || Math.abs(move_y - down_y) > 20) {
				// 如果Move之间的差值大于20则不计入点击事件
				isClicked = false;
			}
		}
			break;
		case MotionEvent.ACTION_UP: {
			int ori = PlayBackViewActivity.this.getResources()
					.getConfiguration().orientation;
			// The bars toggle only on a click, and only in landscape.
			if (isClicked && Configuration.ORIENTATION_LANDSCAPE == ori) {
				if (bottomBar != null) {
					if (bottomBar.getVisibility() == View.VISIBLE) {
						bottomBar.setVisibility(View.INVISIBLE);

					} else {
						bottomBar.setVisibility(View.VISIBLE);
					}
				}
				if (topBar != null) {
					if (topBar.getVisibility() == View.VISIBLE) {
						topBar.setVisibility(View.INVISIBLE);

					} else {
						topBar.setVisibility(View.VISIBLE);
					}
				}

				isClicked = false;
			}
		}
			break;
		}
		// Returning false leaves the event unconsumed for the monitor's own handling.
		return false;
	}

	private int firstFreamTime = 0;

	@Override
	public void decoderVideo(Camera camera, int avChannel, int timeStamp) {

		// 设备回放定位完成标志
		if (timeStamp == 1174405122) {
			Log.e("velrevia", "---VelreViaDefines.HI_P2P_DEV_PLAYBACK_POS_FLAG:"
							+ timeStamp
							+ "    ft:" + firstPlayTime);
			// Clearing isDrag lets later frames update the seek bar again; the marker itself never
			// reaches the bar.
			isDrag = false;
		} else {
			// While the user drags or a seek is pending, frame timestamps are discarded so the bar
			// does not jump back.
			if (isDrag) {
				return;
			}
			// Only the first non-zero timestamp sets the origin; zero stamps are still posted as
			// progress.
			if (isFirstFream && timeStamp != 0) {
				firstPlayTime = timeStamp;
				isFirstFream = false;

				Log.v("velrevia", "---ft  pbtime:" + firstFreamTime);
			}
			// Progress goes through the handler so the seek bar is only touched on the main
			// thread.
			if (mCamera == camera) {
				Message msg = new Message();
				msg.what = PlayBackViewActivity.progesshandle;
				msg.arg1 = timeStamp;
				handler.sendMessage(msg);
			}
		}

	}

	private boolean isFirstFream = true;// 第一帧标志

	/**
	 * Set on touch down; the move check clears it, and so does a bar toggle on lift.
	 */
	boolean isClicked;
	float down_x, down_y;
}
