/*
 * Stand-in for the native MP4 muxer (outside code, see README "Stand-ins"), handed on to the
 * served muxer of jcodec: the H.264 frames (Annex-B, as the camera sends them) become the MP4's
 * video track; audio frames (frameType 2) are left out. A handle (1 or more) names an open file.
 */
package com.encoder.util;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class EncMp4 {
	private static final Map<Integer, Writer> writers = new ConcurrentHashMap<Integer, Writer>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	/** An open file; a frame is written once the next one gives its duration. */
	private static class Writer {
		SeekableByteChannel out;
		MP4Muxer muxer;
		MuxerTrack video;
		Packet pending = null;
		long firstPts = -1;
		int frames = 0;

		void flush(long nextPts) throws IOException {
			if (pending != null) {
				pending.setDuration(Math.max(1, nextPts - pending.getPts()));
				video.addFrame(pending);
				pending = null;
			}
		}
	}

	public static int HIEncMp4_init(int[] handle, int height, int width, String path, int type) {
		handle[0] = 0;
		Writer w = new Writer();
		try {
			w.out = NIOUtils.writableChannel(new File(path));
			w.muxer = MP4Muxer.createMP4MuxerToChannel(w.out);
			w.video = w.muxer.addVideoTrack(Codec.H264,
					VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
		} catch (IOException e) {
			NIOUtils.closeQuietly(w.out);
			return -1;
		}
		handle[0] = nextHandle.getAndIncrement();
		writers.put(handle[0], w);
		return 0;
	}

	/** frameType 0 I frame, 1 P frame, 2 audio; timeStamp in ms. */
	public static int HIEncMp4_write(int handle, byte[] data, int len, int frameType, int timeStamp) {
		Writer w = writers.get(handle);
		// Audio is reported as written (0) though nothing reaches the file, so every recording
		// made here has no sound track.
		if (w == null || frameType == 2) {
			return w == null ? -1 : 0;
		}
		if (w.firstPts < 0) {
			w.firstPts = timeStamp;
		}
		long pts = Math.max(timeStamp - w.firstPts, w.pending == null ? 0 : w.pending.getPts() + 1);
		try {
			w.flush(pts);
		} catch (IOException e) {
			return -1;
		}
		byte[] copy = new byte[len];
		System.arraycopy(data, 0, copy, 0, len);
		w.pending = Packet.createPacket(ByteBuffer.wrap(copy), pts, 1000, 0, w.frames++,
				frameType == 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
		return 0;
	}

	/** Writes the last frame and the index, and closes the file. */
	public static int HIEncMp4_deinit(int handle) {
		Writer w = writers.remove(handle);
		if (w == null) {
			return -1;
		}
		try {
			if (w.pending != null) {
				w.flush(w.pending.getPts() + Math.max(1, w.pending.getPts() / Math.max(1, w.frames - 1)));
			}
			w.muxer.finish();
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			NIOUtils.closeQuietly(w.out);
		}
	}
}
