/*
 * Callback that lets a screen follow the decoding of a camera channel's video.
 */
package com.velrevia.control;

public interface IRegisterDecoderVideoListener {
	/** A frame was decoded with this PTS, or the seek-done flag 1174405122 arrived. */
	public void decoderVideo(Camera camera, int avChannel, int timeStamp);
}
