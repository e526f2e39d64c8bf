/*
 * Callback that reports a camera session's state for each channel.
 */
package com.velrevia.control;

public interface IRegisterSessionListener {
	/** status is one of Camera.CONNECTION_STATE_*, or 0 for a healthy session check. */
	public void receiveSessionData(Camera camera, int avChannel, int status);
}
