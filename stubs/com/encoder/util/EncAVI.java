/*
 * Plain stand-in for the AVI muxer (outside code, see README "Stand-ins"). Camera records MP4;
 * nothing starts ThreadEncodeAVI, so these calls are never reached.
 */
package com.encoder.util;

public class EncAVI {
	/**
	 * Opens no file and fails at once, where a real AVI muxer would create the writer.
	 */
	public static int AVI_CreateWriter(int[] handle, String path) {
		handle[0] = 0;
		return -1;
	}

	public static int AVI_SetVideoStreamParams(int handle, short formatTag, short frameRate, int width, int height) {
		return -1;
	}

	public static int AVI_BeginWriting(int handle) {
		return -1;
	}

	public static int AVI_WriteFrame(int handle, byte[] data, int len, int frameType, int timeStamp) {
		return -1;
	}

	public static int AVI_EndWriting(int handle) {
		return -1;
	}

	public static int AVI_DestroyWriter(int handle) {
		return -1;
	}
}
