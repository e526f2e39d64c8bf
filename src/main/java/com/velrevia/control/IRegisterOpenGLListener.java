/*
 * Callback that hands out each decoded frame of a channel with its width and height.
 */
package com.velrevia.control;

public interface IRegisterOpenGLListener {
	/** A decoded I420 frame. */
	public void receiveYuvFrameData(Camera camera, int avChannel, byte[] yuv, int width, int height);
}
