package com.velrevia.control;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/** 视频显示控件: shows the I420 frames of the camera it is attached to. */
public class GLMonitor extends GLSurfaceView implements IRegisterOpenGLListener {
	private Camera mCamera = null;
	private IRegisterMonitorTouch mTouchListener = null;
	private int isPTZ = 0;

	public GLMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachCamera(Camera camera, int avChannel) {
		mCamera = camera;
		if (camera != null) {
			camera.registerGLListener(this);
		}
	}

	public void deattachCamera() {
		if (mCamera != null) {
			mCamera.unRegisterGLListener(this);
		}
		mCamera = null;
	}

	public void registerTouchListener(IRegisterMonitorTouch listener) {
		mTouchListener = listener;
	}

	public void setIsPTZ(int ptz) {
		isPTZ = ptz;
	}

	@Override
	public void receiveYuvFrameData(Camera camera, int avChannel, byte[] yuv, int width, int height) {
	}
}
