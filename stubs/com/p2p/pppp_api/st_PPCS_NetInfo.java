/*
 * Stand-in for the P2P library's network probe result (outside code, see README "Stand-ins").
 */
package com.p2p.pppp_api;

public class st_PPCS_NetInfo {
	public byte bFlagInternet = 0;
	public byte bFlagHostResolved = 0;
	public byte bFlagServerHello = 0;
	public byte NAT_Type = 0;
	String myLanIP = "";
	String myWanIP = "";

	public String getMyLanIP() {
		return myLanIP;
	}

	public String getMyWanIP() {
		return myWanIP;
	}
}
