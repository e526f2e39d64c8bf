/*
 * Stand-in for the native H.264 decoder (outside code, see README "Stand-ins"); to be handed on
 * to a served pure-Java decoder.
 */
package com.decoder.util;

public class H264Decoder {
	public static int HIH264Dec_init() {
		return 0;
	}

	public static int HIH264Dec_decoder(byte[] in, int len, int width, int height, byte[] out) {
		return -1;
	}

	public static int HIH264Dec_uninit() {
		return 0;
	}
}
