/*
 * Stand-in for the G.711 audio codec library (outside code, see README "Stand-ins"), written from
 * the G.711 A-law rules (the only law the app asks for, type 0): 8-bit codes to 16-bit
 * little-endian PCM and back.
 */
package com.decoder.util;

public class DecG711 {
	public static final int TYPE_ALAW = 0;

	/** Decodes len codes of in into 2*len bytes of 16-bit little-endian PCM in out. */
	public static int G711Decoder(byte[] out, byte[] in, int len, int type) {
		for (int i = 0; i < len; i++) {
			int s = alaw2linear(in[i]);
			out[2 * i] = (byte) s;
			out[2 * i + 1] = (byte) (s >> 8);
		}
		return len * 2;
	}

	/** Encodes len 16-bit little-endian PCM samples of in into len codes in out. */
	public static int G711Encoder(byte[] in, byte[] out, int len, int type) {
		for (int i = 0; i < len; i++) {
			short s = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
			out[i] = linear2alaw(s);
		}
		return len;
	}

	private static int alaw2linear(byte code) {
		int a = (code ^ 0x55) & 0xff;
		int t = (a & 0x0f) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (seg - 1);
		}
		return (a & 0x80) != 0 ? t : -t;
	}

	private static byte linear2alaw(short pcm) {
		int v = pcm >> 3;
		int mask;
		if (v >= 0) {
			mask = 0xd5;
		} else {
			mask = 0x55;
			v = -v - 1;
		}
		int seg = 0;
		int[] ends = { 0x1f, 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff };
		while (seg < 8 && v > ends[seg]) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7f ^ mask);
		}
		int aval = seg << 4;
		aval |= seg < 2 ? (v >> 1) & 0x0f : (v >> seg) & 0x0f;
		return (byte) (aval ^ mask);
	}
}
