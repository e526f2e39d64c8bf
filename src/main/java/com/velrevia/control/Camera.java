/*
 * Runs one peer-to-peer session with a camera device, found by its UID, and splits the work across
 * background threads that share this object's fields. connect() starts ThreadConnectDev, which
 * opens the session into mSessionHandle and calls login(); login() makes sure channel 0 exists and
 * queues the login command. ThreadSendIOCtrl drains channel 0's command queue to the device, and
 * ThreadRecvIOCtrl reads the replies, answers some of them itself and starts the receive, decode
 * and audio threads when a live or playback stream is granted. Video frames travel from
 * ThreadRecvVideo through VideoFrameQueue to ThreadDecodeVideo and the GL listener, audio travels
 * through AudioFrameQueue to ThreadDecodeAudio and an AudioTrack, and while recording a copy goes
 * to RecodeVideoFrameQueue for ThreadEncodeMP4. init() must come before connect(), and startShow()
 * only has an effect once a session and channel 0 exist.
 */
package com.velrevia.control;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.decoder.util.DecG711;
import com.decoder.util.DecG726;
import com.decoder.util.H264Decoder;
import com.encoder.util.EncAVI;
import com.encoder.util.EncMp4;
import com.velrevia.VelreVia;
import com.velrevia.VelreViaDefines;
import com.velrevia.VelreViaQoSParam;
import com.velrevia.Packet;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Camera {
	/**
	 * Values passed to setRecordingStatus and the recording listener. startRecoding reports
	 * LOADING at once; the encoder thread reports ING only after it has created its writer on the
	 * first I-frame; stopRecoding reports NONE.
	 */
	public static final int RECORDING_STATUS_NONE = 0;
	public static final int RECORDING_STATUS_ING = 1;
	public static final int RECORDING_STATUS_LOADING = 2;

	/**
	 * Kept only to be passed on to VelreViaQoSParam.improve and reduce; it is set from outside
	 * through setChipVersion.
	 */
	public static final int CHIP_VERSION_HISI = 0;
	public static final int CHIP_VERSION_GOKE = 1;

	/**
	 * States delivered as the third argument of receiveSessionData. ThreadConnectDev sends
	 * CONNECTING, UNKNOWN_DEVICE, TIMEOUT and CONNECT_FAILED. ThreadRecvIOCtrl sends CONNECTED or
	 * WRONG_PASSWORD after the login reply. ThreadCheckSessionStatus sends 0 on every good poll.
	 */
	public static final int CONNECTION_STATE_NONE = 0;
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
	public static final int CONNECTION_STATE_TIMEOUT = 6;
	public static final int CONNECTION_STATE_UNSUPPORTED = 7;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

	/**
	 * Handed unchanged to HI_P2P_S_DOC.parseContent in init(); its content is opaque to this
	 * class.
	 */
	public static final String P2P_SERVER = "EFGNFJBOKAIEGHJOEKHAFPEDGLNMHMNHHHFKBADPAGJDLLKPDMANCCPKGFLBIBLCAMMLKHDOOKNKBPCIJEMA";

	/**
	 * connect() stores these and login() reads them to build the 4096 login request;
	 * ThreadSendIOCtrl masks that payload when logging.
	 */
	private String mDevUID, account, password;

	public long alarmTime = 0;

	private int chipVersion = 0;

	public int VideoQuality = 0;

	/**
	 * Set by ThreadRecvIOCtrl from the reply to the 61441 probe that follows a good login.
	 * ThreadRecvVideo starts ThreadQoS only while this is true.
	 */
	private boolean isQOSon = false;

	/**
	 * Command code used for every set-video-parameter request, and the reply code ThreadRecvIOCtrl
	 * matches against. It is 12546 by default and switches to 61442 once the 61441 probe succeeds.
	 */
	private int cmdSetVideoParam = 12546;

	private ThreadConnectDev mThreadConnectDev = null;
	private ThreadSendAudio mThreadSendAudio = null;
	private ThreadCheckSessionStatus mThreadChkSesStatus = null;
	/**
	 * Threads that need an open session wait on this monitor with a timeout. ThreadConnectDev
	 * calls notify() once after it opens a session, which wakes only one waiter, so the others
	 * notice the new handle when their own 100 ms or 1000 ms timeout expires.
	 */
	private final Object mWaitObjectForConnected = new Object();
	/**
	 * A single alarm reader for the whole camera, created by start() and bound to the channel that
	 * created it.
	 */
	private ThreadAlarm mThreadAlarm = null;
	private int recordingStatus = RECORDING_STATUS_NONE;

	private int connect_state = -1;

	/**
	 * -1 means there is no session. ThreadConnectDev assigns handle[0] after every open attempt,
	 * whatever the result, and disconnect() resets it. It is volatile because every worker thread
	 * polls its sign.
	 */
	private volatile int mSessionHandle = -1;
	/**
	 * Taken from the session-status flag on the first good poll of a session, then passed to the
	 * video-parameter constructor in startShow and to VelreViaQoSParam.improve. It stays -1 until
	 * that poll.
	 */
	private volatile int connect_type = -1;

	/**
	 * These are synchronized lists, but a for-each loop over them is still not atomic, so every
	 * scan in this class holds synchronized (mAVChannels) itself.
	 */
	protected List<AVChannel> mAVChannels = Collections
			.synchronizedList(new Vector<AVChannel>());
	/**
	 * Listener loops index these lists with get(i) and re-read size() on every pass, so each
	 * access locks briefly and the list lock is never held while a callback runs.
	 */
	private List<IRegisterIOListener> mIOListeners = Collections
			.synchronizedList(new Vector<IRegisterIOListener>());
	private List<IRegisterSessionListener> mSessionListeners = Collections
			.synchronizedList(new Vector<IRegisterSessionListener>());
	private List<IRegisterAlarmListener> mAlarmListeners = Collections
			.synchronizedList(new Vector<IRegisterAlarmListener>());

	/**
	 * Single-slot listeners: register replaces the current one, and unregister clears it whatever
	 * argument it is given.
	 */
	private IRegisterOpenGLListener mGLListener = null;
	private IRegisterRecordingStatus mRecordingListener = null;
	private IRegisterDecoderVideoListener mDecVideoListener = null;

	/**
	 * Set from the live reply at offset 12 or the playback reply at offset 8. 1 selects G.726
	 * decoding and 0 selects G.711. ThreadDecodeAudio idles while it is negative, and
	 * audioDev_stop sets it back to -1.
	 */
	private int audio_type = -1;
	/**
	 * Frame size taken from the same replies. It sizes the receive and decode buffers and the MP4
	 * writer, and isValidFrameSize checks it before any thread is started.
	 */
	private int video_width = -1;
	private int video_height = -1;
	/**
	 * Guards audioDev_init and audioDev_stop so the AudioTrack is created and released only once
	 * for each decode thread.
	 */
	private boolean mInitAudio = false;
	
	private AudioTrack mAudioTrack = null;
	/**
	 * Controls whether ThreadRecvVideo queues audio frames and whether ThreadDecodeAudio plays
	 * them. It becomes true on the 12547 reply or when playback starts, and false on the 12548
	 * reply or in stopPlayBack.
	 */
	private boolean isListening = false;
	/**
	 * Makes the status thread read connect_type only once per session; disconnect() sets it back
	 * to true.
	 */
	private boolean isFirstLogin = true;

	/**
	 * A live-view request that is in progress. startShow creates it, the 12545 reply reads its
	 * fields, and the set-parameter reply uses it for the 4097 live request and then clears it.
	 * While it is non-null, startShow ignores further calls unless isReconnct is true.
	 */
	VelreViaDefines.HI_P2P_S_VIDEO_PARAM video_param = null;

	/**
	 * Capability bitmap decoded from the 61445 reply; getCmdFunction returns false until it
	 * arrives.
	 */
	private VelreViaDefines.HI_P2P_FUNCTION cmd_function = null;
	private boolean isDecodeing = false;
	/**
	 * Required by startListening, startSpeak and the creation of ThreadSendAudio; stopShow clears
	 * it.
	 */
	private boolean isShowing = false;

	private int isPush = 0;
	private int palyStatus = 0;

	/**
	 * Filled by HI_P2P_SessionStatus on every poll of the status thread.
	 */
	public st_PPCS_Session sessionInfo = new st_PPCS_Session();

	private int saveFreamCount = 0;

	/**
	 * The parameters that the QoS loop adjusts. It is seeded from video_param when the 12545 reply
	 * arrives, and ThreadQoS skips its window while it is null.
	 */
	private VelreViaDefines.HI_P2P_S_VIDEO_PARAM videoParamQoS = null;
	/**
	 * Timestamp of the newest video frame, written by ThreadRecvVideo. ThreadQoS subtracts the
	 * previous window's value from it to get the time span the window covered.
	 */
	private int saveFreamTime = 0;
	/**
	 * Tells apart set-parameter replies caused by ThreadQoS (true), which are swallowed, from the
	 * one in the startShow chain (false), which must be followed by the 4097 live request.
	 */
	private boolean setVideoPreamOnly = false;
	/**
	 * Per-window video frame and byte counts. ThreadRecvVideo adds to them and ThreadQoS zeroes
	 * them every 2 s; they are volatile so each thread sees the other's writes.
	 */
	private volatile int freamCount = 0;
	private volatile int byteCount = 0;

	/**
	 * Set by ThreadRecvVideo when a read returns the end-of-playback marker. ThreadDecodeVideo
	 * clears it and reports -2999 with payload 2 once its queue has drained.
	 */
	private boolean isRecvPlayBackEndFlag = false;

	public int getChipVersion() {
		return chipVersion;
	}

	public void setChipVersion(int chipVersion) {
		this.chipVersion = chipVersion;
	}

	/**
	 * Process-wide library setup, synchronized on the class so it cannot interleave with uninit;
	 * it must run before any connect.
	 */
	public synchronized static int init() {
		return VelreVia
				.HI_P2P_Init(VelreViaDefines.HI_P2P_S_DOC.parseContent(
						P2P_SERVER, 1));
	}

	public synchronized static int uninit() {
		return VelreVia.HI_P2P_DeInit();
	}

	/**
	 * Stores the UID and credentials, then starts the connect and status threads only if they are
	 * not already running. A second call on a live session only changes the values the next
	 * login() will use.
	 */
	public void connect(String uid, String viewAccount, String viewPasswd) {
		mDevUID = uid;
		setAccount(viewAccount);
		setPassword(viewPasswd);
		Log.v("velrevia", "login acc:" + viewAccount);
		Log.v("velrevia", "mThreadConnectDev:" + mThreadConnectDev + "     uid:"
				+ uid);
		if (mThreadConnectDev == null) {
			Log.v("velrevia", " ==  null  mThreadConnectDev:"
					+ mThreadConnectDev);
			mThreadConnectDev = new ThreadConnectDev();
			mThreadConnectDev.start();
		}

		if (mThreadChkSesStatus == null) {
			mThreadChkSesStatus = new ThreadCheckSessionStatus();
			mThreadChkSesStatus.start();
		}

	}

	/**
	 * Stopping the connect thread also closes an open session. Clearing both references lets the
	 * next connect() start fresh threads. Channel threads are left to stop(); while the handle is
	 * -1 they sit in their wait loops.
	 */
	public void disconnect() {
		if (mThreadConnectDev != null) {
			mThreadConnectDev.stopThread();
		}

		if (mThreadChkSesStatus != null) {
			mThreadChkSesStatus.stopThread();
		}

		mThreadConnectDev = null;
		mThreadChkSesStatus = null;

		mSessionHandle = -1;
		isFirstLogin = true;

		connect_type = -1;
		video_param = null;
	}

	/**
	 * Synchronized on the Camera so two callers cannot both create the same channel. A new channel
	 * gets its receive, send and alarm threads. An existing channel only gets back the threads
	 * that stop() nulled out. login() calls this for channel 0.
	 */
	public synchronized void start(int avChannel) {
		AVChannel existing = null;
		synchronized (mAVChannels) {
			for (AVChannel ch : mAVChannels) {
				if (ch.getChannel() == avChannel) {
					existing = ch;
					break;
				}
			}
		}

		if (existing == null) {
			AVChannel channel = new AVChannel(avChannel);
			mAVChannels.add(channel);

			channel.threadRecvIOCtrl = new ThreadRecvIOCtrl(channel);
			channel.threadRecvIOCtrl.start();

			channel.threadSendIOCtrl = new ThreadSendIOCtrl(channel);
			channel.threadSendIOCtrl.start();

			mThreadAlarm = new ThreadAlarm(channel);
			mThreadAlarm.start();

		} else {

			if (existing.threadRecvIOCtrl == null) {
				existing.threadRecvIOCtrl = new ThreadRecvIOCtrl(existing);
				existing.threadRecvIOCtrl.start();
			}

			if (existing.threadSendIOCtrl == null) {
				existing.threadSendIOCtrl = new ThreadSendIOCtrl(existing);
				existing.threadSendIOCtrl.start();
			}
			if (mThreadAlarm == null) {
				mThreadAlarm = new ThreadAlarm(existing);
				mThreadAlarm.start();
			}

		}

	}

	/**
	 * Signals the channel's command threads and the alarm thread and nulls them so start() can
	 * make new ones. stopThread only clears a flag, so a thread blocked in a 15 s read leaves when
	 * that read returns.
	 */
	public void stop(int avChannel) {
		synchronized (mAVChannels) {
			int idx = -1;
			for (int i = 0; i < mAVChannels.size(); i++) {
				AVChannel ch = mAVChannels.get(i);
				if (ch.getChannel() == avChannel) {

					if (ch.threadRecvIOCtrl != null) {
						ch.threadRecvIOCtrl.stopThread();
					}

					if (ch.threadSendIOCtrl != null) {
						ch.threadSendIOCtrl.stopThread();
					}

					ch.threadRecvIOCtrl = null;
					ch.threadSendIOCtrl = null;

					if (mThreadAlarm != null) {
						mThreadAlarm.stopThread();
					}
					mThreadAlarm = null;
					break;
				}
			}
			if (idx >= 0) {
				mAVChannels.remove(idx);
			}
		}
	}

	/**
	 * Makes sure channel 0 exists and empties its queue so the login request is sent before any
	 * stale command. It then queues request 4096 with the account and password. ThreadConnectDev
	 * calls it right after the session opens.
	 */
	private void login() {
		AVChannel channel = null;
		synchronized (mAVChannels) {
			for (AVChannel ch : mAVChannels) {
				if (ch.getChannel() == 0) {
					channel = ch;
					break;
				}
			}
		}

		if (channel == null) {
			start(0);
		}

		if (channel != null) {
			channel.IOCtrlQueue.removeAll();
		}

		sendIOCtrl(
				4096,
				VelreViaDefines.HI_P2P_LOGIN_INFO.parseContent(0, account,
						password));

	}

	/**
	 * Only channel 0's queue is used; ThreadSendIOCtrl sends the command later on its own thread.
	 * If channel 0 does not exist, the command is silently dropped.
	 */
	public void sendIOCtrl(int type, byte[] data) {
		synchronized (mAVChannels) {
			for (AVChannel ch : mAVChannels) {
				if (ch.getChannel() == 0) {
					ch.IOCtrlQueue.Enqueue(type, data);
				}
			}
		}
	}

	public void registerGLListener(IRegisterOpenGLListener listener) {
		mGLListener = listener;

	}

	public void unRegisterGLListener(IRegisterOpenGLListener listener) {
		mGLListener = null;
	}

	public void registerRecordingListener(IRegisterRecordingStatus listener) {
		mRecordingListener = listener;
	}

	public void unRegisterRecordingListener(IRegisterRecordingStatus listener) {
		mRecordingListener = null;
	}

	public void registerDecVideoListener(IRegisterDecoderVideoListener listener) {
		mDecVideoListener = listener;
	}

	public void unRegisterDecVideoListener(
			IRegisterDecoderVideoListener listener) {
		mDecVideoListener = null;
	}

	/**
	 * Returns true only when the listener was actually added; equals-based contains rejects
	 * duplicates.
	 */
	public boolean registerSessionListener(IRegisterSessionListener listener) {
		boolean result = false;
		if (!mSessionListeners.contains(listener)) {
			Log.i("velrevia", "register Session listener");
			mSessionListeners.add(listener);
			result = true;
		}
		return result;
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean unRegisterSessionListener(IRegisterSessionListener listener) {
		boolean result = false;
		if (mSessionListeners.contains(listener)) {
			Log.i("velrevia", "unregister Session listener");
			mSessionListeners.remove(listener);
			result = true;
		}
		return result;
	}

	public boolean registerIOListener(IRegisterIOListener listener) {
		boolean result = false;
		if (!mIOListeners.contains(listener)) {
			Log.i("velrevia", "register IOTC listener");
			mIOListeners.add(listener);
			result = true;
		}
		Log.v("velrevia", "mIOTCListeners  size:" + mIOListeners.size());
		return result;
	}

	public boolean unregisterIOListener(IRegisterIOListener listener) {
		boolean result = false;
		if (mIOListeners.contains(listener)) {
			Log.i("velrevia", "unregister IOTC listener");
			mIOListeners.remove(listener);
			result = true;
		}
		return result;
	}

	public void registerAlarmListener(IRegisterAlarmListener listener) {
		if (!mAlarmListeners.contains(listener)) {
			Log.i("velrevia", "register alarm listener");
			mAlarmListeners.add(listener);
		}
	}

	public void unRegisterAlarmListener(IRegisterAlarmListener listener) {
		if (mAlarmListeners.contains(listener)) {
			Log.i("velrevia", "unregister alarm listener");
			mAlarmListeners.remove(listener);
		}
	}

	/**
	 * Sends playback request 8195 with sub-code 1. Its reply, handled in ThreadRecvIOCtrl, starts
	 * receiving on stream channel 3.
	 */
	public void startPlayBack(byte[] startTime) {
		sendIOCtrl(8195,
				VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(3, (short) 1,
						startTime));
	}

	/**
	 * Sends the same request with sub-code 2, then tears down channel 0's streaming threads
	 * locally without waiting for the reply. The threads are only signalled, so they finish on
	 * their own.
	 */
	public void stopPlayBack(byte[] startTime) {
		sendIOCtrl(8195,
				VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(3, (short) 2,
						startTime));
		AVChannel channel = null;
		synchronized (mAVChannels) {
			for (AVChannel ch : mAVChannels) {
				if (ch.getChannel() == 0) {
					channel = ch;
					break;
				}
			}
		}

		Log.v("camera", "stopshow  channel:" + channel);
		isListening = false;
		if (channel != null) {

			if (channel.threadRecvVideo != null) {
				channel.threadRecvVideo.stopThread();
			}

			if (channel.threadDecVideo != null) {
				channel.threadDecVideo.stopThread();
			}

			if (channel.threadDecAudio != null) {
				channel.threadDecAudio.stopThread();
			}

			if (channel.threadQoS != null) {
				channel.threadQoS.stopThread();
			}

			channel.threadRecvVideo = null;
			channel.threadDecVideo = null;
			channel.threadDecAudio = null;
			channel.threadQoS = null;

			channel.VideoFrameQueue.removeAll();
		}

	}

	/**
	 * First step of the live-view chain: 12545 asks for the current parameters. Its reply leads to
	 * a set-parameter request, whose reply leads to the 4097 live request, whose reply starts the
	 * stream threads. The null check stops a repeated call from starting a second chain while one
	 * is pending.
	 */
	public void startShow(int quality, boolean isReconnct) {
		Log.v("velrevia", "start show  video_param: " + video_param);
		if (video_param == null || isReconnct) {
			video_param = new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(quality,
					connect_type);
			isListening = false;
			setVideoPreamOnly = false;
			sendIOCtrl(
					12545,
					VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0,
							video_param.u32Stream, 0, 0, 0, 0, 0));
			isShowing = true;
		}
	}

	/**
	 * Sends 4098, signals channel 0's streaming threads, clears its video queue, and ends talk and
	 * recording. The threads are not joined, so they may still be finishing when this returns.
	 */
	public void stopShow() {
		isShowing = false;
		sendIOCtrl(4098, new byte[0]);
		AVChannel channel = null;
		synchronized (mAVChannels) {
			for (AVChannel ch : mAVChannels) {
				if (ch.getChannel() == 0) {
					channel = ch;
					break;
				}
			}
		}

		Log.v("camera", "stopshow  channel:" + channel);
		if (channel != null) {

			if (channel.threadRecvVideo != null) {
				channel.threadRecvVideo.stopThread();
			}

			if (channel.threadDecVideo != null) {
				channel.threadDecVideo.stopThread();
			}

			if (channel.threadDecAudio != null) {
				channel.threadDecAudio.stopThread();
			}

			if (channel.threadQoS != null) {
				channel.threadQoS.stopThread();
			}

			channel.threadRecvVideo = null;
			channel.threadDecVideo = null;
			channel.threadDecAudio = null;
			channel.threadQoS = null;

			channel.VideoFrameQueue.removeAll();
		}
		stopSpeak();
		stopRecoding(0);
	}

	/**
	 * Only sends the request; isListening turns true when ThreadRecvIOCtrl sees the 12547 reply.
	 */
	public void startListening() {
		if (isShowing) {
			sendIOCtrl(12547, new byte[0]);
		}
	}

	public void stopListening() {
		sendIOCtrl(12548, new byte[0]);
	}

	/**
	 * The microphone thread is started by ThreadRecvIOCtrl when the 4113 reply arrives, and only
	 * while isShowing is still true.
	 */
	public void startSpeak() {
		if (isShowing) {
			sendIOCtrl(4113,
					VelreViaDefines.HI_P2P_S_TALK_REQ.parseContent(0, 0));
		}
	}

	/**
	 * Joins the sending thread so the AudioRecord is stopped and released before this returns.
	 */
	public void stopSpeak() {
		sendIOCtrl(4114, new byte[0]);
		if (mThreadSendAudio != null) {
			mThreadSendAudio.stopThread();
			try {
				mThreadSendAudio.interrupt();
				mThreadSendAudio.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThreadSendAudio = null;
		}
	}

	/**
	 * Wakes ThreadConnectDev from its 5 s pause so it retries at once.
	 */
	public void notifyConnect() {
		if (mThreadConnectDev != null) {
			mThreadConnectDev.notifyConnect();
		}
	}

	/**
	 * Creates or overwrites fileName with the whole array. Errors are printed and swallowed, and
	 * the stream is closed in finally.
	 */
	private void writeFileSdcard(String fileName, byte[] message) {

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(fileName);
			fout.write(message);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reports LOADING at once; ING comes later from the encoder thread. If the channel is missing
	 * or already has an encoder thread, nothing more happens. isRecoding is what makes the receive
	 * and audio threads copy frames to the recording queue.
	 */
	public void startRecoding(int avChannel, String path) {
		setRecordingStatus(RECORDING_STATUS_LOADING);
		AVChannel channel = null;
		synchronized (mAVChannels) {
			for (AVChannel ch : mAVChannels) {
				if (ch.getChannel() == avChannel) {
					channel = ch;
					break;
				}
			}
		}

		if (channel != null) {
			Log.i("IOTCamera", "startRecoding");
			if (channel.threadEncMp4 == null) {
				channel.threadEncMp4 = new ThreadEncodeMP4(channel, path);
				channel.threadEncMp4.start();
				channel.isRecoding = 1;
			}
		}
	}

	/**
	 * Joins the encoder thread so the MP4 is finished before the queue is cleared and isRecoding
	 * is reset. NONE is reported both before and after the teardown.
	 */
	public void stopRecoding(int avChannel) {
		setRecordingStatus(RECORDING_STATUS_NONE);
		synchronized (mAVChannels) {
			for (int i = 0; i < mAVChannels.size(); i++) {
				AVChannel ch = mAVChannels.get(i);
				if (ch.getChannel() == avChannel) {

					if (ch.threadEncMp4 != null) {
						ch.threadEncMp4.stopThread();
						try {
							ch.threadEncMp4.interrupt();
							ch.threadEncMp4.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						ch.threadEncMp4 = null;
					}

					ch.RecodeVideoFrameQueue.removeAll();
					ch.isRecoding = 0;

					break;
				}
			}
			setRecordingStatus(RECORDING_STATUS_NONE);
		}
	}

	/**
	 * Synchronized on the Camera together with audioDev_stop. It returns false both on failure and
	 * when audio is already set up, so ThreadDecodeAudio calls it only when mInitAudio is false.
	 * With 8000 Hz, mono and 16-bit, the buffer is the platform's minimum size. The G.726 decoder
	 * state is created only for audio_type 1.
	 */
	private synchronized boolean audioDev_init(int sampleRateInHz,
			int channelConfig, int audioFormat) {
		boolean result = false;
		if (!mInitAudio) {
			int minBufSize = AudioTrack.getMinBufferSize(sampleRateInHz,
					channelConfig, audioFormat);
			if (minBufSize == AudioTrack.ERROR_BAD_VALUE
					|| minBufSize == AudioTrack.ERROR) {
				result = false;
			} else {
				try {
					mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
							sampleRateInHz, channelConfig, audioFormat,
							minBufSize, AudioTrack.MODE_STREAM);
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
					return false;
				}
				if (audio_type == 1) {
					DecG726.g726_dec_state_create((byte) 0, (byte) 2);
				}
				mAudioTrack.setStereoVolume(1.0f, 1.0f);
				mAudioTrack.play();
				mInitAudio = true;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Releases the track and any G.726 state and resets audio_type to -1, so the next stream must
	 * report its audio type again.
	 */
	private synchronized void audioDev_stop() {
		if (mInitAudio) {
			if (mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
			if (audio_type == 1) {
				DecG726.g726_dec_state_destroy();
			}
			audio_type = -1;
			mInitAudio = false;
		}
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String pwd) {
		this.password = pwd;
	}

	public String getmDevUID() {
		return mDevUID;
	}

	public void setmDevUID(String mDevUID) {
		this.mDevUID = mDevUID;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * Returns the channel's most recent decoded frame from getSnapshot, or null when no channel
	 * matches.
	 */
	public Bitmap SnapshotGL(int avChannel) {
		Bitmap result = null;
		synchronized (mAVChannels) {
			for (int i = 0; i < mAVChannels.size(); i++) {
				AVChannel ch = mAVChannels.get(i);
				if (avChannel == ch.getChannel()) {
					result = ch.getSnapshot();
					break;
				}
			}
		}
		return result;
	}

	public int getSessionHandle() {
		return mSessionHandle;
	}

	public int getConnectType() {
		return connect_type;
	}

	public boolean isDecodeing() {
		return isDecodeing;
	}

	public boolean isQOSon() {
		return isQOSon;
	}

	/**
	 * Finds the command's position in cmd_list, then tests one bit of s32Function: byte index/8,
	 * with the mask func_mod_list[index%8]. For example, position 11 tests byte 1 with mask entry
	 * 3. It returns false for an unlisted command or before the 61445 reply.
	 */
	public boolean getCmdFunction(int cmd) {
		boolean result = false;
		if (cmd_function != null) {
			int index = -1;

			Log.e("velrevia",
					"VelreViaDefines.cmd_list.length:"
							+ VelreViaDefines.cmd_list.length);
			for (int i = 0; i < VelreViaDefines.cmd_list.length; i++) {
				if (VelreViaDefines.cmd_list[i] == cmd) {
					index = i;
					break;
				}
			}

			if (index < 0) {
				return false;
			}
			int byteIndex = index / 8;
			int bitIndex = index % 8;

			if ((cmd_function.s32Function[byteIndex] & VelreViaDefines.func_mod_list[bitIndex]) != 0)
				result = true;
		}
		return result;
	}

	public int getRecordingStatus() {
		return recordingStatus;
	}

	/**
	 * ThreadRecvVideo allocates width*height*3 bytes, so this rejects sizes that are not positive
	 * and products that overflow int. 1920x1080 gives 6,220,800 and passes; 40000x20000 gives
	 * 2.4e9 and is rejected.
	 */
	private static boolean isValidFrameSize(int width, int height) {
		return width > 0 && height > 0
				&& (long) width * height * 3 <= Integer.MAX_VALUE;
	}

	/**
	 * The listener is called on the caller's thread, which can be the encoder thread; the channel
	 * argument is always 0.
	 */
	public void setRecordingStatus(int recordingStatus) {
		this.recordingStatus = recordingStatus;
		if (mRecordingListener != null) {
			mRecordingListener.recordingStatusChange(this, 0, recordingStatus);
		}
	}

	/**
	 * Polls command replies with a 4 passed as the channel argument and a 15 s timeout. It hands
	 * the alarm time and type to the alarm listeners.
	 */
	public class ThreadAlarm extends Thread {
		private boolean bIsRunning = false;
		int maxBuff = 1024;
		byte[] buf = new byte[maxBuff];
		int nReadSize = 0;
		byte[] emptyCmd = new byte[4];
		byte[] cmd = new byte[4];
		int cmdType = 0;
		private AVChannel mAVChannel = null;
		int dataLen = -1;

		public ThreadAlarm(AVChannel channel) {
			mAVChannel = channel;
		}

		public void stopThread() {
			bIsRunning = false;
			Log.v("camera", "ThreadAlarm stop ");
		}

		@Override
		public void run() {
			bIsRunning = true;
			while (bIsRunning) {
				if (mSessionHandle < 0) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// Clears cmd before each read so a failed read does not leave the previous command
				// type in it.
				System.arraycopy(emptyCmd, 0, cmd, 0, 4);
				nReadSize = VelreVia.HI_P2P_Cmd_ReadResponse(mSessionHandle,
						4, cmd, buf, dataLen, 15000);

				cmdType = Packet.byteArrayToInt_Little(cmd);

				Log.v("velrevia", "alarm nReadSize:" + nReadSize);
				// Payload layout: UTC time as a little-endian int at offset 4, type at offset 8.
				// Listeners are called on this thread.
				if (nReadSize > 0) {

					int u32TimeUTC = Packet.byteArrayToInt_Little(buf, 4);
					int type = Packet.byteArrayToInt_Little(buf, 8);

					Log.v("velrevia", "alarm time:" + u32TimeUTC + "    type:"
							+ type);

					Log.i("velrevia", "HI_P2P_Cmd_ReadResponse(" + nReadSize
							+ ", 0x" + Integer.toHexString(cmdType) + ", "
							+ Packet.getHex(buf, nReadSize) + ")");

					for (int i = 0; i < mAlarmListeners.size(); i++) {
						IRegisterAlarmListener listener = mAlarmListeners
								.get(i);
						listener.receiveAlarmData(Camera.this, u32TimeUTC, type);
					}
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Waits for a session, then polls its status every 8 s and reports the result to session
	 * listeners. stopThread notifies the monitor so the thread does not sit out a full 8 s wait.
	 */
	private class ThreadCheckSessionStatus extends Thread {
		private boolean m_bIsRunning = false;
		private Object m_waitObjForCheckDevStatus = new Object();

		public void stopThread() {
			m_bIsRunning = false;
			synchronized (m_waitObjForCheckDevStatus) {
				m_waitObjForCheckDevStatus.notify();
			}
		}

		@Override
		public void run() {
			super.run();
			m_bIsRunning = true;
			byte[] sesStatus = new byte[8];

			// Waits 1 s at a time until ThreadConnectDev publishes a valid handle.
			while (m_bIsRunning && mSessionHandle < 0) {
				try {
					synchronized (mWaitObjectForConnected) {
						mWaitObjectForConnected.wait(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			while (m_bIsRunning) {
				if (mSessionHandle >= 0) {
					// 检测Session的连接质量线程
					int nRet = VelreVia.HI_P2P_SessionStatus(mSessionHandle,
							sesStatus, sessionInfo);
					if (nRet >= 0) {
						// connect_type is read from the status flag only on the first good poll of
						// each session.
						if (isFirstLogin) {
							VelreViaDefines.HI_P2P_S_SESTAT sestat = new VelreViaDefines.HI_P2P_S_SESTAT(
									sesStatus);
							connect_type = sestat.u32Flag;
							Log.v("velrevia", "connect_type:" + connect_type);
							isFirstLogin = false;
						}
						// Every good poll reports state 0, which acts as a heartbeat for
						// listeners.
						for (int i = 0; i < mSessionListeners.size(); i++) {
							IRegisterSessionListener listener = mSessionListeners
									.get(i);
							listener.receiveSessionData(Camera.this, 0, 0);
						}
					} else if (nRet == -1005) {
						// 超时
						for (int i = 0; i < mSessionListeners.size(); i++) {
							IRegisterSessionListener listener = mSessionListeners
									.get(i);
							listener.receiveSessionData(Camera.this, 0,
									CONNECTION_STATE_TIMEOUT);
						}
					} else {
						for (int i = 0; i < mSessionListeners.size(); i++) {
							IRegisterSessionListener listener = mSessionListeners
									.get(i);
							listener.receiveSessionData(Camera.this, 0,
									CONNECTION_STATE_CONNECT_FAILED);
						}
					}
				}

				synchronized (m_waitObjForCheckDevStatus) {
					try {
						m_waitObjForCheckDevStatus.wait(8000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Log.i("velrevia", "===ThreadCheckDevStatus exit===");
		}
	}

	/**
	 * Retries opening the session: each attempt announces CONNECTING and calls HI_P2P_SessionOpen.
	 * Success runs login(), wakes one waiter and ends the loop. -1008 reports an unknown device
	 * and stops retrying. Other failures report and then wait 5 s, or less if notifyConnect wakes
	 * it.
	 */
	private class ThreadConnectDev extends Thread {
		private boolean mIsRunning = false;
		private Object m_waitForStopConnectThread = new Object();

		public ThreadConnectDev() {
		}

		/**
		 * Closes the session and wakes the thread only when a handle exists; otherwise the thread
		 * notices the cleared flag after its current wait.
		 */
		public void stopThread() {
			mIsRunning = false;
			if (mSessionHandle >= 0) {
				VelreVia.HI_P2P_SessionClose(mSessionHandle);
				Log.e("velrevia", mDevUID + "  session state!! end "
						+ "HI_P2P_SessionClose:" + mSessionHandle);
				synchronized (m_waitForStopConnectThread) {
					m_waitForStopConnectThread.notify();
				}
			}
		}

		public void notifyConnect() {
			synchronized (m_waitForStopConnectThread) {
				m_waitForStopConnectThread.notify();
			}
		}

		@Override
		public void run() {
			mIsRunning = true;
			while (mIsRunning) {
				int nRet = -1;
				int[] handle = new int[1];

				for (int i = 0; i < mSessionListeners.size(); i++) {
					IRegisterSessionListener listener = mSessionListeners
							.get(i);
					listener.receiveSessionData(Camera.this, 0,
							CONNECTION_STATE_CONNECTING);
				}

				nRet = VelreVia
						.HI_P2P_SessionOpen(
								handle,
								VelreViaDefines.HI_P2P_S_SEATTR.parseContent(
										mDevUID, (short) 0));

				// Stored even when the open failed; the other threads only look at whether it is
				// negative.
				mSessionHandle = handle[0];

				if (nRet >= 0) {
					mIsRunning = false;
					Log.e("velrevia", mDevUID + "  session state!!  open"
							+ " mSessionHandle:" + mSessionHandle);
					// login() runs before the notify, so the login command is already queued when
					// the waiting threads resume.
					login();
					synchronized (mWaitObjectForConnected) {
						mWaitObjectForConnected.notify();
					}
				} else if (nRet == -1008) {
					for (int i = 0; i < mSessionListeners.size(); i++) {
						IRegisterSessionListener listener = mSessionListeners
								.get(i);
						listener.receiveSessionData(Camera.this, 0,
								CONNECTION_STATE_UNKNOWN_DEVICE);
					}
					break;
				} else if (nRet == -1005) {
					// 超时
					for (int i = 0; i < mSessionListeners.size(); i++) {
						IRegisterSessionListener listener = mSessionListeners
								.get(i);
						listener.receiveSessionData(Camera.this, 0,
								CONNECTION_STATE_TIMEOUT);
					}
				} else {
					for (int i = 0; i < mSessionListeners.size(); i++) {
						IRegisterSessionListener listener = mSessionListeners
								.get(i);
						listener.receiveSessionData(Camera.this, 0,
								CONNECTION_STATE_CONNECT_FAILED);
					}
				}

				synchronized (m_waitForStopConnectThread) {
					try {
						m_waitForStopConnectThread.wait(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.v("VelreViaCamera", "nRet:" + nRet + "   handle:"
						+ handle[0]);
			}
			Log.i("velrevia", "===ThreadConnectDev exit===");
		}
	}

	/**
	 * Plays the audio frames queued by ThreadRecvVideo. The output device is opened on the first
	 * frame, each frame is decoded by audio_type into PCM and written to the AudioTrack, and while
	 * recording the PCM is also queued for the encoder.
	 */
	public class ThreadDecodeAudio extends Thread {
		private boolean bIsRunning = false;
		private AVChannel mAVChannel = null;

		public ThreadDecodeAudio(AVChannel channel) {
			mAVChannel = channel;
		}

		public void stopThread() {
			bIsRunning = false;
			Log.v("camera", "ThreadDecodeAudio stop ");
		}

		@Override
		public void run() {
			// PCM buffer of 2048 bytes. The G.711 path uses 320 bytes of it: 160 16-bit samples,
			// or 20 ms at 8 kHz.
			byte[] pcmOutBuf = new byte[1024 * 2];
			long[] G726OutBufLen = new long[1];
			boolean bFirst = true;
			boolean bInitAudio = false;
			int nSamplerate = -1;
			int nFPS;

			bIsRunning = true;

			while (bIsRunning) {

				// While not listening, the queue is emptied every second so old audio is not
				// played once listening resumes.
				if (isListening == false) {
					try {
						mAVChannel.AudioFrameQueue.removeAll();
						sleep(1000);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Waits until a live or playback reply has reported the audio codec.
				if (audio_type < 0) {
					try {
						sleep(500);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (mAVChannel.AudioFrameQueue.getCount() > 0) {
					AVFrame frame = mAVChannel.AudioFrameQueue.removeHead();
					// The device is opened once, at the first frame, with fixed 8 kHz mono 16-bit
					// output; if it cannot be opened, the thread ends.
					if (bFirst && !mInitAudio) {
						bFirst = false;
						int nDatabits;
						int nChannel;
						nSamplerate = 8000;
						nDatabits = AudioFormat.ENCODING_PCM_16BIT;
						nChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
						bInitAudio = audioDev_init(nSamplerate, nChannel,
								nDatabits);
						if (bInitAudio == false) {
							break;
						}
					}
					if (audio_type == 1) {
						DecG726.g726_decode(frame.frmData,
								frame.getFrmSize(), pcmOutBuf,
								G726OutBufLen);
						mAudioTrack.write(pcmOutBuf, 0,
								(int) G726OutBufLen[0]);
						// For logging only: bytes per second divided by decoded bytes per frame.
						// 8000*16/8 = 16000, so 320 decoded bytes gives 50 frames per second.
						nFPS = (nSamplerate * 1 * 16 / 8)
								/ (int) G726OutBufLen[0];

						Log.v("velrevia", "end   dcoderG726  :size"
								+ frame.getFrmSize() + "    fps:" + nFPS);
					} else if (audio_type == 0) {
						// 0：G.711 A
						DecG711.G711Decoder(pcmOutBuf, frame.frmData,
								frame.getFrmSize(), 0);
						// G.711 always yields 320 bytes, so this is 16000/320 = 50.
						nFPS = (nSamplerate * 1 * 16 / 8) / 320;
						mAudioTrack.write(pcmOutBuf, 0, 320);
					}

					// The recorded audio frame holds the decoded PCM, not the received data, and
					// is queued alongside video for the encoder.
					if (mAVChannel.isRecoding > 0) {
						VelreViaDefines.HI_P2P_S_AVFrame head = new VelreViaDefines.HI_P2P_S_AVFrame();
						head.u32AVFrameFlag = frame.head.u32AVFrameFlag;
						head.u32AVFrameLen = 320;
						head.u32AVFramePTS = frame.head.u32AVFramePTS;
						head.u32VFrameType = frame.head.u32VFrameType;
						AVFrame frame_rec = new AVFrame(frame.head,
								pcmOutBuf, 320);
						mAVChannel.RecodeVideoFrameQueue
								.addLast(frame_rec);
					}
				} else {
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Only the thread that opened the device releases it.
			if (bInitAudio) {
				audioDev_stop();
			}

			mAVChannel.AudioFrameQueue.removeAll();
			Log.i("velrevia", "===ThreadDecodeAudio exit===");
		}
	}

	/**
	 * Decodes queued video frames with H264Decoder into one YUV buffer and paces them by their
	 * device timestamps. Each frame is handed to the GL and decoder listeners and stored as the
	 * snapshot.
	 */
	public class ThreadDecodeVideo extends Thread {
		private boolean m_bIsRunning = false;
		private AVChannel mAVChannel = null;

		public ThreadDecodeVideo(AVChannel channel, int w, int h) {
			this.mAVChannel = channel;

			videoW = w;
			videoH = h;

			Log.v("velrevia", "start dec w:" + videoW + "   h:" + videoH);
		}

		public void stopThread() {
			m_bIsRunning = false;
			Log.v("camera", "ThreadDecodeVideo stop ");
		}

		int videoW;
		int videoH;

		@Override
		public void run() {
			System.gc();

			long firstTimeStampFromDevice = 0;
			long firstTimeStampFromLocal = 0;
			long lastUpdateDispFrmPreSec = 0;
			long lastFrameTimeStamp = 0;
			int[] framePara = new int[4];
			// Sized for 4:2:0 YUV: w*h*3/2, so 1280x720 needs 1,382,400 bytes.
			byte[] yuvBuffer = new byte[videoW * videoH * 3 / 2];
			int[] out_width = new int[1];
			int[] out_height = new int[1];
			int[] out_size = new int[1];
			boolean bInitH264 = false;

			mAVChannel.VideoFPS = 0;
			m_bIsRunning = true;

			boolean checkFristFream = true;
			isRecvPlayBackEndFlag = false;
			while (m_bIsRunning) {
				if (mAVChannel.VideoFrameQueue.getCount() > 0) {
					AVFrame avFrame = mAVChannel.VideoFrameQueue.removeHead();

					if (avFrame != null) {
						int avFrameSize = avFrame.getFrmSize();
						// A marker frame carries no picture; its size value is passed to
						// decoderVideo in place of a timestamp.
						if (avFrameSize == 1174405122) {
							if (mDecVideoListener != null) {
								mDecVideoListener.decoderVideo(Camera.this,
										mAVChannel.getChannel(),
										1174405122);
							}
						} else if (avFrameSize > 0) {

							out_size[0] = 0;
							out_width[0] = 0;
							out_height[0] = 0;

							// The decoder is created lazily on the first real frame, and
							// isDecodeing follows its lifetime.
							if (!bInitH264) {
								Log.i("velrevia", "init  start");
								H264Decoder.HIH264Dec_init();
								Log.i("velrevia", "init   end");
								bInitH264 = true;
								isDecodeing = true;
							}
							// Until the first I-frame, P-frames are dropped because they cannot be
							// decoded without it. That first I-frame is also written to
							// /Snapshot/fream on external storage.
							if (checkFristFream) {
								if (avFrame.isIFrame()) {
									checkFristFream = false;
									File rootFolder = new File(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/Snapshot/");
									File targetFolder = new File(
											rootFolder.getAbsolutePath());
									String filename = "fream";
									String file = targetFolder
											.getAbsoluteFile() + "/" + filename;

									writeFileSdcard(file, avFrame.frmData);
								} else {
									Log.e("velrevia", "drop P fream when init");
									continue;
								}
							}

							// framePara holds the size given to the constructor, so the output
							// size always equals videoW by videoH, with out_size = w*h*2.
							framePara[2] = videoW;
							framePara[3] = videoH;
							H264Decoder.HIH264Dec_decoder(avFrame.frmData,
									avFrameSize, framePara[2], framePara[3],
									yuvBuffer);
							out_width[0] = framePara[2];
							out_height[0] = framePara[3];
							out_size[0] = out_width[0] * out_height[0] * 2;

							if ((out_size[0] > 0 && out_width[0] > 0 && out_height[0] > 0)) {
								int videoWidth = out_width[0];
								int videoHeight = out_height[0];

								// sleepTime = (frame timestamp - base device timestamp) - (now -
								// base local time). With bases 10000 and 500000, a frame stamped
								// 10400 that arrives at local 500300 sleeps 100 ms.
								long sleepTime = 0;

								if (avFrame != null
										&& firstTimeStampFromDevice != 0
										&& firstTimeStampFromLocal != 0) {

									long t = System.currentTimeMillis();

									sleepTime = avFrame.getTimeStamp()
											- firstTimeStampFromDevice
											+ firstTimeStampFromLocal - t;

									if (sleepTime >= 0) {
										/*
										 * 画面卡顿或网络恢复后时间基准可能失效：
										 * 1.单次sleep时间最长不超过1000ms，
										 * 2.当前帧与上一帧的PTS差大于1000ms时重置基准时间。
										 */
										if ((avFrame.getTimeStamp() - lastFrameTimeStamp) > 1000) {
											firstTimeStampFromDevice = avFrame
													.getTimeStamp();
											firstTimeStampFromLocal = t;
											Log.i("velrevia",
													"RESET base timestamp");
											// 修正时间
											if (sleepTime > 1000) {
												sleepTime = 1000 / 30;
											}
										}
										// Every pause is capped at 1 s.
										if (sleepTime > 1000) {
											sleepTime = 1000;
										}
										try {
											Thread.sleep(sleepTime);
										} catch (Exception ex) {
										}
									}
									lastFrameTimeStamp = avFrame.getTimeStamp();
								}

								// The first displayed frame sets the baseline and is shown without
								// sleeping. A base value of 0 counts as unset, so a device
								// timestamp of 0 keeps re-basing.
								if (!(firstTimeStampFromDevice != 0 && firstTimeStampFromLocal != 0)) {
									lastFrameTimeStamp = avFrame.getTimeStamp();
									firstTimeStampFromDevice = avFrame
											.getTimeStamp();
									firstTimeStampFromLocal = System
											.currentTimeMillis();
								}

								mAVChannel.VideoFPS++;

								if (mGLListener != null) {
									mGLListener.receiveYuvFrameData(Camera.this,
											mAVChannel.getChannel(),
											yuvBuffer, videoWidth, videoHeight);
								}

								if (mDecVideoListener != null) {
									mDecVideoListener.decoderVideo(Camera.this,
											mAVChannel.getChannel(),
											avFrame.getTimeStamp());
								}

								// Keeps the latest frame for SnapshotGL.
								mAVChannel.setSnapshot(yuvBuffer,
										videoWidth, videoHeight);
								long now = System.currentTimeMillis();
								if (now - lastUpdateDispFrmPreSec > 60 * 1000) {
									lastUpdateDispFrmPreSec = now;
								}
							}
						}

						// Drops the data reference so the array can be collected while the loop
						// goes on.
						if (avFrame != null)
							avFrame.frmData = null;
					}
				} else {
					// Reports the end of playback only after every queued frame has been shown:
					// -2999 with payload 2, and only once.
					if (isRecvPlayBackEndFlag) {
						isRecvPlayBackEndFlag = false;
						for (int i = 0; i < mIOListeners.size(); i++) {
							byte[] err_cmd = Packet.intToByteArray_Little(2);
							IRegisterIOListener listener = mIOListeners.get(i);
							listener.receiveIOCtrlData(Camera.this,
									mAVChannel.getChannel(),
									-2999, err_cmd);
						}
					}
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// The decoder is released only if this thread created it.
			if (bInitH264) {
				Log.v("velrevia", "PlayCtrl_UninitPlayCtrl_Uninit  start");
				H264Decoder.HIH264Dec_uninit();
				Log.v("velrevia", "PlayCtrl_UninitPlayCtrl_Uninit  end");
				isDecodeing = false;
			}

			System.gc();
			Log.i("velrevia", "===ThreadDecodeVideo exit===");
		}
	}

	/**
	 * Writes the recording queue to an AVI file. The writer is created on the first I-frame, with
	 * frame rate and size fixed at that point, and every later frame is written with its type and
	 * timestamp until stopThread.
	 */
	public class ThreadEncodeAVI extends Thread {

		private static final int MAX_BUF_SIZE = 2764800;
		private boolean m_bIsRunning = false;
		private AVChannel mAVChannel = null;
		private String path = null;

		public ThreadEncodeAVI(AVChannel channel, String p) {
			mAVChannel = channel;
			path = p;
		}

		public void stopThread() {
			m_bIsRunning = false;
		}

		@Override
		public void run() {
			System.gc();

			long lastFrameTimeStamp = 0;
			long delayTime = 0;
			m_bIsRunning = true;
			int[] pAVIHandle = new int[1];
			pAVIHandle[0] = -1;

			boolean bSkipThisRound = false;

			boolean isCreateAVIWriter = false;

			mAVChannel.RecodeVideoFrameQueue.removeAll();

			boolean checkFristFream = true;
			while (m_bIsRunning) {
				if (mAVChannel.RecodeVideoFrameQueue.getCount() > 0) {
					AVFrame avFrame = mAVChannel.RecodeVideoFrameQueue
							.removeHead();
					if (avFrame != null) {
						int avFrameSize = avFrame.getFrmSize();

						// Once delayTime is over 2 s, P-frames are skipped until the next I-frame,
						// and delayTime goes down by the timestamp gap of each skipped frame.
						if (!avFrame.isIFrame() && (delayTime > 2 * 1000)) {
							long skipTime = avFrame.getTimeStamp()
									- lastFrameTimeStamp;
							lastFrameTimeStamp = avFrame.getTimeStamp();
							delayTime -= skipTime;
							bSkipThisRound = true;
						} else if (!avFrame.isIFrame() && bSkipThisRound) {
							long skipTime = avFrame.getTimeStamp()
									- lastFrameTimeStamp;
							lastFrameTimeStamp = avFrame.getTimeStamp();
							delayTime -= skipTime;
						} else if (avFrameSize > 0) {
							if (checkFristFream) {
								if (avFrame.isIFrame()) {
									checkFristFream = false;
								} else {
									Log.e("velrevia", "drop P fream when init");
									continue;
								}
							}
							bSkipThisRound = false;
							if (!isCreateAVIWriter) {
								int ret = EncAVI.AVI_CreateWriter(pAVIHandle,
										path);
								// If creation fails, the loop ends; the writer was never marked
								// created, so nothing is finalised.
								if (pAVIHandle[0] == 0 || ret != 0) {
									Log.i("velrevia",
											"avi_createWriter fail:" + ret);
									Log.i("velrevia", "avi_createWriter fail:"
											+ pAVIHandle[0]);
									break;
								}

								short u16FormatTag = 0;
								short u32FrameRate = 24;
								int u32Width = video_width;
								int u32Height = video_height;

								// Uses the QoS frame rate but never less than 10; without QoS
								// parameters it stays 24.
								if (videoParamQoS != null) {
									if (videoParamQoS.u32Frame > 9) {
										u32FrameRate = (short) videoParamQoS.u32Frame;
									} else {
										u32FrameRate = 10;
									}
								}

								EncAVI.AVI_SetVideoStreamParams(pAVIHandle[0],
										u16FormatTag, u32FrameRate, u32Width,
										u32Height);

								EncAVI.AVI_BeginWriting(pAVIHandle[0]);

								isCreateAVIWriter = true;
								setRecordingStatus(RECORDING_STATUS_ING);
								Log.e("velrevia", "0-----------------pAVIHandle:"
										+ pAVIHandle[0]);
							}

							int frameType = 0;
							// Type 2 is audio; video is 0 for an I-frame and 1 otherwise. Frames
							// with any other flag are written as type 0.
							if (avFrame.getFrameFlag() == 1178687560) {
								frameType = 2;
								Log.v("velrevia", "AUDIO:"
										+ avFrame.getTimeStamp() + "  "
										+ avFrame.frmData + "  "
										+ avFrame.frmData.length);
							} else if (avFrame.getFrameFlag() == 1180063816) {
								if (avFrame.isIFrame()) {
									frameType = 0;
								} else {
									frameType = 1;
								}
								Log.e("velrevia", "VIDEO:"
										+ avFrame.getTimeStamp() + "  "
										+ avFrame.frmData + "  "
										+ avFrame.frmData.length);
							}

							EncAVI.AVI_WriteFrame(pAVIHandle[0], avFrame.frmData,
									avFrame.frmData.length, frameType,
									avFrame.getTimeStamp());
						}
					}
				} else {
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// The file is ended and the writer destroyed only when creation succeeded.
			if (pAVIHandle[0] >= 0 && isCreateAVIWriter) {
				EncAVI.AVI_EndWriting(pAVIHandle[0]);
				EncAVI.AVI_DestroyWriter(pAVIHandle[0]);

				Log.i("velrevia",
						"===AVI_EndWriting AVI_DestroyWriter exit===");
			}

			System.gc();

			Log.i("velrevia", "===ThreadDECAvi  exit===");

		}

	}

	/**
	 * Writes the recording queue to an MP4 file through EncMp4 and is started by startRecoding. It
	 * drops P-frames until the first I-frame, creates the writer on that frame, and finalises the
	 * file when stopped.
	 */
	public class ThreadEncodeMP4 extends Thread {

		private static final int MAX_BUF_SIZE = 2764800;
		private boolean m_bIsRunning = false;
		private AVChannel mAVChannel = null;
		private String path = null;

		public ThreadEncodeMP4(AVChannel channel, String p) {
			mAVChannel = channel;
			path = p;
		}

		public void stopThread() {
			m_bIsRunning = false;
		}

		@Override
		public void run() {
			System.gc();

			long lastFrameTimeStamp = 0;
			long delayTime = 0;
			m_bIsRunning = true;
			int[] pMp4Handle = new int[1];
			pMp4Handle[0] = -1;

			boolean bSkipThisRound = false;

			boolean isCreateMp4Writer = false;

			mAVChannel.RecodeVideoFrameQueue.removeAll();

			boolean checkFristFream = true;
			while (m_bIsRunning) {
				if (mAVChannel.RecodeVideoFrameQueue.getCount() > 0) {
					AVFrame avFrame = mAVChannel.RecodeVideoFrameQueue
							.removeHead();
					if (avFrame != null) {
						int avFrameSize = avFrame.getFrmSize();

						if (!avFrame.isIFrame() && (delayTime > 2 * 1000)) {
							long skipTime = avFrame.getTimeStamp()
									- lastFrameTimeStamp;
							lastFrameTimeStamp = avFrame.getTimeStamp();
							delayTime -= skipTime;
							bSkipThisRound = true;
						} else if (!avFrame.isIFrame() && bSkipThisRound) {
							long skipTime = avFrame.getTimeStamp()
									- lastFrameTimeStamp;
							lastFrameTimeStamp = avFrame.getTimeStamp();
							delayTime -= skipTime;
						} else if (avFrameSize > 0) {

							if (checkFristFream) {
								if (avFrame.isIFrame()) {
									checkFristFream = false;
								} else {
									Log.e("velrevia", "drop P fream when init");
									continue;
								}
							}

							bSkipThisRound = false;
							if (!isCreateMp4Writer) {
								// Height is passed before width, and this call's result is not
								// checked; the writer counts as created anyway.
								EncMp4.HIEncMp4_init(pMp4Handle, video_height,
										video_width, path, 1);
								isCreateMp4Writer = true;
								setRecordingStatus(RECORDING_STATUS_ING);
							}

							// Same mapping as the AVI writer: 2 for audio, 0 for a video I-frame,
							// 1 for other video frames.
							int frameType = 0;
							if (avFrame.getFrameFlag() == 1178687560) {
								frameType = 2;
								Log.v("velrevia", "AUDIO:"
										+ avFrame.getTimeStamp() + "  "
										+ avFrame.frmData + "  "
										+ avFrame.frmData.length);
							} else if (avFrame.getFrameFlag() == 1180063816) {
								if (avFrame.isIFrame()) {
									frameType = 0;
								} else {
									frameType = 1;
								}
								Log.e("velrevia", "VIDEO:"
										+ avFrame.getTimeStamp() + "  "
										+ avFrame.frmData + "  "
										+ avFrame.frmData.length);
							}
							EncMp4.HIEncMp4_write(pMp4Handle[0],
									avFrame.frmData, avFrame.frmData.length,
									frameType, avFrame.getTimeStamp());
						}
					}
				} else {
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			Log.i("velrevia", "===pMp4Handle[0]===" + pMp4Handle[0]);

			// Finalised only if the writer was created and the handle is non-zero.
			if (pMp4Handle[0] != 0 && isCreateMp4Writer) {
				int ret = EncMp4.HIEncMp4_deinit(pMp4Handle[0]);
				Log.i("velrevia", "===AVI_EndWriting AVI_DestroyWriter exit==="
						+ ret);
			}

			System.gc();

			Log.i("velrevia", "===ThreadDECAvi  exit===");

		}

	}

	/**
	 * Every 2 s compares the video received in the window with the configured frame rate.
	 * Depending on the result it asks VelreViaQoSParam to raise or lower the parameters and sends
	 * any change with cmdSetVideoParam. Each window's stats go to the IO listeners under code
	 * -1235.
	 */
	protected class ThreadQoS extends Thread {
		private boolean bIsRunning = false;
		private Object m_waitForCheckQoS = new Object();
		private int lastFreamStamp = 0;
		private int freamInterval = 0;
		private int improve_count = 0;
		private AVChannel mAVChannel = null;
		private int sessionHandle = 0;

		int curWidth = 0;
		int curHeight = 0;

		public ThreadQoS(AVChannel channel, int h) {
			mAVChannel = channel;
			curHeight = h;
			// The handle is captured at creation, and windows are skipped when the current session
			// differs, so a thread left from an old session never sends commands.
			sessionHandle = mSessionHandle;
		}

		public void stopThread() {
			bIsRunning = false;
			Log.v("camera", "ThreadQoS stop ");
			synchronized (m_waitForCheckQoS) {
				m_waitForCheckQoS.notify();
			}
		}

		@Override
		public void run() {
			Log.i("velrevia", "===ThreadQoS start===");
			bIsRunning = true;

			lastFreamStamp = saveFreamTime;

			saveFreamCount = 0;

			while (bIsRunning) {
				synchronized (m_waitForCheckQoS) {
					try {
						m_waitForCheckQoS.wait(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (mAVChannel.threadQoS == null || videoParamQoS == null
						|| mSessionHandle < 0 || sessionHandle != mSessionHandle) {
					continue;
				}

				// Span of device timestamps covered by the window. With u32Frame 15, 2000/15 is
				// 133 in integer math, so a span of 1990 gives lowFrame 14 and intervalFrameDiff
				// 1.
				freamInterval = saveFreamTime - lastFreamStamp;
				Log.e("velrevia", "freamInterval:" + freamInterval
						+ "   freamCount:" + freamCount + "   byteCount:"
						+ byteCount);
				VelreViaDefines.HI_P2P_S_VIDEO_PARAM nextParam = null;

				final int TIME = 2000;

				int timeInterval = Math.abs(TIME - freamInterval);
				int lowFrame = freamInterval / (TIME / videoParamQoS.u32Frame);
				int intervalFrameDiff = Math.abs(lowFrame - videoParamQoS.u32Frame);
				int countFrameDiff = Math.abs(freamCount - videoParamQoS.u32Frame);

				Log.v("velrevia", "intervalFrameDiff:" + intervalFrameDiff + "   countFrameDiff:" + countFrameDiff);

				int improve_value = 50;
				int reduce_value = 150;

				// Below 8 fps the thresholds become one frame period: at 5 fps, improve is 200 and
				// reduce is 200 + 50 = 250.
				if (videoParamQoS.u32Frame < 8) {
					improve_value = 1000 / videoParamQoS.u32Frame;
					reduce_value = (1000 / videoParamQoS.u32Frame)
							+ ((int) ((1000 / videoParamQoS.u32Frame) * 0.25));
				}

				// Built before any doubling below, so this is the measured rate per second: the
				// window count divided by 2 s.
				byte[] b_fream = Packet.intToByteArray_Little(freamCount / 2);
				// When both measures are within 1 of the target, the count is doubled and the
				// thresholds shift toward improving. For target 15, count 15 and span 2000, both
				// diffs are 0, the count becomes 30, improve becomes 100 and reduce becomes 75.
				if (intervalFrameDiff <= 1 && countFrameDiff <= 1) {
					freamCount = freamCount * 2;
					improve_value = improve_value * 2;
					reduce_value = reduce_value / 2;
				}

				// Continuing that example, a deviation of 0 is under 100 and 30 >= 30, so improve
				// is chosen. Reduce is chosen when the deviation reaches reduce_value or when
				// count + 2 < 2*target, for example a count of 20 against a target of 15. Reduce
				// then gets the per-second bytes and frames.
				if (timeInterval < improve_value
						&& videoParamQoS.u32Frame * 2 <= freamCount) {
					nextParam = VelreViaQoSParam.improve(videoParamQoS,
							connect_type, curHeight, chipVersion);

					Log.e("camear", "improve");
				} else if (timeInterval >= reduce_value
						|| videoParamQoS.u32Frame * 2 > freamCount + 2) {
					Log.e("velrevia", " rove_count:" + improve_count);
					improve_count = 0;

					Log.e("camear", "reduce");

					int curFreamcount = freamCount / 2;
					nextParam = VelreViaQoSParam.reduce(videoParamQoS,
							byteCount / 2, curFreamcount, curHeight,
							chipVersion);
				}

				// The flag marks the coming set-parameter reply as a QoS reply, so
				// ThreadRecvIOCtrl swallows it instead of sending another live request.
				if (nextParam != null) {
					videoParamQoS = nextParam;
					setVideoPreamOnly = true;

					sendIOCtrl(
							cmdSetVideoParam,
							VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(
									videoParamQoS.u32Channel,
									videoParamQoS.u32Stream,
									videoParamQoS.u32Cbr,
									videoParamQoS.u32Frame,
									videoParamQoS.u32BitRate,
									videoParamQoS.u32Quality,
									videoParamQoS.u32IFrmInter));
				}

				Log.e("camera", "u32Channel:" + videoParamQoS.u32Channel
						+ "\nu32Stream:" + videoParamQoS.u32Stream
						+ "\nu32Cbr:" + videoParamQoS.u32Cbr + "\nu32Frame:"
						+ videoParamQoS.u32Frame + "\nu32BitRate:"
						+ videoParamQoS.u32BitRate + "\nu32Quality:"
						+ videoParamQoS.u32Quality + "\nu32IFrmInter:"
						+ videoParamQoS.u32IFrmInter);

				// 发送帧率数据到界面

				byte[] qosStats = new byte[5 * 4];

				// Stats layout: five little-endian ints giving the bitrate setting, the received
				// kbit/s, the configured fps, the measured fps and the quality. 256000 bytes in a
				// window gives 256000*8/1024/2 = 1000 kbit/s.
				byte[] b_rate = Packet
						.intToByteArray_Little(videoParamQoS.u32BitRate);
				byte[] b_recive = Packet
						.intToByteArray_Little(((byteCount * 8 / 1024) / 2));
				byte[] b_camera_fream = Packet
						.intToByteArray_Little(videoParamQoS.u32Frame);
				byte[] b_quality = Packet
						.intToByteArray_Little(videoParamQoS.u32Quality);

				System.arraycopy(b_rate, 0, qosStats, 0, 4);
				System.arraycopy(b_recive, 0, qosStats, 4, 4);
				System.arraycopy(b_camera_fream, 0, qosStats, 8, 4);
				System.arraycopy(b_fream, 0, qosStats, 12, 4);
				System.arraycopy(b_quality, 0, qosStats, 16, 4);

				for (int i = 0; i < mIOListeners.size(); i++) {
					IRegisterIOListener listener = mIOListeners.get(i);
					listener.receiveIOCtrlData(Camera.this,
							mAVChannel.getChannel(),
							-1235, qosStats);
				}

				// Starts the next window from the current timestamp with zeroed counters.
				saveFreamCount = freamCount;
				lastFreamStamp = saveFreamTime;
				freamCount = 0;
				byteCount = 0;
			}
			Log.i("velrevia", "===ThreadQoS end===");
		}

	}

	/**
	 * Reads every command reply for its channel and acts on it: login results, the QoS probe,
	 * capabilities and the live-view chain, and starting stream threads on live or playback
	 * replies. Most replies are then copied and passed to the IO listeners.
	 */
	public class ThreadRecvIOCtrl extends Thread {
		private final int TIME_OUT = 15000;
		private boolean bIsRunning = false;
		private AVChannel mAVChannel = null;

		public ThreadRecvIOCtrl(AVChannel channel) {
			mAVChannel = channel;
		}

		public void stopThread() {
			bIsRunning = false;
		}

		@Override
		public void run() {
			bIsRunning = true;
			while (bIsRunning && mSessionHandle < 0) {
				try {
					synchronized (mWaitObjectForConnected) {
						mWaitObjectForConnected.wait(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			byte[] ioCtrlBuf = new byte[1024];

			int dataLen = -1;

			byte[] emptyCmd = new byte[4];
			byte[] cmd = new byte[4];

			while (bIsRunning) {
				if (mSessionHandle < 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				int nRet = -1;

				// Clears cmd before each read so a failed read does not keep the previous command
				// type.
				System.arraycopy(emptyCmd, 0, cmd, 0, 4);
				nRet = VelreVia.HI_P2P_Cmd_ReadResponse(mSessionHandle,
						mAVChannel.getChannel(), cmd, ioCtrlBuf, dataLen,
						TIME_OUT);
				int cmdType = Packet.byteArrayToInt_Little(cmd);
				// After a good login it sends the 61441 probe and reports CONNECTED. -1008 reports
				// a wrong password and ends this thread; other failures report CONNECT_FAILED. The
				// continue skips the listener hand-off and the 10 ms pause.
				if (cmdType == 4096) {
					Log.v("velrevia", "VelreViaDefines.HI_P2P_LOGIN:" + nRet);
					if (nRet >= 0) {
						sendIOCtrl(61441, new byte[0]);
						for (int i = 0; i < mSessionListeners.size(); i++) {
							IRegisterSessionListener listener = mSessionListeners
									.get(i);
							listener.receiveSessionData(Camera.this, 0,
									CONNECTION_STATE_CONNECTED);
						}
						continue;
					} else {
						// 密码错误
						if (nRet == -1008) {
							for (int i = 0; i < mSessionListeners.size(); i++) {
								IRegisterSessionListener listener = mSessionListeners
										.get(i);
								listener.receiveSessionData(Camera.this, 0,
										CONNECTION_STATE_WRONG_PASSWORD);
							}
							break;
						} else {
							for (int i = 0; i < mSessionListeners.size(); i++) {
								IRegisterSessionListener listener = mSessionListeners
										.get(i);
								listener.receiveSessionData(Camera.this, 0,
										CONNECTION_STATE_CONNECT_FAILED);
							}
							continue;
						}
					}
				}

				// The probe result selects which code later set-parameter requests use.
				if (cmdType == 61441) {
					Log.v("velrevia", "cmdType:" + nRet);
					if (nRet >= 0) {
						isQOSon = true;
						cmdSetVideoParam = 61442;
					} else {
						isQOSon = false;
						cmdSetVideoParam = 12546;
					}
				}

				if (nRet >= 0) {

					if (cmdType == 61445) {
						cmd_function = new VelreViaDefines.HI_P2P_FUNCTION(
								ioCtrlBuf);
					}

					// Only while a startShow is pending: reads u32Cbr from offset 8, seeds the QoS
					// parameters and sends them back with the current set-parameter code.
					if (cmdType == 12545
							&& video_param != null) {

						video_param.u32Cbr = Packet.byteArrayToInt_Little(
								ioCtrlBuf, 8);
						videoParamQoS = new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(
								video_param.u32Channel, video_param.u32Stream,
								video_param.u32Cbr, video_param.u32Frame,
								video_param.u32BitRate, video_param.u32Quality,
								video_param.u32IFrmInter);

						sendIOCtrl(
								cmdSetVideoParam,
								VelreViaDefines.HI_P2P_S_VIDEO_PARAM
										.parseContent(
												video_param.u32Channel,
												video_param.u32Stream,
												video_param.u32Cbr,
												video_param.u32Frame,
												video_param.u32BitRate,
												video_param.u32Quality,
												video_param.u32IFrmInter));

						Log.e("camera",
								"GET  u32Channel:" + video_param.u32Channel
										+ "\nu32Stream:"
										+ video_param.u32Stream + "\nu32Cbr:"
										+ video_param.u32Cbr + "\nu32Frame:"
										+ video_param.u32Frame
										+ "\nu32BitRate:"
										+ video_param.u32BitRate
										+ "\nu32Quality:"
										+ video_param.u32Quality
										+ "\nu32IFrmInter:"
										+ video_param.u32IFrmInter);
					}

					// In the startShow chain this sends the 4097 live request and clears
					// video_param. A reply caused by QoS is swallowed. Either way, listeners do
					// not see this reply.
					if (cmdType == cmdSetVideoParam) {
						if (!setVideoPreamOnly && video_param != null) {
							sendIOCtrl(
									4097,
									VelreViaDefines.HI_P2P_S_LIVE_REQ
											.parseContent(video_param.u32Stream,
													1, 0, video_param.u32Quality));

							Log.v("camera",
									"set  u32Stream:" + video_param.u32Stream
											+ "   u32Quality:"
											+ video_param.u32Quality);
							video_param = null;
							continue;
						} else if (videoParamQoS != null) {
							continue;
						}
					}
					// The live reply carries width, height and audio type at offsets 4, 8 and 12.
					// Receive on stream 2 and video decoding start only if the size is valid; each
					// thread is created only if missing.
					if (cmdType == 4097) {
						video_width = Packet.byteArrayToInt_Little(ioCtrlBuf, 4);
						video_height = Packet.byteArrayToInt_Little(ioCtrlBuf,
								8);
						audio_type = Packet.byteArrayToInt_Little(ioCtrlBuf, 12);
						Log.v("VelreVia", "HI_P2P_START_LIVE w:" + video_width
								+ "    h:" + video_height + "     audio_type: "
								+ audio_type);

						mAVChannel.VideoFrameQueue.removeAll();

						if (isValidFrameSize(video_width, video_height)) {
							if (mAVChannel.threadRecvVideo == null) {
								mAVChannel.threadRecvVideo = new ThreadRecvVideo(
										mAVChannel, 2, video_width, video_height);
								mAVChannel.threadRecvVideo.start();
							}

							if (mAVChannel.threadDecVideo == null) {
								mAVChannel.threadDecVideo = new ThreadDecodeVideo(
										mAVChannel, video_width, video_height);
								mAVChannel.threadDecVideo.start();
							}
						} else {
							Log.e("VelreVia", "invalid video size w:" + video_width
									+ "    h:" + video_height);
						}

						if (mAVChannel.threadDecAudio == null) {
							mAVChannel.threadDecAudio = new ThreadDecodeAudio(
									mAVChannel);
							mAVChannel.threadDecAudio.start();
						}
					}

					if (cmdType == 8195) {
						Log.v("VelreVia",
								"VelreViaDefines.HI_P2P_PB_PLAY_CONTROL:" + nRet);
						// A reply of at least 12 bytes carries width, height and audio type at
						// offsets 0, 4 and 8. A longer reply adds a command at offset 12, and
						// exactly 12 bytes counts as command 1. Command 1 enables listening and
						// starts receiving on stream 3.
						int command = -1;
						if (nRet >= 12) {
							video_width = Packet.byteArrayToInt_Little(
									ioCtrlBuf, 0);
							video_height = Packet.byteArrayToInt_Little(
									ioCtrlBuf, 4);
							audio_type = Packet.byteArrayToInt_Little(ioCtrlBuf,
									8);
						}
						if (nRet > 12) {
							command = Packet.byteArrayToInt_Little(ioCtrlBuf,
									12);
						} else if (nRet == 12) {
							command = 1;
						}

						if (command == 1) {
							Log.v("VelreVia", "HI_P2P_PB_PLAY_CONTROL w:"
									+ video_width + "    h:" + video_height
									+ "     audio_type: " + audio_type);

							mAVChannel.VideoFrameQueue.removeAll();
							isListening = true;
							if (isValidFrameSize(video_width, video_height)) {
								if (mAVChannel.threadRecvVideo == null) {
									mAVChannel.threadRecvVideo = new ThreadRecvVideo(
											mAVChannel, 3, video_width, video_height);
									mAVChannel.threadRecvVideo.start();
								}

								if (mAVChannel.threadDecVideo == null) {
									mAVChannel.threadDecVideo = new ThreadDecodeVideo(
											mAVChannel, video_width, video_height);
									mAVChannel.threadDecVideo.start();
								}
							} else {
								Log.e("VelreVia", "invalid video size w:"
										+ video_width + "    h:" + video_height);
							}

							if (mAVChannel.threadDecAudio == null) {
								mAVChannel.threadDecAudio = new ThreadDecodeAudio(
										mAVChannel);
								mAVChannel.threadDecAudio.start();
							}
						}
					}

					if (cmdType == 12547) {
						isListening = true;
					}

					if (cmdType == 12548) {
						isListening = false;
					}

					// Starts the microphone thread only while showing; if showing has ended,
					// stopSpeak tells the device to stop the talk session.
					if (cmdType == 4113) {
						mAVChannel.AudioFrameQueue.removeAll();

						if (mThreadSendAudio == null) {
							if (isShowing) {
								mThreadSendAudio = new ThreadSendAudio();
								mThreadSendAudio.start();
							} else {
								stopSpeak();
							}
						}
					}

					// Copies exactly nRet bytes so listeners get only the reply payload.
					byte[] dataBuf = new byte[nRet];
					System.arraycopy(ioCtrlBuf, 0, dataBuf, 0, nRet);

					Log.i("velrevia",
							"HI_P2P_Cmd_ReadResponse("
									+ mAVChannel.getChannel() + ", 0x"
									+ Integer.toHexString(cmdType) + ", "
									+ Packet.getHex(dataBuf, dataBuf.length)
									+ ")");

					for (int i = 0; i < mIOListeners.size(); i++) {
						IRegisterIOListener listener = mIOListeners.get(i);
						listener.receiveIOCtrlData(Camera.this,
								mAVChannel.getChannel(), cmdType, dataBuf);
					}

				} else if (nRet == -1008) {
					for (int i = 0; i < mIOListeners.size(); i++) {
						byte[] err_cmd = Packet.intToByteArray_Little(cmdType);
						IRegisterIOListener listener = mIOListeners.get(i);
						listener.receiveIOCtrlData(Camera.this,
								mAVChannel.getChannel(),
								-2999, err_cmd);
					}
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Log.i("velrevia", "===ThreadRecvIOCtrl exit===");
		}
	}

	/**
	 * Reads frames from a stream channel (2 for live, 3 for playback) and sorts them by frame
	 * flag. Video goes to the decode queue, the QoS counters and, while recording, the recording
	 * queue; audio goes to the audio queue only while listening.
	 */
	public class ThreadRecvVideo extends Thread {
		private boolean bIsRunning = false;
		private boolean avNoClearBuf = false;

		private int recvChannel = -1;
		private boolean getFirstIFrame = true;
		private boolean isFirstFream = true;

		private AVChannel mAVChannel = null;
		int curWidth = 0;
		int curHeight = 0;

		boolean checkFristFream = true;

		public ThreadRecvVideo(AVChannel channel, int recvChn, int w, int h) {
			mAVChannel = channel;
			recvChannel = recvChn;
			curWidth = w;
			curHeight = h;
		}

		public void stopThread() {
			bIsRunning = false;
			Log.v("camera", "ThreadRecvVideo stop ");
		}

		File rootFolder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Snapshot/");
		File targetFolder = new File(rootFolder.getAbsolutePath());
		String filename = "recvbuff";
		String file = targetFolder.getAbsoluteFile() + "/" + filename;

		@Override
		public void run() {
			System.gc();
			bIsRunning = true;

			// Waits 100 ms at a time until a session and a valid channel exist.
			while (bIsRunning
					&& (mSessionHandle < 0 || mAVChannel.getChannel() < 0)) {
				try {
					synchronized (mWaitObjectForConnected) {
						mWaitObjectForConnected.wait(100);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mAVChannel.VideoBPS = 0;

			int nReadSize;

			// Large enough for an uncompressed RGB frame: 1280x720 gives 2,764,800 bytes.
			// isValidFrameSize has already ruled out overflow.
			int maxBuff = curWidth * curHeight * 3;
			byte[] buf = new byte[maxBuff];

			// Clears all queues and the QoS timestamp before the channel starts, so frames from an
			// earlier stream do not mix in.
			mAVChannel.VideoFrameQueue.removeAll();
			mAVChannel.AudioFrameQueue.removeAll();
			mAVChannel.RecodeVideoFrameQueue.removeAll();
			saveFreamTime = 0;

			VelreVia.HI_P2P_StartChannel(mSessionHandle, recvChannel);
			while (bIsRunning) {
				if ((mSessionHandle < 0 || mAVChannel.getChannel() < 0)) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				nReadSize = VelreVia.HI_P2P_ReadFrame(mSessionHandle,
						recvChannel, buf, maxBuff, 15000);

				// End-of-playback marker: listeners get -2999 with the marker value, and the
				// decoder is told to report the end once it has drained.
				if (nReadSize == 1174405120) {
					for (int i = 0; i < mIOListeners.size(); i++) {
						byte[] err_cmd = Packet
								.intToByteArray_Little(1174405120);
						IRegisterIOListener listener = mIOListeners.get(i);
						listener.receiveIOCtrlData(Camera.this,
								mAVChannel.getChannel(),
								-2999, err_cmd);
					}
					isRecvPlayBackEndFlag = true;
				} else if (nReadSize == 1174405122) {
					AVFrame frame = new AVFrame(1174405122);
					mAVChannel.VideoFrameQueue.addLast(frame);
				} else if (nReadSize >= 0) {
					if (checkFristFream) {
						checkFristFream = false;
					}
					AVFrame frame = new AVFrame(buf, nReadSize);

					if (frame.getFrameFlag() == 1180063816) {

						saveFreamTime = frame.getTimeStamp();

						// ThreadQoS is started on the first live video frame, and only when the
						// device accepted the QoS probe.
						if (isFirstFream && isQOSon && recvChannel == 2) {
							isFirstFream = false;
							if (mAVChannel.threadQoS == null) {
								mAVChannel.threadQoS = new ThreadQoS(
										mAVChannel, curHeight);
								mAVChannel.threadQoS.start();
							}
						}
						freamCount = freamCount + 1;
						byteCount = byteCount + frame.getFrmSize();

						mAVChannel.VideoFrameQueue.addLast(frame);

						// While recording, a second AVFrame is built from the same buffer for the
						// encoder's queue.
						if (mAVChannel.isRecoding > 0) {
							AVFrame frame_rec = new AVFrame(buf, nReadSize);
							mAVChannel.RecodeVideoFrameQueue
									.addLast(frame_rec);
						}
					} else if (frame.getFrameFlag() == 1178687560
							&& isListening) {
						mAVChannel.AudioFrameQueue.addLast(frame);
					}
				}
			}

			// Stops the stream on exit and empties the queues this thread fed.
			VelreVia.HI_P2P_StopChannel(mSessionHandle, recvChannel);

			if (avNoClearBuf) {
				avNoClearBuf = false;
			}

			mAVChannel.VideoFrameQueue.removeAll();
			mAVChannel.AudioFrameQueue.removeAll();

			if (mSessionHandle >= 0) {
				int channel = mAVChannel.getChannel();
			}

			Log.i("velrevia", "===ThreadRecvVideo exit===");
		}
	}

	/**
	 * Sends microphone audio while talk is active. Each 320-byte read (160 samples, 20 ms at 8
	 * kHz) is G.711-encoded to 160 bytes, prefixed with an audio frame header and written on
	 * channel 1. Without a session it exits at once.
	 */
	private class ThreadSendAudio extends Thread {
		private static final int SAMPLE_RATE_IN_HZ = 8000;
		private boolean m_bIsRunning = false;

		public ThreadSendAudio() {
		}

		public void stopThread() {
			m_bIsRunning = false;
		}

		@Override
		public void run() {
			super.run();

			if (mSessionHandle >= 0) {
				m_bIsRunning = true;
				AudioRecord recorder = null;

				if (m_bIsRunning) {
					int nMinBufSize = AudioRecord.getMinBufferSize(
							SAMPLE_RATE_IN_HZ,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
							SAMPLE_RATE_IN_HZ,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, nMinBufSize);

					recorder.startRecording();
					Log.i("velrevia", "G711 encoder init");
				}
				byte[] outG711Buf = new byte[160];
				byte[] inG711Buf = new byte[320];
				int nReadBytes;
				// The header is built once with length 160 and a zero timestamp, and the same
				// header goes out with every packet.
				int size = VelreViaDefines.HI_P2P_S_AVFrame.sizeof() + 160;
				byte[] sendBuf = new byte[size];
				byte[] head = VelreViaDefines.HI_P2P_S_AVFrame.parseContent(
						1178687560, 160, 0, 0);
				while (m_bIsRunning) {
					nReadBytes = recorder.read(inG711Buf, 0, inG711Buf.length);
					Log.v("velrevia", "G711:" + nReadBytes);
					// Reads that return zero or an error are skipped, and the loop reads again.
					if (nReadBytes > 0) {
						DecG711.G711Encoder(inG711Buf, outG711Buf, 160, 0);

						System.arraycopy(head, 0, sendBuf, 0, VelreViaDefines.HI_P2P_S_AVFrame.sizeof());
						System.arraycopy(outG711Buf, 0, sendBuf, VelreViaDefines.HI_P2P_S_AVFrame.sizeof(), 160);

						VelreVia.HI_P2P_WriteFrame(mSessionHandle, 1,
								sendBuf, sendBuf.length);
					}
				}
				if (recorder != null) {
					recorder.stop();
					recorder.release();
				}
			} else {
				Log.i("velrevia", "=== ThreadSendAudio exit because SID < 0 ===");
			}
		}
	}

	/**
	 * Sends queued commands for its channel in order. It polls every 50 ms while there is no
	 * session or the queue is empty. A failed send is only logged; the command is not retried.
	 */
	public class ThreadSendIOCtrl extends Thread {
		private boolean bIsRunning = false;
		private AVChannel mAVChannel = null;

		public ThreadSendIOCtrl(AVChannel channel) {
			mAVChannel = channel;
		}

		public void stopThread() {
			bIsRunning = false;
		}

		@Override
		public void run() {
			bIsRunning = true;

			while (bIsRunning && mSessionHandle < 0) {
				try {
					synchronized (mWaitObjectForConnected) {
						mWaitObjectForConnected.wait(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			IOCtrlQueue.IOCtrlSet data = null;
			while (bIsRunning) {
				if (mSessionHandle < 0 || mAVChannel.IOCtrlQueue.isEmpty()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				data = mAVChannel.IOCtrlQueue.Dequeue();

				// Rechecks the flag after dequeuing, so a command taken after a stop request is
				// dropped rather than sent.
				if (bIsRunning && data != null) {

					Log.i("velrevia", "HI_P2P_Cmd_Request start:" + data.IOCtrlType);

					int ret = VelreVia.HI_P2P_Cmd_Request(mSessionHandle,
							mAVChannel.getChannel(), data.IOCtrlType,
							data.IOCtrlBuf, data.IOCtrlBuf.length);

					if (ret >= 0) {
						// the login request carries the credentials, so its payload is not logged
						Log.i("velrevia",
								"avSendIOCtrl(" + mAVChannel.getChannel()
										+ ", 0x"
										+ Integer.toHexString(data.IOCtrlType)
										+ ", "
										+ (data.IOCtrlType == 4096 ? "***"
												: Packet.getHex(data.IOCtrlBuf,
														data.IOCtrlBuf.length)) + ")");
					} else
						Log.i("velrevia", "avSendIOCtrl failed : " + ret);
				}
			}

			Log.i("velrevia", "===ThreadSendIOCtrl exit===");
		}
	}

}
