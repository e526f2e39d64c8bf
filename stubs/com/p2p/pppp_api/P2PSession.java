/*
 * Stand-in for the P2P library (outside code, see README "Stand-ins"): one session between the app
 * and a stand-in camera in this process. Each of the 8 channels has a byte pipe in each direction;
 * the app side is reached through PPCS_APIs, the device side through the device* methods.
 */
package com.p2p.pppp_api;

public class P2PSession {
	public static final int CHANNELS = 8;

	private final int handle;
	private final long openedAt = System.currentTimeMillis();
	final Pipe[] toDevice = new Pipe[CHANNELS];
	final Pipe[] toApp = new Pipe[CHANNELS];
	/** 0 open, else the PPCS error a closed session reports. */
	private volatile int closed = 0;

	P2PSession(int handle) {
		this.handle = handle;
		for (int i = 0; i < CHANNELS; i++) {
			toDevice[i] = new Pipe();
			toApp[i] = new Pipe();
		}
	}

	public int getHandle() {
		return handle;
	}

	int connectSeconds() {
		return (int) ((System.currentTimeMillis() - openedAt) / 1000);
	}

	int closedCode() {
		return closed;
	}

	public boolean isOpen() {
		return closed == 0;
	}

	/** The device hangs up: the app's next calls on this session fail as closed by the remote. */
	public void deviceClose() {
		close(PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE);
	}

	void close(int code) {
		if (closed == 0) {
			closed = code;
		}
		for (int i = 0; i < CHANNELS; i++) {
			toDevice[i].wake();
			toApp[i].wake();
		}
	}

	/** Reads exactly len bytes the app sent on a channel; false on timeout or close. */
	public boolean deviceRead(int channel, byte[] buf, int len, int timeoutMs) {
		int[] size = { len };
		return toDevice[channel].read(this, buf, size, timeoutMs) == 0;
	}

	public int deviceAvailable(int channel) {
		return toDevice[channel].available();
	}

	/** Sends bytes to the app on a channel; false once the session is closed. */
	public boolean deviceWrite(int channel, byte[] data, int len) {
		if (!isOpen()) {
			return false;
		}
		toApp[channel].write(data, len);
		return true;
	}

	/** A byte queue with blocking, timed reads. */
	static class Pipe {
		private byte[] buf = new byte[4096];
		private int head = 0;
		private int count = 0;

		synchronized int available() {
			return count;
		}

		synchronized void write(byte[] data, int len) {
			if (count + len > buf.length) {
				byte[] bigger = new byte[Math.max(buf.length * 2, count + len)];
				for (int i = 0; i < count; i++) {
					bigger[i] = buf[(head + i) % buf.length];
				}
				buf = bigger;
				head = 0;
			}
			for (int i = 0; i < len; i++) {
				buf[(head + count + i) % buf.length] = data[i];
			}
			count += len;
			notifyAll();
		}

		synchronized void wake() {
			notifyAll();
		}

		/**
		 * Reads size[0] bytes; size[0] becomes what was read. 0 when all came, the timeout code
		 * when time ran out, the close code when the session closed first.
		 */
		synchronized int read(P2PSession s, byte[] out, int[] size, int timeoutMs) {
			int want = size[0];
			int got = 0;
			long deadline = System.currentTimeMillis() + timeoutMs;
			while (got < want) {
				if (count > 0) {
					int n = Math.min(count, want - got);
					for (int i = 0; i < n; i++) {
						out[got + i] = buf[(head + i) % buf.length];
					}
					head = (head + n) % buf.length;
					count -= n;
					got += n;
					continue;
				}
				if (!s.isOpen()) {
					size[0] = got;
					return s.closedCode();
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					size[0] = got;
					return PPCS_APIs.ERROR_PPCS_TIME_OUT;
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					size[0] = got;
					return PPCS_APIs.ERROR_PPCS_TIME_OUT;
				}
			}
			size[0] = got;
			return 0;
		}
	}
}
