/*
 * Holds pending commands as (type, body) pairs in a first-in, first-out list; every method
 * synchronizes on the queue, so one thread can enqueue while another dequeues.
 */
package com.velrevia.control;

import java.util.LinkedList;

/** Commands waiting for ThreadSendIOCtrl, in the order they were sent. */
public class IOCtrlQueue {

	public class IOCtrlSet {
		public int IOCtrlType;
		public byte[] IOCtrlBuf;

		public IOCtrlSet(int type, byte[] buf) {
			IOCtrlType = type;
			IOCtrlBuf = buf;
		}
	}

	private final LinkedList<IOCtrlSet> list = new LinkedList<IOCtrlSet>();

	public synchronized boolean isEmpty() {
		return list.isEmpty();
	}

	public synchronized void Enqueue(int type, byte[] data) {
		list.addLast(new IOCtrlSet(type, data));
	}

	public synchronized IOCtrlSet Dequeue() {
		// Returns null on an empty queue rather than throwing, so a consumer can poll it.
		return list.isEmpty() ? null : list.removeFirst();
	}

	public synchronized void removeAll() {
		list.clear();
	}
}
