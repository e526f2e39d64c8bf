/*
 * Stand-in camera's live stream for one session (a device, see README "Stand-ins"). After 4097 it
 * sends on channel 2 H.264 video (jcodec's encoder) of a picture it draws itself: eight colour
 * bars (white, yellow, cyan, green, magenta, red, blue, black) over the top two thirds and a white
 * box moving along the black bottom third, at 320x240 for the sub stream (0) and 640x480 for the
 * main stream (1), at the frame rate and bit rate of the stream's video parameters, which it
 * follows while it runs, and at the I-frame interval that they give when it starts (jcodec writes
 * that interval into the sequence header, which a recording keeps only once); and a 1 kHz tone as
 * G.711 A-law frames every 20 ms.
 * 37125 is answered with that picture as a PNG, in chunks.
 * 4098 stops it; listen (12547/12548) and talk (4113/4114) are answered, and the talk frames that
 * the app sends on channel 1 are taken in.
 */
package com.p2p.device;

import com.decoder.util.DecG711;
import com.p2p.pppp_api.P2PSession;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

class StandInStream {
	static final int VIDEO = 1180063816;
	static final int AUDIO = 1178687560;
	static final int[] BARS = { 0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000 };

	private final StandInCamera camera;
	private final P2PSession session;
	/** The thread that streams (or takes talk frames) now; a thread that is no longer it ends. */
	private volatile Thread live = null;
	private volatile Thread talk = null;
	private volatile int stream = 0;
	private volatile int frameRate = 15;
	private volatile int bitRate = 512;
	private volatile int iFrameInterval = 30;
	/** The frame drawn next (the box's place). */
	private volatile int frame = 0;
	/** Talk frames taken in and the last one's G.711 codes (StandInCamera hands them out). */
	volatile int talkFrames = 0;
	volatile byte[] lastTalk = null;

	StandInStream(StandInCamera camera, P2PSession session) {
		this.camera = camera;
		this.session = session;
	}

	/** The answer to a live-view command, or null for commands that are not the stream's. */
	StandInCamera.Answer handle(int type, byte[] body) {
		switch (type) {
		case 4097: {
			stream = body.length >= 4 && StandInCamera.le(body).getInt(0) == 1 ? 1 : 0;
			applyVideoParam(camera.videoParam(stream));
			final int w = width();
			final int h = height();
			(live = thread(new Runnable() {
				public void run() {
					sendLive(w, h);
				}
			})).start();
			return new StandInCamera.Answer(0, StandInCamera.le(16).putInt(0).putInt(w).putInt(h).putInt(0).array());
		}
		case 37125: { // the picture it draws now as a PNG, in replies of a 10-byte header (the PNG's length) and data
			byte[] png = picture(width(), height());
			for (int off = 0;; off += 1014) {
				int n = Math.min(1014, png.length - off);
				StandInCamera.Answer a = new StandInCamera.Answer(0,
						StandInCamera.le(10 + n).putInt(png.length).put(new byte[6]).put(png, off, n).array());
				if (off + n == png.length) {
					return a;
				}
				StandInCamera.send(session, 0, 37125, a);
			}
		}
		case 4098:
			live = null;
			return StandInCamera.OK;
		case 12547:
		case 12548:
			return StandInCamera.OK;
		case 4113:
			(talk = thread(new Runnable() {
				public void run() {
					takeTalk();
				}
			})).start();
			return StandInCamera.OK;
		case 4114:
			talk = null;
			return StandInCamera.OK;
		default:
			return null;
		}
	}

	/** The stream's picture size: 640x480 for the main stream (1), 320x240 for the sub stream. */
	private int width() {
		return stream == 1 ? 640 : 320;
	}

	private int height() {
		return stream == 1 ? 480 : 240;
	}

	/** New video parameters (12546/61442) for a running stream. */
	void applyVideoParam(byte[] param) {
		ByteBuffer p = StandInCamera.le(param);
		if (p.getInt(4) == stream) {
			frameRate = Math.max(1, Math.min(30, p.getInt(12)));
			bitRate = Math.max(32, p.getInt(16));
			iFrameInterval = Math.max(1, p.getInt(24));
		}
	}

	void stop() {
		live = null;
		talk = null;
	}

	/** Started only once it is live or talk, which it checks to go on. */
	private Thread thread(Runnable r) {
		Thread t = new Thread(r, "standin-stream-" + camera.uid + "-" + session.getHandle());
		t.setDaemon(true);
		return t;
	}

	private void sendLive(int w, int h) {
		H264FixedRateControl rc = new H264FixedRateControl(bitsPerMb(w, h));
		H264Encoder encoder = new H264Encoder(rc);
		Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
		ByteBuffer buf = ByteBuffer.allocate(w * h * 3);
		byte[] tone = tone();
		long start = System.currentTimeMillis();
		long nextVideo = 0;
		long nextAudio = 0;
		encoder.setKeyInterval(iFrameInterval);
		while (live == Thread.currentThread() && session.isOpen()) {
			long t = System.currentTimeMillis() - start;
			if (t >= nextAudio) {
				send(AUDIO, tone, t, 0);
				nextAudio += 20;
			} else if (t >= nextVideo) {
				draw(pic, frame++);
				rc.setRate(bitsPerMb(w, h));
				buf.clear();
				VideoEncoder.EncodedFrame f = encoder.encodeFrame(pic, buf);
				send(VIDEO, NIOUtils.toArray(f.getData()), t, f.isKeyFrame() ? 1 : 2);
				nextVideo = Math.max(nextVideo + 1000 / frameRate, t);
			} else {
				try {
					Thread.sleep(Math.min(nextAudio, nextVideo) - t);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private int bitsPerMb(int w, int h) {
		return bitRate * 1000 / frameRate / ((w / 16) * (h / 16));
	}

	private void send(int flag, byte[] data, long pts, int type) {
		byte[] frame = StandInCamera.le(16 + data.length).putInt(flag).putInt(data.length).putInt((int) pts)
				.putInt(type).put(data).array();
		session.deviceWrite(2, frame, frame.length);
	}

	/** Bars over the top two thirds, the box (a sixth of the height) moving along the bottom. */
	private static int rgb(int x, int y, int w, int h, int n) {
		int box = h / 6;
		int boxX = (n * 4) % (w - box);
		int boxY = h * 5 / 6 - box / 2;
		if (y < h * 2 / 3) {
			return BARS[x * 8 / w];
		}
		return x >= boxX && x < boxX + box && y >= boxY && y < boxY + box ? 0xffffff : 0;
	}

	private static void draw(Picture pic, int n) {
		int w = pic.getWidth();
		int h = pic.getHeight();
		for (int plane = 0; plane < 3; plane++) {
			int s = plane == 0 ? 1 : 2;
			byte[] d = pic.getPlaneData(plane);
			int pw = w / s;
			for (int y = 0; y < h / s; y++) {
				for (int x = 0; x < pw; x++) {
					d[y * pw + x] = (byte) (yuv(rgb(x * s, y * s, w, h, n), plane) - 128);
				}
			}
		}
	}

	/** The current frame as a PNG. */
	private byte[] picture(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb(x, y, w, h, frame));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** BT.601 full range, as YUV420J takes it. */
	static int yuv(int rgb, int plane) {
		int r = rgb >> 16;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		double v = plane == 0 ? 0.299 * r + 0.587 * g + 0.114 * b
				: plane == 1 ? 128 - 0.168736 * r - 0.331264 * g + 0.5 * b
				: 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
		return Math.max(0, Math.min(255, (int) Math.round(v)));
	}

	/** 20 ms of a 1 kHz tone at 8000 Hz as A-law codes. */
	private static byte[] tone() {
		byte[] pcm = new byte[320];
		for (int i = 0; i < 160; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * i / 8));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		byte[] codes = new byte[160];
		DecG711.G711Encoder(pcm, codes, 160, DecG711.TYPE_ALAW);
		return codes;
	}

	/** Takes the talk frames (16-byte header, A-law codes) off channel 1, also those left at 4114. */
	private void takeTalk() {
		byte[] head = new byte[16];
		Thread me = Thread.currentThread();
		while (session.isOpen() && (talk == me || (talk == null && session.deviceAvailable(1) >= 16))) {
			if (!session.deviceRead(1, head, 16, 200)) {
				continue;
			}
			ByteBuffer h = StandInCamera.le(head);
			int len = h.getInt(4);
			if (h.getInt(0) != AUDIO || len < 0 || len > 1024) {
				continue;
			}
			byte[] codes = new byte[len];
			if (session.deviceRead(1, codes, len, 1000)) {
				talkFrames++;
				lastTalk = codes;
			}
		}
	}
}
