/*
 * Opens GLLiveViewActivity for a connected camera and checks what reaches the GLMonitor, the
 * snapshot and recording folders, the audio track, the camera's talk channel and the QoS video
 * parameters. Most tests share one path: startConnected saves a camera and waits until it is
 * online, tapRow captures the intent that a list tab fires, liveView builds the activity from that
 * intent, and showing waits for frames. The fields main, cam and monitor are set along this path
 * and read by the helpers, so monitor must be assigned before waitForFrames runs. Progress is
 * measured by GLMonitor.frameCount rather than by time, because frames come in from other threads.
 * The last two tests call VelreViaQoSParam directly on built parameters and trace its improve and
 * reduce steps without any activity.
 */
package com.velrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.decoder.util.DecG711;
import com.p2p.device.StandInCameras;
import com.p2p.pppp_api.PPCS_APIs;
import com.symeto.vipcam.R;
import com.velrevia.control.Camera;
import com.velrevia.control.GLMonitor;
import com.velrevia.control.IRegisterIOListener;
import com.velrevia.view.DatabaseManager;
import com.velrevia.view.GLLiveViewActivity;
import com.velrevia.view.LocalVideoActivity;
import com.velrevia.view.MainActivity;
import com.velrevia.view.MyCamera;
import com.velrevia.view.PhotoGridViewActivity;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Live view, snapshots and recordings against the stand-in camera, and their rules. */
public class LiveViewTest extends AppTestBase {
	/** The stand-in's colour bars over the top two thirds of its picture, left to right. */
	private static final int[] BARS = { 0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000 };

	/**
	 * main and cam are set by startConnected. monitor is set by showing or by a test before it
	 * calls waitForFrames.
	 */
	private MainActivity main;
	private MyCamera cam;
	private GLMonitor monitor;
	/**
	 * The listener is kept so that clearAudio can take it off ShadowAudioTrack, whose listeners
	 * are added statically and would otherwise outlive the test.
	 */
	private ShadowAudioTrack.OnAudioDataWrittenListener audioListener = null;

	@After
	public void clearAudio() {
		// The microphone source set by talkingSendsTheMicrophoneAsG711 is cleared after every
		// test.
		ShadowAudioRecord.clearSource();
		if (audioListener != null) {
			ShadowAudioTrack.removeAudioDataListener(audioListener);
		}
	}

	/** MainActivity with one saved camera, once that camera is online. */
	private void startConnected() {
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Door", UID_OK, "", "", "admin", "admin", 3, 0);
		main = startMain();
		cam = camera(UID_OK);
		waitFor("camera online", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return cam.isOnline();
			}
		});
	}

	/** Taps row 0 of a list tab and returns the screen it asked for. */
	private Intent tapRow(String tab) {
		// Each tab is a ListFragment found by its tag ("camera", "video" or "snapshot"). Tests
		// that use another tab switch to it and idle the main looper first.
		ListFragment f = (ListFragment) main.getSupportFragmentManager().findFragmentByTag(tab);
		ListView lv = f.getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// Returns null when the tap starts nothing, as it does for the snapshot row of a camera
		// without snapshots.
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Returns the controller before create, so a test can step the lifecycle itself, as
	 * liveViewShowsVideoAndTakesSnapshots does.
	 */
	private ActivityController<GLLiveViewActivity> liveView() {
		startConnected();
		Intent intent = tapRow("camera");
		assertEquals(GLLiveViewActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<GLLiveViewActivity> c = Robolectric.buildActivity(GLLiveViewActivity.class, intent);
		controllers.add(c);
		return c;
	}

	private GLLiveViewActivity showing() {
		// setup runs the lifecycle from create through visible.
		GLLiveViewActivity live = liveView().setup().get();
		monitor = (GLMonitor) live.findViewById(R.id.monitor);
		waitForFrames(3);
		return live;
	}

	private void waitForFrames(int more) {
		// until is fixed before polling starts, so more counts only the frames drawn after this
		// call.
		final int until = monitor.frameCount + more;
		waitFor("frames on the monitor", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return monitor.frameCount >= until;
			}
		});
	}

	/**
	 * Compares red, green and blue one byte at a time and ignores alpha. Each channel may be off
	 * by tolerance: 0xff0000 against 0xe01010 passes at 64 (differences 0x1f, 0x10 and 0x10).
	 */
	private static void near(int expected, int actual, int tolerance) {
		assertTrue("expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual),
				Math.abs((expected >> 16 & 0xff) - (actual >> 16 & 0xff)) <= tolerance
						&& Math.abs((expected >> 8 & 0xff) - (actual >> 8 & 0xff)) <= tolerance
						&& Math.abs((expected & 0xff) - (actual & 0xff)) <= tolerance);
	}

	@Test
	public void liveViewShowsVideoAndTakesSnapshots() throws Exception {
		ActivityController<GLLiveViewActivity> c = liveView();
		// The activity is started but not resumed, so no frame exists yet and the first snapshot
		// must fail with tips_snapshot_failed.
		GLLiveViewActivity live = c.create().start().postCreate(null).get();
		live.findViewById(R.id.btn_takepic).performClick();
		assertEquals(live.getString(R.string.tips_snapshot_failed), ShadowToast.getTextOfLatestToast());

		// Resuming and showing the activity starts the video, which the frame wait then confirms.
		c.resume().visible();
		monitor = (GLMonitor) live.findViewById(R.id.monitor);
		waitForFrames(3);
		assertEquals(320, monitor.frameWidth);
		assertEquals(240, monitor.frameHeight);

		live.findViewById(R.id.btn_takepic).performClick();
		assertEquals(live.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
		File[] files = external("Snapshot/" + UID_OK).listFiles();
		assertEquals(1, files.length);
		BufferedImage img = ImageIO.read(files[0]);
		assertEquals(320, img.getWidth());
		for (int i = 0; i < BARS.length; i++) {
			// Each bar is sampled at its centre, x = 40i + 20, on row 80, which lies inside the
			// top two thirds of a 240-line picture (0 to 159). The tolerance of 64 leaves room for
			// colour changes along the video path.
			near(BARS[i], img.getRGB(40 * i + 20, 80), 64);
		}
		SQLiteDatabase db = new DatabaseManager(live).getReadableDatabase();
		// There must be exactly one snapshot row for this camera, and it must hold the file's
		// absolute path.
		Cursor rows = db.rawQuery("SELECT file_path FROM snapshot WHERE dev_uid = ?", new String[] { UID_OK });
		assertTrue(rows.moveToFirst());
		assertEquals(files[0].getAbsolutePath(), rows.getString(0));
		assertEquals(1, rows.getCount());
		rows.close();
		db.close();
	}

	/** Two cameras' live views at once: the one left open keeps its video when the other stops. */
	@Test
	public void anotherCamerasVideoGoesOnWhenALiveViewStops() {
		// The second camera is saved before startConnected, so MainActivity loads both.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Garage", UID_SECRET, "", "", "admin", "secret", 3, 0);
		startConnected();
		waitFor("both cameras online", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return camera(UID_SECRET).isOnline();
			}
		});
		ActivityController<GLLiveViewActivity> first = start(Robolectric.buildActivity(GLLiveViewActivity.class, tapRow("camera")));
		monitor = (GLMonitor) first.get().findViewById(R.id.monitor);
		waitForFrames(3);
		// tapRow opens whichever camera sits in row 0, so the other UID is worked out from the
		// dev_uid extra.
		String other = UID_OK.equals(first.getIntent().getStringExtra("dev_uid")) ? UID_SECRET : UID_OK;
		Intent intent = new Intent(main, GLLiveViewActivity.class).putExtra("dev_uid", other);
		// monitor now points at the second view, so the waits that follow count its frames.
		monitor = (GLMonitor) start(Robolectric.buildActivity(GLLiveViewActivity.class, intent)).get().findViewById(R.id.monitor);
		waitForFrames(3);
		first.pause();
		// Pausing the first view must not stop the second one: 30 more frames have to reach its
		// monitor.
		waitForFrames(30);
	}

	@Test
	public void recordingLeavesAnMp4ThatTheLocalListPlaysAndDeletes() throws Exception {
		GLLiveViewActivity live = showing();
		final ToggleButton rec = (ToggleButton) live.findViewById(R.id.btn_takevideo);
		// The first click starts recording. The wait needs both the camera's RECORDING_STATUS_ING
		// and the checked toggle.
		rec.performClick();
		waitFor("recording", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return cam.getRecordingStatus() == Camera.RECORDING_STATUS_ING && rec.isChecked();
			}
		});
		waitForFrames(30);
		// The second click stops the recording after at least 30 frames were drawn.
		rec.performClick();
		waitFor("recording stopped", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return !rec.isChecked();
			}
		});
		File[] files = external("VideoRecoding/" + UID_OK).listFiles();
		assertEquals(1, files.length);
		File mp4 = files[0];
		// The name is 14 digits followed by .mp4.
		assertTrue(mp4.getName().matches("\\d{14}\\.mp4"));
		// jcodec reads the file back. Every decoded frame must be 320 wide, and at least 20 of
		// them must be present.
		FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
		int frames = 0;
		for (Picture p; (p = grab.getNativeFrame()) != null; frames++) {
			assertEquals(320, p.getWidth());
		}
		assertTrue("frames: " + frames, frames >= 20);

		// the videos tab, local: the list shows the file with its size, plays it and deletes it
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Idling lets tab 1's fragment be created before tapRow looks it up by tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		LocalVideoActivity list = start(Robolectric.buildActivity(LocalVideoActivity.class, tapRow("video"))).get();
		ListView lv = (ListView) list.findViewById(R.id.list_video);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(mp4.getName(), ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The size column is bytes / 1024 with two decimals plus "KB". For example, 51200 bytes
		// gives "50.00KB".
		assertEquals(new DecimalFormat("#.00").format(mp4.length() / 1024.0) + "KB",
				((TextView) row.findViewById(R.id.size)).getText().toString());
		lv.performItemClick(row, 0, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Uri.fromFile(mp4), play.getData());

		// title_btn_right switches the list to delete mode, where a tap asks for confirmation and
		// then removes both the file and the row.
		list.findViewById(R.id.title_btn_right).performClick();
		lv.performItemClick(row, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(mp4.exists());
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void listeningPlaysTheCameraAudio() {
		// A one-element array lets the anonymous listener update the peak.
		final int[] loudest = { 0 };
		audioListener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
				for (int i = 0; i + 1 < pcm.length; i += 2) {
					// Samples are 16-bit little-endian: the low byte is masked and the high byte
					// is shifted with its sign. Bytes 0x70 and 0x17 give 0x1770, which is 6000.
					loudest[0] = Math.max(loudest[0], Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
				}
			}
		};
		ShadowAudioTrack.addAudioDataListener(audioListener);
		GLLiveViewActivity live = showing();
		// Nothing loud has been written before listening is turned on.
		assertEquals(0, loudest[0]);
		live.findViewById(R.id.listening_btn).performClick();
		waitFor("the camera's tone in the audio track", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return loudest[0] > 6000;
			}
		});
	}

	/** The microphone's sound reaches the camera as talk frames of 160 G.711 A-law codes. */
	@Test
	public void talkingSendsTheMicrophoneAsG711() {
		// For byte index i, the source writes sample n = i / 2 as 4000 sin(pi n / 8). That is a
		// period of 16 samples, so every read starts at phase 0.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] pcm, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2) {
					short s = (short) (4000 * Math.sin(Math.PI * i / 16));
					pcm[offset + i] = (byte) s;
					pcm[offset + i + 1] = (byte) (s >> 8);
				}
				try {
					// Sleeping size / 16 ms paces the reads like a live microphone: 320 bytes take
					// 20 ms.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					// An interrupted read reports 0 bytes.
					return 0;
				}
				return size;
			}
		});
		GLLiveViewActivity live = showing();
		live.findViewById(R.id.btn_mic).performClick();
		waitFor("talk frames", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return StandInCameras.find(UID_OK).talkFrames() >= 10;
			}
		});
		// Talking is stopped before lastTalk is read, so the last frame no longer changes.
		live.findViewById(R.id.btn_mic).performClick();
		byte[] codes = StandInCameras.find(UID_OK).lastTalk();
		assertEquals(160, codes.length);
		byte[] pcm = new byte[320];
		// The 160 codes decode to 160 samples, which fill 320 bytes.
		DecG711.G711Decoder(pcm, codes, 160, DecG711.TYPE_ALAW);
		for (int i = 0; i < 160; i++) {
			int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			// A frame of 160 samples is 10 whole periods of 16, so sample i should be 4000 sin(pi
			// i / 8) in any frame. The tolerance of 130 allows for A-law's coarse steps at this
			// level.
			assertEquals(4000 * Math.sin(Math.PI * i / 8), s, 130);
		}
		// the camera took every frame off channel 1: nothing stays queued towards it
		waitFor("talk channel drained", 5000, new Callable<Boolean>() {
			public Boolean call() {
				int[] toCamera = new int[1];
				// The third argument receives what is still queued towards the camera on channel
				// 1.
				PPCS_APIs.PPCS_Check_Buffer(cam.getSessionHandle(), (byte) 1, toCamera, new int[1]);
				return toCamera[0] == 0;
			}
		});
	}

	@Test
	public void qosSetsVideoParametersThatTheCameraKeeps() {
		showing();
		// QoS is on for this camera without any setting by the test.
		assertTrue(cam.isQOSon());
		final List<String> announced = new ArrayList<String>();
		final List<byte[]> stored = new ArrayList<byte[]>();
		IRegisterIOListener listener = new IRegisterIOListener() {
			public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
				synchronized (announced) {
					if (type == -1235) {
						// For type -1235, the little-endian ints at offsets 0 and 8 are logged as
						// "a/b" and compared later with "bitRate/frame" strings.
						announced.add(Packet.byteArrayToInt_Little(data, 0) + "/" + Packet.byteArrayToInt_Little(data, 8));
					} else if (type == 12545) {
						stored.add(data);
					}
				}
			}
		};
		cam.registerIOListener(listener);
		waitFor("QoS changing the stream", 20000, new Callable<Boolean>() {
			public Boolean call() {
				synchronized (announced) {
					// The stream starts at 256/15, the same values as param(256, 15) below. The
					// wait ends once the latest announcement differs from them.
					return announced.size() > 0 && !announced.get(announced.size() - 1).equals("256/15");
				}
			}
		});
		// The next type-12545 reply the listener sees is taken as the parameters the camera
		// stored.
		cam.sendIOCtrl(12545, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0, 0, 0, 0, 0, 0, 0));
		waitFor("the camera's video parameters", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return stored.size() > 0;
			}
		});
		VelreViaDefines.HI_P2P_S_VIDEO_PARAM p = new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(stored.get(0));
		String kept = p.u32BitRate + "/" + p.u32Frame;
		// The camera kept changed values, and QoS announced those same values at some point.
		assertNotEquals("256/15", kept);
		synchronized (announced) {
			assertTrue(kept + " in " + announced, announced.contains(kept));
		}
		// The I-frame interval is twice the frame rate, as in param below.
		assertEquals(p.u32Frame * 2, p.u32IFrmInter);
		cam.unregisterIOListener(listener);
	}

	@Test
	public void snapshotsTabOpensTheGridOrSaysThereIsNone() throws Exception {
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Door", UID_OK, "", "", "admin", "admin", 3, 0);
		main = startMain();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// With no Snapshot/<uid> folder, the tap starts nothing and shows tips_no_snapshot_found.
		assertNull(tapRow("snapshot"));
		assertEquals(main.getString(R.string.tips_no_snapshot_found), ShadowToast.getTextOfLatestToast());

		File folder = external("Snapshot/" + UID_OK);
		folder.mkdirs();
		// Any PNG in the folder is enough to open the grid; this one is a blank 64x48 image.
		File image = new File(folder, "20240101_120000_000.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
		Intent intent = tapRow("snapshot");
		assertEquals(PhotoGridViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(UID_OK, intent.getStringExtra("snap"));
		PhotoGridViewActivity grid = start(Robolectric.buildActivity(PhotoGridViewActivity.class, intent)).get();
		GridView gv = (GridView) grid.findViewById(R.id.gridview);
		assertEquals(1, gv.getAdapter().getCount());
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		Intent view = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(Uri.fromFile(image), view.getData());
	}

	private static VelreViaDefines.HI_P2P_S_VIDEO_PARAM param(int bitRate, int frame) {
		// All other fields are 0, the field before the last is 3, and the I-frame interval is
		// frame * 2, the rule that improve and reduce keep.
		return new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(0, 0, 0, frame, bitRate, 3, frame * 2);
	}

	/** Improves until nothing changes; "bitRate/frame" of the last parameters. */
	private static String improveAll(VelreViaDefines.HI_P2P_S_VIDEO_PARAM p, int connectType, int height, int chip) {
		// improve returns null once nothing more can rise, which ends the loop. Each step must
		// keep bit rate and frame rate from falling and keep the I-frame interval at twice the
		// frame rate.
		for (VelreViaDefines.HI_P2P_S_VIDEO_PARAM n; (n = VelreViaQoSParam.improve(p, connectType, height, chip)) != null;) {
			assertTrue(n.u32BitRate >= p.u32BitRate && n.u32Frame >= p.u32Frame);
			assertEquals(n.u32Frame * 2, n.u32IFrmInter);
			p = n;
		}
		return p.u32BitRate + "/" + p.u32Frame;
	}

	@Test
	public void qosImprovesUpToBoundsOfLinkPictureAndChip() {
		// One step from 256/15 on connect type 2 at 240 lines gives 320/17, a rise of 64 in bit
		// rate and 2 in frames.
		VelreViaDefines.HI_P2P_S_VIDEO_PARAM p = VelreViaQoSParam.improve(param(256, 15), 2, 240, Camera.CHIP_VERSION_HISI);
		assertEquals(320, p.u32BitRate);
		assertEquals(17, p.u32Frame);
		assertEquals("512/25", improveAll(param(256, 15), 2, 240, Camera.CHIP_VERSION_HISI));
		// The bounds differ by link type: at 240 lines, type 2 stops at 512/25, type 0 at 256/20
		// and type 1 at 128/15. More lines raise the bit-rate bound, to 1536 at 480 and 6144 at
		// 1080, while GOKE at 1080 stops at 2048.
		assertEquals("256/20", improveAll(param(100, 10), 0, 240, Camera.CHIP_VERSION_HISI));
		assertEquals("128/15", improveAll(param(100, 10), 1, 240, Camera.CHIP_VERSION_HISI));
		assertEquals("1536/25", improveAll(param(1024, 15), 2, 480, Camera.CHIP_VERSION_HISI));
		assertEquals("6144/25", improveAll(param(1024, 15), 2, 1080, Camera.CHIP_VERSION_HISI));
		assertEquals("2048/25", improveAll(param(1024, 15), 2, 1080, Camera.CHIP_VERSION_GOKE));
		// above the bound already: improving never lowers
		assertNull(VelreViaQoSParam.improve(param(1024, 15), 1, 240, Camera.CHIP_VERSION_HISI));
	}

	@Test
	public void qosReducesToWhatArrivedDownToTheFloor() {
		// Reducing 256/15 with the inputs 40000 and 15 gives 192/13, and the I-frame interval
		// follows as 26.
		VelreViaDefines.HI_P2P_S_VIDEO_PARAM p = VelreViaQoSParam.reduce(param(256, 15), 40000, 15, 240, Camera.CHIP_VERSION_HISI);
		assertEquals(192, p.u32BitRate);
		assertEquals(13, p.u32Frame);
		assertEquals(26, p.u32IFrmInter);
		p = VelreViaQoSParam.reduce(param(256, 15), 12800, 8, 240, Camera.CHIP_VERSION_HISI);
		assertEquals(100, p.u32BitRate);
		assertEquals(8, p.u32Frame);
		// With 0 and 0 as input, each reduce steps down until it returns null. Thirty steps bound
		// the loop, and the end must sit at MIN_BIT_RATE and MIN_FRAME.
		for (int i = 0; i < 30 && p != null; i++) {
			VelreViaDefines.HI_P2P_S_VIDEO_PARAM n = VelreViaQoSParam.reduce(p, 0, 0, 240, Camera.CHIP_VERSION_HISI);
			if (n == null) {
				break;
			}
			p = n;
		}
		assertEquals(VelreViaQoSParam.MIN_BIT_RATE, p.u32BitRate);
		assertEquals(VelreViaQoSParam.MIN_FRAME, p.u32Frame);
		assertNull(VelreViaQoSParam.reduce(p, 0, 0, 240, Camera.CHIP_VERSION_HISI));
	}
}
