/*
 * Groups a channel's shared state: the queues that carry commands and frames between worker
 * threads, references to those threads, and the latest decoded picture kept for snapshots.
 * setSnapshot and getSnapshot hold the same lock, so a snapshot is never built from a half-copied
 * frame.
 */
package com.velrevia.control;

import android.graphics.Bitmap;

/** One channel of a camera session: its command queue, frame queues and worker threads. */
public class AVChannel {
	private final int mChannel;

	public IOCtrlQueue IOCtrlQueue = new IOCtrlQueue();
	public AVFrameQueue VideoFrameQueue = new AVFrameQueue();
	public AVFrameQueue AudioFrameQueue = new AVFrameQueue();
	public AVFrameQueue RecodeVideoFrameQueue = new AVFrameQueue();

	public Camera.ThreadRecvIOCtrl threadRecvIOCtrl = null;
	public Camera.ThreadSendIOCtrl threadSendIOCtrl = null;
	public Camera.ThreadRecvVideo threadRecvVideo = null;
	public Camera.ThreadDecodeVideo threadDecVideo = null;
	public Camera.ThreadDecodeAudio threadDecAudio = null;
	public Camera.ThreadQoS threadQoS = null;
	public Camera.ThreadEncodeMP4 threadEncMp4 = null;

	public int VideoFPS = 0;
	public int VideoBPS = 0;
	public int isRecoding = 0;

	private byte[] snapshotYuv = null;
	private int snapshotWidth = 0;
	private int snapshotHeight = 0;

	public AVChannel(int channel) {
		mChannel = channel;
	}

	public int getChannel() {
		return mChannel;
	}

	/** Keeps a copy of the latest decoded I420 frame. */
	public synchronized void setSnapshot(byte[] yuv, int width, int height) {
		// I420 takes 1.5 bytes a pixel, so 640 x 480 gives 460800; the buffer is reused while that
		// size holds, and yuv must hold at least that many bytes.
		int size = width * height * 3 / 2;
		if (snapshotYuv == null || snapshotYuv.length != size) {
			snapshotYuv = new byte[size];
		}
		System.arraycopy(yuv, 0, snapshotYuv, 0, size);
		snapshotWidth = width;
		snapshotHeight = height;
	}

	/** The latest frame as a Bitmap, or null before the first frame. */
	public synchronized Bitmap getSnapshot() {
		if (snapshotYuv == null) {
			return null;
		}
		// The conversion runs on every call, on the caller's thread, while the lock is held.
		int[] argb = yuv420ToArgb(snapshotYuv, snapshotWidth, snapshotHeight);
		return Bitmap.createBitmap(argb, snapshotWidth, snapshotHeight,
				Bitmap.Config.ARGB_8888);
	}

	/** I420 (Y plane, then U and V at quarter size) to ARGB, BT.601 full range. */
	private static int[] yuv420ToArgb(byte[] yuv, int width, int height) {
		int[] argb = new int[width * height];
		int uStart = width * height;
		// V starts a quarter plane after U: at 640 x 480, U begins at 307200 and V at 384000.
		int vStart = uStart + uStart / 4;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each 2x2 block of pixels shares one chroma sample: at width 640, pixel (5, 3)
				// reads chroma index 1 * 320 + 2 = 322.
				int c = (y >> 1) * (width >> 1) + (x >> 1);
				int Y = yuv[y * width + x] & 0xff;
				int U = (yuv[uStart + c] & 0xff) - 128;
				int V = (yuv[vStart + c] & 0xff) - 128;
				int r = clamp(Y + (int) (1.402f * V));
				int g = clamp(Y - (int) (0.344f * U + 0.714f * V));
				int b = clamp(Y + (int) (1.772f * U));
				argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return argb;
	}

	private static int clamp(int v) {
		// Keeps each colour channel in 0..255, since the sums above can fall below 0 or rise past
		// 255 for saturated colours.
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
