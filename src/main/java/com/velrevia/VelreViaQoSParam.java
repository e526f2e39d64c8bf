package com.velrevia;

/** QoS: the next video parameters when the stream runs well (improve) or falls behind (reduce). */
public class VelreViaQoSParam {

	public static VelreViaDefines.HI_P2P_S_VIDEO_PARAM improve(
			VelreViaDefines.HI_P2P_S_VIDEO_PARAM cur, int connectType,
			int height, int chipVersion) {
		return null;
	}

	public static VelreViaDefines.HI_P2P_S_VIDEO_PARAM reduce(
			VelreViaDefines.HI_P2P_S_VIDEO_PARAM cur, int bytesPerSecond,
			int framesPerSecond, int height, int chipVersion) {
		return null;
	}
}
