/*
 * Stand-in camera's SD card (a device, see README "Stand-ins").
 */
package com.p2p.device;

import com.p2p.pppp_api.P2PSession;

class StandInSdCard {
	private final StandInCamera camera;

	StandInSdCard(StandInCamera camera) {
		this.camera = camera;
	}

	/** The answer to a search, playback or format command, or null for other commands. */
	StandInCamera.Answer handle(P2PSession session, int type, byte[] body) {
		return null;
	}

	/** Space the recordings take, in KB. */
	int usedKB() {
		return 0;
	}

	/** Factory state. */
	void reset() {
	}
}
