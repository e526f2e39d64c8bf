/*
 * Stand-in for the cameras themselves (a device, see README "Stand-ins"): the cameras that exist,
 * read from stubs/standin-cameras.properties or the file named by -Dstandin.cameras.
 */
package com.p2p.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StandInCameras {
	public static final String PROPERTY = "standin.cameras";
	public static final String DEFAULT_FILE = "stubs/standin-cameras.properties";

	private static Properties settings = null;
	private static Map<String, StandInCamera> cameras = null;

	/** The camera with this UID (any case), or null when no such camera exists. */
	public static synchronized StandInCamera find(String uid) {
		load();
		// Cameras exist only as the settings file lists them; any other UID gets null, with no
		// lookup on a network.
		return uid == null ? null : cameras.get(uid.toUpperCase());
	}

	/** Forgets every camera's state; the next find reads the settings again. */
	public static synchronized void reset() {
		if (cameras != null) {
			for (StandInCamera c : cameras.values()) {
				c.shutdown();
			}
		}
		cameras = null;
		settings = null;
	}

	static synchronized String setting(String key, String def) {
		load();
		return settings.getProperty(key, def);
	}

	private static void load() {
		if (cameras != null) {
			return;
		}
		settings = new Properties();
		String path = System.getProperty(PROPERTY, DEFAULT_FILE);
		try {
			InputStream in = new FileInputStream(path);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in camera settings not readable: " + path, e);
		}
		cameras = new HashMap<String, StandInCamera>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("camera.")) {
				String uid = key.substring("camera.".length()).toUpperCase();
				String[] v = settings.getProperty(key).split(",", -1);
				boolean offline = v.length > 2 && "offline".equals(v[2].trim());
				cameras.put(uid, new StandInCamera(uid, v[0].trim(), v.length > 1 ? v[1].trim() : "", offline));
			}
		}
	}
}
