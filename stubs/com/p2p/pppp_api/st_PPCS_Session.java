/*
 * Stand-in for the P2P library's session information (outside code, see README "Stand-ins").
 */
package com.p2p.pppp_api;

public class st_PPCS_Session {
	int skt = -1;
	String remoteIP = null;
	String myLocalIP = null;
	String myWanIP = null;
	int connectTime = 0;
	String did = null;
	int mode = 0;

	public int getSkt() {
		return skt;
	}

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

	public String getDID() {
		return did;
	}

	/** 0 P2P, 1 relay. */
	public int getMode() {
		return mode;
	}
}
