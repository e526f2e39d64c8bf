/*
 * Works without state: each call takes the current HI_P2P_S_VIDEO_PARAM and returns either a new
 * one that keeps its channel, stream, CBR flag and quality, or null.
 */
package com.velrevia;

import com.velrevia.control.Camera;

/**
 * QoS: the next video parameters when the stream runs well (improve) or falls behind (reduce).
 * Bit rate (kbps) and frame rate move a step at a time between bounds: the highest bit rate grows
 * with the picture height and is halved over P2P (connect type 0) and quartered over a relay (1)
 * against the LAN (2); a GOKE chip takes at most 2048 kbps. The I-frame interval stays two seconds
 * of frames. Both return null when nothing changes.
 */
public class VelreViaQoSParam {
	public static final int MIN_BIT_RATE = 32;
	public static final int MIN_FRAME = 5;

	private static int maxBitRate(int connectType, int height, int chipVersion) {
		// Example: a 720-line picture over P2P gets 3072 / 2 = 1536 kbps and over a relay 3072 / 4
		// = 768; a 1080-line picture on the LAN would allow 6144, but CHIP_VERSION_GOKE caps it at
		// 2048.
		int max = height <= 240 ? 512 : (height <= 480 ? 1536 : (height <= 720 ? 3072 : 6144));
		if (connectType != 2) {
			max = connectType == 1 ? max / 4 : max / 2;
		}
		if (chipVersion == Camera.CHIP_VERSION_GOKE) {
			max = Math.min(max, 2048);
		}
		return max;
	}

	private static int maxFrame(int connectType) {
		return connectType == 2 ? 25 : (connectType == 1 ? 15 : 20);
	}

	/** A quarter more bit rate (at least 32) and two frames more, up to the bounds. */
	public static VelreViaDefines.HI_P2P_S_VIDEO_PARAM improve(
			VelreViaDefines.HI_P2P_S_VIDEO_PARAM cur, int connectType,
			int height, int chipVersion) {
		// From 256 kbps the step is 64, giving 320; from 100 kbps the step is the floor of 32,
		// giving 132.
		int bitRate = Math.min(cur.u32BitRate + Math.max(MIN_BIT_RATE, cur.u32BitRate / 4),
				maxBitRate(connectType, height, chipVersion));
		int frame = Math.min(cur.u32Frame + 2, maxFrame(connectType));
		// Math.max keeps improve from lowering a value already above the bound: at 2000 kbps with
		// a bound of 1536 the rate stays at 2000.
		return next(cur, Math.max(cur.u32BitRate, bitRate), Math.max(cur.u32Frame, frame));
	}

	/**
	 * A quarter less bit rate, or what arrived when that was less; two frames less, or the frames
	 * that arrived when those were fewer; down to the bounds.
	 */
	public static VelreViaDefines.HI_P2P_S_VIDEO_PARAM reduce(
			VelreViaDefines.HI_P2P_S_VIDEO_PARAM cur, int bytesPerSecond,
			int framesPerSecond, int height, int chipVersion) {
		int bitRate = cur.u32BitRate * 3 / 4;
		// Converts received bytes per second to kbps: 65536 B/s is 512, so from 1024 kbps the rate
		// drops to 512 instead of 768; a zero count is ignored.
		int received = bytesPerSecond * 8 / 1024;
		if (received > 0 && received < bitRate) {
			bitRate = received;
		}
		// Bounded by the LAN maximum, whatever the connection type.
		bitRate = Math.min(bitRate, maxBitRate(2, height, chipVersion));
		int frame = cur.u32Frame - 2;
		if (framesPerSecond > 0 && framesPerSecond < frame) {
			frame = framesPerSecond;
		}
		// Math.min keeps reduce from ever raising a value, and the floors keep at least 32 kbps
		// and 5 frames.
		return next(cur, Math.min(cur.u32BitRate, Math.max(MIN_BIT_RATE, bitRate)),
				Math.min(cur.u32Frame, Math.max(MIN_FRAME, frame)));
	}

	private static VelreViaDefines.HI_P2P_S_VIDEO_PARAM next(
			VelreViaDefines.HI_P2P_S_VIDEO_PARAM cur, int bitRate, int frame) {
		if (bitRate == cur.u32BitRate && frame == cur.u32Frame) {
			return null;
		}
		return new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(cur.u32Channel,
				cur.u32Stream, cur.u32Cbr, frame, bitRate, cur.u32Quality,
				frame * 2);
	}
}
