/*
 * Stand-in camera's live stream for one session (a device, see README "Stand-ins").
 */
package com.p2p.device;

import com.p2p.pppp_api.P2PSession;

class StandInStream {
	private final StandInCamera camera;
	private final P2PSession session;

	StandInStream(StandInCamera camera, P2PSession session) {
		this.camera = camera;
		this.session = session;
	}

	/** The answer to a live-view command, or null for commands that are not the stream's. */
	StandInCamera.Answer handle(int type, byte[] body) {
		return null;
	}

	/** New video parameters (12546/61442) for a running stream. */
	void applyVideoParam(byte[] param) {
	}

	void stop() {
	}
}
