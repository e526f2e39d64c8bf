/*
 * Stand-in camera's SD card (a device, see README "Stand-ins"): the recordings the setting
 * "recordings" lists (seconds before the card was put in : length in seconds : event type), the
 * search over them (8193), their playback on channel 3 for each session (8195 start, pause,
 * stop; 16677 seek) as a moving picture in H.264, and formatting (28947).
 */
package com.p2p.device;

import com.p2p.pppp_api.P2PSession;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StandInSdCard {
	static final int VIDEO = 1180063816, END = 1174405120, SEEK_DONE = 1174405122;
	static final int W = 320, H = 240, FRAME_MS = 100, KB_PER_SECOND = 32;

	private final StandInCamera camera;
	/** Recordings as {start in epoch seconds, length in seconds, event type}. */
	private final List<long[]> recordings = new ArrayList<long[]>();
	private final Map<P2PSession, Playback> playing = new HashMap<P2PSession, Playback>();

	StandInSdCard(StandInCamera camera) {
		this.camera = camera;
		reset();
	}

	/** The answer to a search, playback or format command, or null for other commands. */
	synchronized StandInCamera.Answer handle(P2PSession session, int type, byte[] body) {
		ByteBuffer b = StandInCamera.le(body);
		Playback p = playing.get(session);
		switch (type) {
		case 8193: {
			long from = seconds(body, 4), to = seconds(body, 12);
			int eventType = b.getInt(20);
			ByteBuffer out = StandInCamera.le(1024);
			out.putInt(0);
			int n = 0;
			for (long[] r : recordings) {
				if (n < 63 && r[0] >= from && r[0] <= to && (eventType == 0 || eventType == r[2])) {
					out.put(timeDay(r[0])).putInt((int) r[1]).putInt((int) r[2]);
					n++;
				}
			}
			out.putInt(0, n);
			byte[] a = new byte[4 + 16 * n];
			System.arraycopy(out.array(), 0, a, 0, a.length);
			return new StandInCamera.Answer(0, a);
		}
		case 8195: {
			int command = b.getShort(4);
			if (command == 1) {
				long t = seconds(body, 8);
				for (long[] r : recordings) {
					if (t >= r[0] && t < r[0] + r[1]) {
						if (p != null) {
							p.finish();
						}
						// Playback is always W x H (320 x 240), whatever video parameters the
						// camera has stored.
						p = new Playback(session, r[1] * 1000, (int) (t - r[0]) * 1000);
						playing.put(session, p);
						p.start();
						return new StandInCamera.Answer(0, StandInCamera.le(16).putInt(W).putInt(H)
								.putInt(0).putInt(1).array());
					}
				}
				return StandInCamera.FAIL;
			}
			if (p != null && command == 2) {
				p.finish();
				playing.remove(session);
			} else if (p != null && command == 3) {
				p.pause();
			}
			return StandInCamera.OK;
		}
		case 16677:
			if (p == null) {
				return StandInCamera.FAIL;
			}
			p.seek(b.getInt(4));
			return StandInCamera.OK;
		case 28947:
			for (Playback q : playing.values()) {
				q.finish();
			}
			playing.clear();
			recordings.clear();
			return StandInCamera.OK;
		default:
			return null;
		}
	}

	/** Space the recordings take, in KB. */
	synchronized int usedKB() {
		int kb = 0;
		for (long[] r : recordings) {
			kb += r[1] * KB_PER_SECOND;
		}
		return kb;
	}

	/** Factory state. */
	synchronized void reset() {
		recordings.clear();
		long now = System.currentTimeMillis() / 1000;
		for (String r : StandInCamera.setting("recordings", "").split(",")) {
			String[] f = r.trim().split(":");
			if (f.length == 3) {
				recordings.add(new long[] { now + Long.parseLong(f[0]), Long.parseLong(f[1]),
						Long.parseLong(f[2]) });
			}
		}
	}

	/** An 8-byte time (year u16, month, day, weekday, hour, minute, second) as epoch seconds. */
	static long seconds(byte[] d, int off) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(StandInCamera.le(d).getShort(off), d[off + 2] - 1, d[off + 3], d[off + 5], d[off + 6], d[off + 7]);
		return c.getTimeInMillis() / 1000;
	}

	static byte[] timeDay(long seconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000);
		return StandInCamera.le(8).putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
				.put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) (c.get(Calendar.DAY_OF_WEEK) - 1))
				.put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE))
				.put((byte) c.get(Calendar.SECOND)).array();
	}

	/** One session's playback: frames every FRAME_MS with PTS the ms since the recording's start. */
	private class Playback extends Thread {
		private final P2PSession session;
		private final long length;
		private long pts;
		private boolean paused = false, stopped = false;
		private H264Encoder encoder = null;
		private final Picture picture = Picture.create(W, H, ColorSpace.YUV420J);
		private final ByteBuffer out = ByteBuffer.allocate(W * H * 2);

		Playback(P2PSession session, long length, long pts) {
			super("standin-playback-" + session.getHandle());
			setDaemon(true);
			this.session = session;
			this.length = length;
			this.pts = pts;
		}

		synchronized void finish() {
			stopped = true;
			notifyAll();
		}

		synchronized void pause() {
			paused = !paused;
			notifyAll();
		}

		/** Goes on from the percent of the length; a header alone with SEEK_DONE tells the app. */
		synchronized void seek(int percent) {
			pts = length * percent / 100;
			encoder = null;
			header(SEEK_DONE, 0, 0);
		}

		private void header(int flag, int len, int type) {
			byte[] h = StandInCamera.le(16).putInt(flag).putInt(len).putInt((int) pts).putInt(type).array();
			session.deviceWrite(3, h, 16);
		}

		@Override
		public void run() {
			try {
				while (session.isOpen()) {
					synchronized (this) {
						if (stopped) {
							return;
						}
						if (paused) {
							wait(FRAME_MS);
							continue;
						}
						if (pts >= length) {
							header(END, 0, 0);
							return;
						}
						sendFrame();
						pts += FRAME_MS;
					}
					Thread.sleep(FRAME_MS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/** A gray picture with a bar moving down by the time. */
		private void sendFrame() {
			if (encoder == null) {
				encoder = H264Encoder.createH264Encoder();
				encoder.setKeyInterval(20);
			}
			byte[] y = picture.getPlaneData(0);
			// Every recording plays the same synthetic picture, whatever its event type; a real
			// card plays back stored footage. At FRAME_MS 100 the bar moves 4 rows per frame and
			// wraps at H, for example row 40 at pts 1000.
			int bar = (int) (pts / FRAME_MS * 4 % H);
			for (int i = 0; i < y.length; i++) {
				y[i] = (byte) (Math.abs(i / W - bar) < 8 ? 100 : -20);
			}
			out.clear();
			VideoEncoder.EncodedFrame f = encoder.encodeFrame(picture, out);
			ByteBuffer data = f.getData();
			int len = data.remaining();
			byte[] frame = StandInCamera.le(16 + len).putInt(VIDEO).putInt(len).putInt((int) pts)
					.putInt(f.isKeyFrame() ? 1 : 2).put(data).array();
			session.deviceWrite(3, frame, frame.length);
		}
	}
}
