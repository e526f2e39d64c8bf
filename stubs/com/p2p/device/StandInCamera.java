/*
 * Stand-in for a P2P IP camera (a device, see README "Stand-ins"). It serves each session the
 * stand-in P2P library opens to it: commands on channel 0 with the 16-byte header and a status,
 * answered from a parameter store (each GET answers what the matching SET last stored, starting
 * from the camera's defaults) and from its own state; alarms go out on channel 4. Live video is
 * StandInStream's part and the SD card StandInSdCard's. A command it does not know gets a status error.
 */
package com.p2p.device;

import com.p2p.pppp_api.P2PSession;
import com.velrevia.VelreViaDefines;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInCamera {
	static final int FLAG = -1717986919;
	static final int STATUS_ERROR = -1;
	/** Type of the alarm message on channel 4 (body: channel, time at 4, type at 8). */
	static final int ALARM_EVENT = 20741;
	public static final int ALARM_TYPE_MOTION = 1;

	/** A reply: a status (0 ok) and a body. */
	static class Answer {
		final int status;
		final byte[] body;

		Answer(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}
	}

	static final Answer OK = new Answer(0, new byte[0]);
	static final Answer FAIL = new Answer(STATUS_ERROR, new byte[0]);

	/** One open session with its login state and live stream. */
	class Link {
		final P2PSession session;
		volatile boolean loggedIn = false;
		final StandInStream stream;

		Link(P2PSession s) {
			session = s;
			stream = new StandInStream(StandInCamera.this, s);
		}
	}

	final String uid;
	private final String defaultPassword;
	private final String user;
	private String password;
	private final boolean offline;
	private volatile boolean rebooting = false;
	private String version;
	private long clockOffsetMs = 0;
	private String wifiJoined;
	private final Map<Integer, byte[]> params = new HashMap<Integer, byte[]>();
	private final byte[][] videoParams = new byte[2][];
	private final List<Link> links = new ArrayList<Link>();
	final StandInSdCard sdcard;

	StandInCamera(String uid, String user, String password, boolean offline) {
		this.uid = uid;
		this.user = user;
		this.defaultPassword = password;
		this.offline = offline;
		sdcard = new StandInSdCard(this);
		version = setting("version", "V1.0.0");
		loadDefaults();
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static ByteBuffer le(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] text(String s, int len) {
		byte[] out = new byte[len];
		byte[] b = s.getBytes();
		System.arraycopy(b, 0, out, 0, Math.min(b.length, len - 1));
		return out;
	}

	static String text(byte[] data, int off, int len) {
		int n = 0;
		while (n < len && off + n < data.length && data[off + n] != 0) {
			n++;
		}
		return new String(data, off, n);
	}

	static String setting(String key, String def) {
		return StandInCameras.setting(key, def);
	}

	/** Factory state: the parameter store, password and Wi-Fi (an installed firmware stays). */
	private synchronized void loadDefaults() {
		password = defaultPassword;
		clockOffsetMs = 0;
		wifiJoined = networks().isEmpty() ? "" : networks().get(0)[0];
		params.clear();
		videoParams[0] = le(28).putInt(0).putInt(0).putInt(0).putInt(15).putInt(512).putInt(3).putInt(30).array();
		videoParams[1] = le(28).putInt(0).putInt(1).putInt(0).putInt(25).putInt(2048).putInt(2).putInt(50).array();
		params.put(12561, le(28).putInt(0).putInt(1).putInt(0).putInt(0).putInt(0).putInt(50).putInt(50).array());
		params.put(16650, le(12).putInt(0).putInt(50).putInt(1).array());
		params.put(16654, le(464).putInt(0).put(text("", 64)).putInt(21).putInt(1).array());
		params.put(16656, le(16).putInt(0).putInt(1).putInt(5).putInt(1).array());
		params.put(16680, le(12).putInt(0).putInt(0).putInt(0).array());
		params.put(20737, le(12).putInt(0).putInt(0).putInt(50).array());
		params.put(20743, le(32).putInt(0).putInt(0).putInt(1).putInt(0).putInt(0).putInt(0).putInt(0).putInt(10).array());
		params.put(24837, le(16).putInt(0).putInt(0).putInt(600).putInt(1).array());
		byte[] schedule = new byte[7 * 48];
		Arrays.fill(schedule, (byte) 'N');
		params.put(24839, le(8 + schedule.length).putInt(0).putInt(1).put(schedule).array());
		params.put(28931, le(848).putInt(0).put(text("", 64)).putInt(25).putInt(0).putInt(1).array());
		params.put(28951, le(8).putInt(Integer.parseInt(setting("timezone", "0"))).putInt(0).array());
	}

	/** Wi-Fi networks of the settings: {ssid, enctype, signal, key}. */
	static List<String[]> networks() {
		List<String[]> list = new ArrayList<String[]>();
		for (String n : setting("wifi.networks", "").split(",")) {
			String[] f = n.split(":", -1);
			if (f.length == 4) {
				list.add(f);
			}
		}
		return list;
	}

	public boolean isReachable() {
		return !offline && !rebooting;
	}

	/** Serves a session the library opened to this camera. */
	public void accept(final P2PSession s) {
		final Link link = new Link(s);
		synchronized (links) {
			links.add(link);
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve(link);
			}
		}, "standin-" + uid + "-" + s.getHandle());
		t.setDaemon(true);
		t.start();
	}

	void shutdown() {
		for (Link l : linksCopy()) {
			l.session.deviceClose();
		}
	}

	List<Link> linksCopy() {
		synchronized (links) {
			return new ArrayList<Link>(links);
		}
	}

	private void serve(Link link) {
		P2PSession s = link.session;
		byte[] head = new byte[16];
		while (s.isOpen()) {
			if (!s.deviceRead(0, head, 16, 500)) {
				continue;
			}
			ByteBuffer h = le(head);
			int flag = h.getInt();
			int type = h.getInt();
			int len = h.getInt();
			byte[] body = new byte[Math.max(0, len)];
			if (flag != FLAG || (len > 0 && !s.deviceRead(0, body, len, 2000))) {
				continue;
			}
			Answer a;
			if (type == 4096) {
				link.loggedIn = user.equals(text(body, 4, 64)) && password().equals(text(body, 68, 64));
				a = link.loggedIn ? OK : FAIL;
			} else if (!link.loggedIn) {
				a = FAIL;
			} else {
				a = handle(link, type, body);
			}
			send(s, 0, type, a);
		}
		link.stream.stop();
		synchronized (links) {
			links.remove(link);
		}
	}

	static void send(P2PSession s, int channel, int type, Answer a) {
		byte[] out = le(16 + a.body.length).putInt(FLAG).putInt(type)
				.putInt(a.body.length).putInt(a.status).put(a.body).array();
		s.deviceWrite(channel, out, out.length);
	}

	synchronized String password() {
		return password;
	}

	/** The stored video parameters (HI_P2P_S_VIDEO_PARAM) of a stream: 1 main, 0 sub. */
	synchronized byte[] videoParam(int stream) {
		return videoParams[stream == 1 ? 1 : 0];
	}

	/** Answers one command of a logged-in session. */
	private Answer handle(Link link, int type, byte[] body) {
		Answer a = link.stream.handle(type, body);
		if (a == null) {
			a = sdcard.handle(link.session, type, body);
		}
		if (a != null) {
			return a;
		}
		synchronized (this) {
			switch (type) {
			case 61441: // QoS supported
				return OK;
			case 61445:
				return new Answer(0, functionList());
			case 12545: {
				int stream = body.length >= 8 ? le(body).getInt(4) : 0;
				return new Answer(0, videoParams[stream == 1 ? 1 : 0]);
			}
			case 12546:
			case 61442: {
				int stream = le(body).getInt(4) == 1 ? 1 : 0;
				videoParams[stream] = Arrays.copyOf(body, 28);
				link.stream.applyVideoParam(body);
				return OK;
			}
			case 16641:
				return new Answer(0, le(168).put(text("127.0.0.1", 32)).put(text("255.0.0.0", 32))
						.put(text("127.0.0.1", 32)).put(text("127.0.0.1", 32)).put(text("", 32))
						.putInt(1).putInt(80).array());
			case 16643: {
				String[] n = network(wifiJoined);
				return new Answer(0, le(108).putInt(0).putInt(1).put((byte) 0)
						.put((byte) (n == null ? 0 : Integer.parseInt(n[1]))).putShort((short) 0)
						.put(text(wifiJoined, 32)).put(new byte[64]).array());
			}
			case 16644: {
				String ssid = text(body, 12, 32);
				String[] n = network(ssid);
				// Joining only checks the SSID, and the key unless the type is "2", against the
				// settings' list, then records the name; unlike a real camera, no network is
				// actually joined.
				if (n == null || (!"2".equals(n[1]) && !n[3].equals(text(body, 44, 64)))) {
					return FAIL;
				}
				wifiJoined = ssid;
				return OK;
			}
			case 16645: {
				// The list is the settings' list every time, signal values included, rather than
				// what a radio would pick up.
				List<String[]> list = networks();
				ByteBuffer b = le(4 + 36 * list.size()).putInt(list.size());
				for (String[] n : list) {
					b.put(text(n[0], 32)).put((byte) 0).put((byte) Integer.parseInt(n[1]))
							.put((byte) Integer.parseInt(n[2])).put((byte) (n[0].equals(wifiJoined) ? 1 : 0));
				}
				return new Answer(0, b.array());
			}
			case 16653: // e-mail test
				// Only checks that server, port and user are filled in; no mail is sent, whereas a
				// real test would contact the server.
				return filled(body, 4, 68, 80) ? OK : FAIL;
			case 16655: // FTP: test (u32Check 1) or store
				if (le(body).getInt(460) == 1) {
					// As with e-mail, a test only checks the fields and never connects to the FTP
					// server.
					return filled(body, 4, 68, 76) ? OK : FAIL;
				}
				params.put(16654, Arrays.copyOf(body, 464));
				return OK;
			case 28934: { // new account block, then the old one
				if (!user.equals(text(body, 136, 64)) || !password.equals(text(body, 200, 64))) {
					return FAIL;
				}
				password = text(body, 68, 64);
				return OK;
			}
			case 28935:
				// No restart takes place: sessions are closed about 300 ms later, and isReachable
				// stays false for reboot.seconds.
				reboot();
				return OK;
			case 28936:
				loadDefaults();
				sdcard.reset();
				reboot();
				return OK;
			case 28945:
				return new Answer(0, le(204).putInt(0).put(text("IPCAM-" + uid, 64)).put(text(version, 64))
						.put(text("HW-1.0", 64)).putInt(wifiJoined.length() > 0 ? 1 : 0)
						.putInt(linksCopy().size()).array());
			case 28946: {
				// Card size comes from sd.total.kb, and free space from the recordings list at 32
				// KB a second, not from any real card.
				int total = Integer.parseInt(setting("sd.total.kb", "8388608"));
				return new Answer(0, le(12).putInt(1).putInt(total)
						.putInt(Math.max(0, total - sdcard.usedKB())).array());
			}
			case 28949: {
				java.util.Calendar c = java.util.Calendar.getInstance();
				// The camera clock is the host clock plus clockOffsetMs; setting the time changes
				// only that offset.
				c.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
				return new Answer(0, le(24).putInt(c.get(java.util.Calendar.YEAR))
						.putInt(c.get(java.util.Calendar.MONTH) + 1).putInt(c.get(java.util.Calendar.DAY_OF_MONTH))
						.putInt(c.get(java.util.Calendar.HOUR_OF_DAY)).putInt(c.get(java.util.Calendar.MINUTE))
						.putInt(c.get(java.util.Calendar.SECOND)).array());
			}
			case 28950: {
				ByteBuffer b = le(body);
				java.util.Calendar c = java.util.Calendar.getInstance();
				c.clear();
				c.set(b.getInt(0), b.getInt(4) - 1, b.getInt(8), b.getInt(12), b.getInt(16), b.getInt(20));
				clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
				return OK;
			}
			case 37121: {
				String newest = setting("update.version", version);
				return new Answer(0, le(68).putInt(newest.equals(version) ? 0 : 1)
						.put(text(newest, 64)).array());
			}
			case 37122:
				// Updating only copies update.version into the version string and reboots; no
				// image is downloaded or installed, unlike a real firmware update.
				version = setting("update.version", version);
				reboot();
				return OK;
			default:
				if (params.containsKey(type)) {
					return new Answer(0, params.get(type));
				}
				if (params.containsKey(type - 1)) {
					byte[] old = params.get(type - 1);
					params.put(type - 1, Arrays.copyOf(body, old.length));
					return OK;
				}
				return FAIL;
			}
		}
	}

	private static String[] network(String ssid) {
		for (String[] n : networks()) {
			if (n[0].equals(ssid)) {
				return n;
			}
		}
		return null;
	}

	/** Server, port and user of an e-mail or FTP block are all given. */
	private static boolean filled(byte[] body, int server, int port, int user) {
		return text(body, server, 64).length() > 0 && le(body).getInt(port) > 0
				&& text(body, user, 64).length() > 0;
	}

	/** Every command of the app's cmd_list, less those the settings leave out for this camera. */
	private byte[] functionList() {
		List<String> unsupported = Arrays.asList(setting("unsupported." + uid, "").split(","));
		byte[] bits = new byte[128];
		for (int i = 0; i < VelreViaDefines.cmd_list.length; i++) {
			if (!unsupported.contains(String.valueOf(VelreViaDefines.cmd_list[i]))) {
				bits[i / 8] |= 1 << (i % 8);
			}
		}
		return bits;
	}

	/** Drops every session once the reply is out, and takes connections again shortly after. */
	private void reboot() {
		rebooting = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
					shutdown();
					Thread.sleep(1000L * Integer.parseInt(setting("reboot.seconds", "2")));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				rebooting = false;
			}
		}, "standin-reboot-" + uid);
		t.setDaemon(true);
		t.start();
	}

	/** The talk frames its sessions took in. */
	public int talkFrames() {
		int n = 0;
		for (Link l : linksCopy()) {
			n += l.stream.talkFrames;
		}
		return n;
	}

	/** The G.711 codes of the last talk frame a session took in, or null. */
	public byte[] lastTalk() {
		for (Link l : linksCopy()) {
			if (l.stream.lastTalk != null) {
				return l.stream.lastTalk;
			}
		}
		return null;
	}

	/**
	 * Motion in front of the camera: with motion detection on (what AlarmSettingActivity writes),
	 * every logged-in session gets an alarm on channel 4.
	 */
	public void fireMotionSensor() {
		synchronized (this) {
			// Nothing here watches the picture: alarms go out only when this method is called, and
			// only if the stored word at offset 4 is 1.
			if (le(params.get(20737)).getInt(4) != 1) {
				return;
			}
		}
		byte[] alarm = le(12).putInt(0).putInt((int) (System.currentTimeMillis() / 1000))
				.putInt(ALARM_TYPE_MOTION).array();
		for (Link l : linksCopy()) {
			if (l.loggedIn) {
				send(l.session, 4, ALARM_EVENT, new Answer(0, alarm));
			}
		}
	}
}
