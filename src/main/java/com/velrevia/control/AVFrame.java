/*
 * Holds a parsed header and a private copy of the body, so the buffer a frame was read from can be
 * reused once the frame is queued.
 */
package com.velrevia.control;

import com.velrevia.VelreViaDefines;

/** One audio or video frame: its 16-byte header and its body. */
public class AVFrame {
	public VelreViaDefines.HI_P2P_S_AVFrame head;
	public byte[] frmData;
	private int frmSize;

	/** A frame read off the wire: header at 0, body after it, size bytes in all. */
	public AVFrame(byte[] buf, int size) {
		head = new VelreViaDefines.HI_P2P_S_AVFrame(buf);
		// The body is the smaller of the header's length and the bytes after the header: size 100
		// with a header claiming 120 keeps 84, and a negative result becomes 0.
		frmSize = Math.max(0, Math.min(head.u32AVFrameLen, size - VelreViaDefines.HI_P2P_S_AVFrame.sizeof()));
		frmData = new byte[frmSize];
		System.arraycopy(buf, VelreViaDefines.HI_P2P_S_AVFrame.sizeof(), frmData, 0, frmSize);
	}

	/** A marker frame that carries only a flag value (as size), such as the seek-done flag. */
	public AVFrame(int flag) {
		head = new VelreViaDefines.HI_P2P_S_AVFrame();
		head.u32AVFrameFlag = flag;
		frmSize = flag;
		frmData = new byte[0];
	}

	public AVFrame(VelreViaDefines.HI_P2P_S_AVFrame head, byte[] data, int size) {
		this.head = head;
		frmSize = size;
		frmData = new byte[size];
		// Copies size bytes out of data, so the caller may reuse its buffer.
		System.arraycopy(data, 0, frmData, 0, size);
	}

	public int getFrmSize() {
		return frmSize;
	}

	public int getFrameFlag() {
		return head.u32AVFrameFlag;
	}

	public int getTimeStamp() {
		return head.u32AVFramePTS;
	}

	public boolean isIFrame() {
		return head.u32VFrameType == VelreViaDefines.HI_P2P_S_AVFrame.FRAME_TYPE_I;
	}
}
