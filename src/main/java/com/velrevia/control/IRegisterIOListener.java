/*
 * Callback through which command replies and failures reach the screens, which repost them to
 * their UI handler.
 */
package com.velrevia.control;

public interface IRegisterIOListener {
	/** A command reply (type and body), or -2999 with the failed command in data. */
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
