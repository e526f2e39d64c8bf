/*
 * Callback for changes of a channel's recording status, given as an int.
 */
package com.velrevia.control;

public interface IRegisterRecordingStatus {
	public void recordingStatusChange(Camera camera, int avChannel, int status);
}
