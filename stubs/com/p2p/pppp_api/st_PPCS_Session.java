/*
 * Stand-in for the P2P library's session information (outside code, see README "Stand-ins").
 */
package com.p2p.pppp_api;

public class st_PPCS_Session {
	String remoteIP = null;
	String myLocalIP = null;
	String myWanIP = null;
	int connectTime = 0;
	int mode = 0;

	public String getRemoteIP() {
		return remoteIP;
	}

	public String getMyLocalIP() {
		return myLocalIP;
	}

	public String getMyWanIP() {
		return myWanIP;
	}

	/** Seconds since the session was opened. */
	public int getConnectTime() {
		return connectTime;
	}

	/** 0 P2P, 1 relay. */
	public int getMode() {
		return mode;
	}
}
