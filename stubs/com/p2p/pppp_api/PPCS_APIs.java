/*
 * Stand-in for the P2P library com.p2p.pppp_api (outside code, see README "Stand-ins"). It reaches
 * no network: PPCS_Connect opens an in-process session to a stand-in camera (com.p2p.device) and
 * every call answers with the library's own result codes, which VelreVia maps to its SDK codes.
 */
package com.p2p.pppp_api;

import com.p2p.device.StandInCamera;
import com.p2p.device.StandInCameras;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class PPCS_APIs {
	public static final int ERROR_PPCS_SUCCESSFUL = 0;
	public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
	public static final int ERROR_PPCS_TIME_OUT = -3;
	public static final int ERROR_PPCS_INVALID_ID = -4;
	public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
	public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
	public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
	public static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;

	private static final String LOOPBACK = "127.0.0.1";

	private static volatile boolean initialized = false;
	private static final Map<Integer, P2PSession> sessions = new ConcurrentHashMap<Integer, P2PSession>();
	/** Handles start at 1; 0 is never a session. */
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	public static int PPCS_GetAPIVersion() {
		return 0x03050000;
	}

	/** Takes the init string as it is; the in-process link needs no server. */
	public static int PPCS_Initialize(byte[] parameter) {
		initialized = true;
		return ERROR_PPCS_SUCCESSFUL;
	}

	public static int PPCS_DeInitialize() {
		for (P2PSession s : sessions.values()) {
			s.close(ERROR_PPCS_SESSION_CLOSED_CALLED);
		}
		sessions.clear();
		initialized = false;
		return ERROR_PPCS_SUCCESSFUL;
	}

	/** The phone's side of the network as the in-process link sees it: loopback only. */
	public static int PPCS_NetworkDetect(st_PPCS_NetInfo info, int udpPort) {
		if (!initialized) {
			return ERROR_PPCS_NOT_INITIALIZED;
		}
		// udpPort is not read and every flag and address here is fixed, while the library fills
		// info from an actual probe of the network from that port.
		info.bFlagInternet = 1;
		info.bFlagHostResolved = 1;
		info.bFlagServerHello = 1;
		info.NAT_Type = 0;
		info.myLanIP = LOOPBACK;
		info.myWanIP = LOOPBACK;
		return ERROR_PPCS_SUCCESSFUL;
	}

	/** A handle (1 or more), or -4 for an unknown UID and -3 for a camera that does not answer. */
	public static int PPCS_Connect(String did, byte enableLanSearch, short udpPort) {
		if (!initialized) {
			return ERROR_PPCS_NOT_INITIALIZED;
		}
		StandInCamera camera = StandInCameras.find(did);
		if (camera == null) {
			return ERROR_PPCS_INVALID_ID;
		}
		if (!camera.isReachable()) {
			return ERROR_PPCS_TIME_OUT;
		}
		// enableLanSearch and udpPort are not read in this stub, while the library uses them to
		// decide on a LAN search and to pick the local UDP port.
		P2PSession s = new P2PSession(nextHandle.getAndIncrement());
		sessions.put(s.getHandle(), s);
		camera.accept(s);
		return s.getHandle();
	}

	public static int PPCS_ForceClose(int handle) {
		P2PSession s = sessions.remove(handle);
		if (s == null) {
			return ERROR_PPCS_INVALID_SESSION_HANDLE;
		}
		s.close(ERROR_PPCS_SESSION_CLOSED_CALLED);
		return ERROR_PPCS_SUCCESSFUL;
	}

	public static int PPCS_Check(int handle, st_PPCS_Session info) {
		P2PSession s = sessions.get(handle);
		if (s == null) {
			return ERROR_PPCS_INVALID_SESSION_HANDLE;
		}
		if (!s.isOpen()) {
			return s.closedCode();
		}
		info.remoteIP = LOOPBACK;
		info.myLocalIP = LOOPBACK;
		info.myWanIP = LOOPBACK;
		info.connectTime = s.connectSeconds();
		// Mode is fixed at 0 (P2P) in this stub, while the library reports 1 when the session runs
		// through a relay.
		info.mode = 0;
		return ERROR_PPCS_SUCCESSFUL;
	}

	/** Returns len once the bytes are queued for the camera. */
	public static int PPCS_Write(int handle, byte channel, byte[] data, int len) {
		P2PSession s = sessions.get(handle);
		if (s == null) {
			return ERROR_PPCS_INVALID_SESSION_HANDLE;
		}
		if (channel < 0 || channel >= P2PSession.CHANNELS) {
			return ERROR_PPCS_INVALID_PARAMETER;
		}
		if (!s.isOpen()) {
			return s.closedCode();
		}
		s.toDevice[channel].write(data, len);
		return len;
	}

	/** Reads size[0] bytes within timeoutMs; size[0] becomes the count read. */
	public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
		P2PSession s = sessions.get(handle);
		if (s == null) {
			return ERROR_PPCS_INVALID_SESSION_HANDLE;
		}
		if (channel < 0 || channel >= P2PSession.CHANNELS) {
			return ERROR_PPCS_INVALID_PARAMETER;
		}
		return s.toApp[channel].read(s, buf, size, timeoutMs);
	}

	/**
	 * Bytes still queued towards the camera and bytes waiting to be read. An empty read side costs
	 * the caller a tenth of a millisecond, which keeps polling callers from spinning while one that
	 * checks until nothing is left waiting still finds that moment.
	 */
	public static int PPCS_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
		P2PSession s = sessions.get(handle);
		if (s == null) {
			return ERROR_PPCS_INVALID_SESSION_HANDLE;
		}
		if (channel < 0 || channel >= P2PSession.CHANNELS) {
			return ERROR_PPCS_INVALID_PARAMETER;
		}
		if (!s.isOpen()) {
			return s.closedCode();
		}
		if (s.toApp[channel].available() == 0) {
			LockSupport.parkNanos(100000);
		}
		writeSize[0] = s.toDevice[channel].available();
		readSize[0] = s.toApp[channel].available();
		return ERROR_PPCS_SUCCESSFUL;
	}
}
