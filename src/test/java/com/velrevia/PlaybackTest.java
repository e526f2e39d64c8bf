/*
 * Searches a camera's recordings through EventListActivity, opens one in PlayBackViewActivity, and
 * checks the seek bar, pausing, seeking, the end toast and the start time requested. connect saves
 * a camera and waits until it is online with 16677 in its function list. It then registers a
 * listener that logs every reply type into replies, which the tests search later. eventList and
 * play build each next screen from the intent the previous one fired, and play idles the main
 * looper for two seconds of its time before returning. Waits poll real time because frames arrive
 * from other threads; pass idles the main looper in between, so posted UI work runs.
 */
package com.velrevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.p2p.pppp_api.PPCS_APIs;
import com.symeto.vipcam.R;
import com.velrevia.control.AVChannel;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.velrevia.view.DatabaseManager;
import com.velrevia.view.EventListActivity;
import com.velrevia.view.MainActivity;
import com.velrevia.view.MyCamera;
import com.velrevia.view.PlayBackViewActivity;
import com.velrevia.view.VideoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class PlaybackTest extends AppTestBase {
	/** Replies the camera hands to its IO listeners, by type. */
	private final List<Integer> replies = Collections.synchronizedList(new ArrayList<Integer>());

	private MainActivity connect() {
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Cam", UID_OK, "admin",
				"admin", "admin", "admin", 0, 0);
		MainActivity main = startMain();
		waitFor("camera online with its function list", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return camera(UID_OK).isOnline() && camera(UID_OK).getCmdFunction(16677);
			}
		});
		// The listener stays registered for the rest of the test, so replies collects the types of
		// every later request, such as 16677 and 28952.
		camera(UID_OK).registerIOListener(new IRegisterIOListener() {
			public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) {
				replies.add(type);
			}
		});
		return main;
	}

	private EventListActivity eventList(Intent intent) {
		final EventListActivity ev = start(Robolectric.buildActivity(EventListActivity.class, intent)).get();
		waitFor("the recordings of the last day", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// The default search lists three recordings for the last day. Tests open row 0 (5
				// s, Motion) or row 1 (1 min, Timer).
				return list(ev).getAdapter().getCount() == 3;
			}
		});
		return ev;
	}

	private static ListView list(EventListActivity ev) {
		return (ListView) ev.findViewById(R.id.lstEventSearch);
	}

	private static String rowText(ListView lv, int pos, int id) {
		// A new row view is built on each call, so the text always reflects the adapter's current
		// data.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	/** Taps a row of the event list and starts the PlayBackViewActivity it opens. */
	private PlayBackViewActivity play(EventListActivity ev, int row) {
		ListView lv = list(ev);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		Intent intent = shadowOf(ev).getNextStartedActivity();
		assertEquals(PlayBackViewActivity.class.getName(), intent.getComponent().getClassName());
		PlayBackViewActivity pb = start(Robolectric.buildActivity(PlayBackViewActivity.class, intent)).get();
		// Idling two seconds of main-looper time runs the screen's delayed steps before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return pb;
	}

	/**
	 * The wait ends only when progress is strictly greater than above.
	 */
	private static void waitProgress(String what, final SeekBar bar, final int above) {
		waitFor(what, 15000, new Callable<Boolean>() {
			public Boolean call() {
				return bar.getProgress() > above;
			}
		});
	}

	/**
	 * Spends ms of real time and idles the main looper every 20 ms, so UI updates posted from
	 * other threads are applied. Unlike waitFor, it has no condition.
	 */
	private static void pass(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void videosTabListsRecordingsAndPlaysOne() throws Exception {
		MainActivity main = connect();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Idling lets tab 1's fragment be created before it is looked up by the "video" tag.
		shadowOf(Looper.getMainLooper()).idle();
		VideoFragment videos = (VideoFragment) main.getSupportFragmentManager().findFragmentByTag("video");
		((RadioGroup) videos.getView().findViewById(R.id.radioGroup)).check(R.id.radio_online_video);
		ListView cams = videos.getListView();
		cams.performItemClick(cams.getAdapter().getView(0, null, cams), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), intent.getComponent().getClassName());
		final EventListActivity ev = eventList(intent);
		ListView lv = list(ev);
		// Durations are shown as hh:mm:ss: 5 s reads 00:00:05 and 60 s reads 00:01:00.
		assertEquals("00:00:05", rowText(lv, 0, R.id.txtSearchTimeDuration));
		assertEquals("Motion", rowText(lv, 0, R.id.txtEventType));
		assertEquals("00:01:00", rowText(lv, 1, R.id.txtSearchTimeDuration));
		assertEquals("Timer", rowText(lv, 1, R.id.txtEventType));
		Calendar shown = ((VelreViaDefines.HI_P2P_FILE_INFO) lv.getAdapter().getItem(1)).sStartTime.toCalendar();
		long ago = (System.currentTimeMillis() - shown.getTimeInMillis()) / 1000;
		// A window of 7200 to 7299 s puts the recording about two hours back and allows for the
		// time the test itself took.
		assertTrue("second row about two hours ago: " + ago, ago >= 7200 && ago < 7300);

		// the last hour holds none
		((Spinner) ev.findViewById(R.id.spinEventType)).setSelection(0);
		final TextView loading = (TextView) ev.findViewById(R.id.txt_loading);
		// An empty search shows the no-result string in txt_loading and leaves the list empty.
		waitFor("the no-result text", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return ev.getText(R.string.tips_search_event_no_result).equals(loading.getText())
						&& list(ev).getAdapter().getCount() == 0;
			}
		});
		assertEquals(View.VISIBLE, loading.getVisibility());

		// a week: the 2-day-old one too; tap the minute of two hours ago
		((Spinner) ev.findViewById(R.id.spinEventType)).setSelection(3);
		// Selection 3 widens the search to a week, which adds the two-day-old recording for four
		// rows. Row 1 is still the minute-long one.
		waitFor("the week's recordings", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return list(ev).getAdapter().getCount() == 4;
			}
		});
		PlayBackViewActivity pb = play(ev, 1);
		// pb_time is the recording's length in ms, and the seek bar's max equals it, so progress
		// counts milliseconds.
		assertEquals(60000L, pb.getIntent().getLongExtra("pb_time", 0));
		final SeekBar bar = (SeekBar) pb.findViewById(R.id.seekBar_playback);
		assertEquals(60000, bar.getMax());
		waitProgress("frames move the seek bar", bar, 300);
		MyCamera cam = camera(UID_OK);
		// The playback monitor is the listener through which the camera hands over frames for
		// display.
		assertSame(pb.findViewById(R.id.monitor), ReflectionHelpers.getField(cam, "mGLListener"));
		assertNotNull("a frame went to the display", cam.SnapshotGL(0));

		// pause, then resume with the play button
		View btnPlay = pb.findViewById(R.id.btn_play);
		// The first tap pauses. After a 1 s settle, progress must not move over the next 800 ms.
		btnPlay.performClick();
		pass(1000);
		int paused = bar.getProgress();
		pass(800);
		assertEquals(paused, bar.getProgress());
		btnPlay.performClick();
		waitProgress("playing again", bar, paused);

		// seek to 90 %: 16677 goes out, the bar goes on from 54 s, and the end follows
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(54000);
		l.onStopTrackingTouch(bar);
		waitProgress("playing on from the seek", bar, 54000);
		assertTrue(replies.contains(16677));
		// Progress is still below the max right after the seek, so the jump did not go straight to
		// the end.
		assertTrue(bar.getProgress() < 60000);
		waitFor("the end of the recording", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return "Playback finished".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The camera is already sending when the reading thread starts: the recording shows whole. */
	@Test
	public void playbackWhoseFirstFrameIsWaitingShowsTheRecordingFromItsStart() throws Exception {
		connect();
		final MyCamera cam = camera(UID_OK);
		EventListActivity ev = eventList(new Intent().putExtra("dev_uid", UID_OK));
		// The camera's channels are read by reflection so that channel 0's queue can be locked.
		List<AVChannel> channels = ReflectionHelpers.getField(cam, "mAVChannels");
		PlayBackViewActivity pb;
		// the reply thread takes this queue before it starts the reading thread
		synchronized (channels.get(0).VideoFrameQueue) {
			pb = play(ev, 0);
			waitFor("the recording's first frame waiting on channel 3", 10000, new Callable<Boolean>() {
				public Boolean call() {
					int[] waiting = new int[1];
					// The fourth argument receives how much is waiting to be read on channel 3.
					PPCS_APIs.PPCS_Check_Buffer(cam.getSessionHandle(), (byte) 3, new int[1], waiting);
					return waiting[0] > 0;
				}
			});
		}
		waitFor("the end of the recording", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return "Playback finished".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// zero at the second frame (time 0 never sets it): the last, 100 ms before the end, reads 200 short
		assertEquals(100L, (long) ReflectionHelpers.getField(pb, "firstPlayTime"));
		SeekBar bar = (SeekBar) pb.findViewById(R.id.seekBar_playback);
		// The bar must end within 200 of its max; for a 5000 ms recording that means 4800 or more.
		assertTrue("seek bar at " + bar.getProgress(), bar.getProgress() >= bar.getMax() - 200);
	}

	@Test
	public void daylightSavingStartsOneHourEarlier() throws Exception {
		connect();
		MyCamera cam = camera(UID_OK);
		// The time-zone setting is sent with parseContent(0, 1), and the wait lasts until the
		// camera answers with type 28952.
		cam.sendIOCtrl(28952, VelreViaDefines.HI_P2P_S_TIME_ZONE.parseContent(0, 1));
		waitFor("time zone stored", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return replies.contains(28952);
			}
		});
		Intent intent = new Intent().putExtra("dev_uid", UID_OK);
		EventListActivity ev = eventList(intent);
		PlayBackViewActivity pb = play(ev, 1);
		byte[] st = pb.getIntent().getByteArrayExtra("st");
		waitProgress("frames of the recording an hour before", (SeekBar) pb.findViewById(R.id.seekBar_playback), 300);
		// Applying resetData(-1) to the row's st gives the start time the screen must request, one
		// hour earlier as the test name says.
		VelreViaDefines.STimeDay expected = new VelreViaDefines.STimeDay(st, 0);
		expected.resetData(-1);
		assertArrayEquals(expected.parseContent(), (byte[]) ReflectionHelpers.getField(pb, "startTime"));
	}

	/** A camera deleted from the list while its recording was picked: the screen opens without it. */
	@Test
	public void playbackOfACameraNoLongerListedOpensWithoutTheSeekBar() {
		// No camera is saved and no MainActivity runs, so UID_OK is not in CameraList. st is eight
		// zero bytes and pb_time is 60000.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackViewActivity.class)
				.putExtra("dev_uid", UID_OK).putExtra("st", new byte[8]).putExtra("pb_time", 60000L);
		PlayBackViewActivity pb = start(Robolectric.buildActivity(PlayBackViewActivity.class, intent)).get();
		// Without the camera, the screen still opens and hides the seek bar.
		assertEquals(View.GONE, pb.findViewById(R.id.seekBar_playback).getVisibility());
	}
}
