/*
 * Every method takes the queue's lock, so one thread can add while another removes; removeHead
 * returns null on an empty queue instead of waiting, which leaves consumers to poll.
 */
package com.velrevia.control;

import java.util.LinkedList;

/** 帧队列: frames handed from the receiving thread to a decoding or recording thread. */
public class AVFrameQueue {
	private final LinkedList<AVFrame> list = new LinkedList<AVFrame>();

	public synchronized int getCount() {
		return list.size();
	}

	public synchronized void addLast(AVFrame frame) {
		list.addLast(frame);
	}

	public synchronized AVFrame removeHead() {
		return list.isEmpty() ? null : list.removeFirst();
	}

	public synchronized void removeAll() {
		list.clear();
	}
}
