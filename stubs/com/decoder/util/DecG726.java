/*
 * Plain stand-in for the G.726 audio decoder (outside code, see README "Stand-ins"). The stand-in
 * camera sends G.711 (audio type 0), so nothing decodes G.726 here: decoding yields silence.
 */
package com.decoder.util;

public class DecG726 {
	/**
	 * Ignores law and rate and creates no decoder state, unlike a real G.726 decoder.
	 */
	public static int g726_dec_state_create(byte law, byte rate) {
		return 0;
	}

	public static int g726_dec_state_destroy() {
		return 0;
	}

	/** Four 16-bit silent samples for each input byte (2 bits a sample at 16 kbit/s). */
	public static int g726_decode(byte[] in, int inLen, byte[] out, long[] outLen) {
		int n = Math.min(out.length, inLen * 8);
		java.util.Arrays.fill(out, 0, n, (byte) 0);
		outLen[0] = n;
		return 0;
	}
}
