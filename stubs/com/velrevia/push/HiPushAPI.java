/*
 * Stand-in for the push server's client (outside code and a server, see README "Stand-ins"): the
 * server's state lives in this process. A device/address pair is registered under a sub id; binding
 * and unbinding a sub id succeed only for one that was registered.
 */
package com.velrevia.push;

import java.util.HashMap;
import java.util.Map;

public class HiPushAPI {
	public static final int ERROR_UNKNOWN_SUBID = -1;

	private static final Map<String, Integer> subIds = new HashMap<String, Integer>();

	/** Gives the pair a sub id (the same pair, the same id); 0 on success. */
	public static synchronized int HIPUSHRegist(String user, String pwd, String company,
			String did, String addr, int[] subId) {
		String key = did + "|" + addr;
		Integer id = subIds.get(key);
		if (id == null) {
			id = subIds.size() + 1;
			subIds.put(key, id);
		}
		subId[0] = id;
		return 0;
	}

	public static synchronized int HIPUSH_Bind(int subId, String user, String pwd,
			String company, String addr) {
		if (!subIds.containsValue(subId)) {
			return ERROR_UNKNOWN_SUBID;
		}
		return 0;
	}

	public static synchronized int HIPUSH_unBind(int subId, String user, String pwd,
			String company, String addr) {
		if (!subIds.containsValue(subId)) {
			return ERROR_UNKNOWN_SUBID;
		}
		return 0;
	}
}
