/*
 * Stand-in for the native MP4 muxer (outside code, see README "Stand-ins"); to be handed on to a
 * served muxer.
 */
package com.encoder.util;

public class EncMp4 {
	public static int HIEncMp4_init(int[] handle, int height, int width, String path, int type) {
		handle[0] = 0;
		return -1;
	}

	public static int HIEncMp4_write(int handle, byte[] data, int len, int frameType, int timeStamp) {
		return -1;
	}

	public static int HIEncMp4_deinit(int handle) {
		return -1;
	}
}
