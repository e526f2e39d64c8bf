/*
 * Stand-in for the native H.264 decoder (outside code, see README "Stand-ins"), handed on to the
 * served pure-Java decoder of jcodec: Annex-B access units in, I420 of the given size out. Each
 * decoding thread (init, decoder, uninit all run on it) has its own decoder.
 */
package com.decoder.util;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

public class H264Decoder {
	private static final ThreadLocal<org.jcodec.codecs.h264.H264Decoder> decoder = new ThreadLocal<org.jcodec.codecs.h264.H264Decoder>();
	private static final ThreadLocal<Picture> picture = new ThreadLocal<Picture>();

	public static int HIH264Dec_init() {
		decoder.set(new org.jcodec.codecs.h264.H264Decoder());
		picture.set(null);
		return 0;
	}

	/** Decodes one frame into out as I420 of width x height; its size, or -1 when no picture came. */
	public static int HIH264Dec_decoder(byte[] in, int len, int width, int height, byte[] out) {
		if (decoder.get() == null) {
			HIH264Dec_init();
		}
		Picture buf = picture.get();
		if (buf == null || buf.getWidth() < width || buf.getHeight() < height) {
			// jcodec decodes whole macroblocks, so the buffer is rounded up to 16 pixels
			buf = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J);
			picture.set(buf);
		}
		Picture pic;
		try {
			pic = decoder.get().decodeFrame(ByteBuffer.wrap(in, 0, len), buf.getData());
		} catch (RuntimeException e) {
			return -1;
		}
		if (pic == null) {
			return -1;
		}
		int pos = 0;
		for (int plane = 0; plane < 3; plane++) {
			int w = plane == 0 ? width : width / 2;
			int h = plane == 0 ? height : height / 2;
			int stride = pic.getPlaneWidth(plane);
			byte[] data = pic.getPlaneData(plane);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// jcodec keeps samples as value - 128
					out[pos++] = (byte) (data[y * stride + x] + 128);
				}
			}
		}
		return pos;
	}

	public static int HIH264Dec_uninit() {
		decoder.remove();
		picture.remove();
		return 0;
	}
}
