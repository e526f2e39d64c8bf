/*
 * Displays camera frames with OpenGL ES 2.0, on demand. The camera calls receiveYuvFrameData on
 * its own thread; that method copies the frame under the view's lock and requests a render. The GL
 * thread's onDrawFrame then uploads the three planes as textures under the same lock and draws a
 * single quad that covers the view. attachCamera registers the view as a listener and
 * deattachCamera removes it, so the two calls must be paired to stop deliveries.
 */
package com.velrevia.control;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** 视频显示控件: shows the I420 frames of the camera it is attached to. */
public class GLMonitor extends GLSurfaceView implements IRegisterOpenGLListener {
	private Camera mCamera = null;
	private IRegisterMonitorTouch mTouchListener = null;
	private int isPTZ = 0;

	/** The latest frame (I420) with its size, and how many frames came. */
	private byte[] mFrame = null;
	public volatile int frameWidth = 0;
	public volatile int frameHeight = 0;
	public volatile int frameCount = 0;

	private static final String VERTEX_SHADER = "attribute vec4 aPos;attribute vec2 aTex;varying vec2 vTex;"
			+ "void main(){gl_Position=aPos;vTex=aTex;}";
	// I420 to RGB, BT.601 full range
	private static final String FRAGMENT_SHADER = "precision mediump float;varying vec2 vTex;"
			+ "uniform sampler2D sY;uniform sampler2D sU;uniform sampler2D sV;"
			+ "void main(){float y=texture2D(sY,vTex).r;float u=texture2D(sU,vTex).r-0.5;"
			+ "float v=texture2D(sV,vTex).r-0.5;"
			+ "gl_FragColor=vec4(y+1.402*v,y-0.344*u-0.714*v,y+1.772*u,1.0);}";

	public GLMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The client version has to be set before setRenderer, and the renderer needs version 2
		// for its GLES20 shaders.
		setEGLContextClientVersion(2);
		setRenderer(new YuvRenderer());
		// Set after setRenderer; from then on a frame is drawn only after requestRender.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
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
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouchListener != null) {
			// A registered listener takes every touch, and its result decides whether the event is
			// consumed; without a listener the view handles the touch as usual.
			return mTouchListener.onMonitorTouch(this, event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void receiveYuvFrameData(Camera camera, int avChannel, byte[] yuv, int width, int height) {
		synchronized (this) {
			// Copying keeps the frame after the caller reuses its buffer; at 640 x 480 the copy is
			// 460800 bytes.
			int size = width * height * 3 / 2;
			if (mFrame == null || mFrame.length != size) {
				mFrame = new byte[size];
			}
			System.arraycopy(yuv, 0, mFrame, 0, size);
			frameWidth = width;
			frameHeight = height;
			frameCount++;
		}
		// Called outside the lock, since it only marks the view to be drawn on the GL thread.
		requestRender();
	}

	/** Draws the latest frame over the whole view: three luminance textures, YUV to RGB in the shader. */
	private class YuvRenderer implements GLSurfaceView.Renderer {
		private int program;
		private final int[] textures = new int[3];
		/**
		 * Four strip vertices of x, y, u, v each. Texture v is 1 at the bottom (y = -1) and 0 at
		 * the top, because the frame's first row is its top row and would otherwise appear upside
		 * down.
		 */
		private final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer()
				.put(new float[] { -1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0 });

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(program);
			GLES20.glGenTextures(3, textures, 0);
			for (int t : textures) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			}
			// Rows are packed without padding; with the default alignment of 4, a chroma plane
			// with an odd row width such as 45 bytes (frame width 90) would be read skewed.
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		}

		private int shader(int type, String source) {
			int s = GLES20.glCreateShader(type);
			GLES20.glShaderSource(s, source);
			GLES20.glCompileShader(s);
			return s;
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
		}

		public void onDrawFrame(GL10 gl) {
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glUseProgram(program);
			synchronized (GLMonitor.this) {
				if (mFrame == null) {
					// With no frame yet, the view stays cleared to black.
					return;
				}
				int w = frameWidth;
				int h = frameHeight;
				// Plane starts: at 640 x 480, U is at 307200 and V at 384000, each 320 x 240.
				int[] offsets = { 0, w * h, w * h * 5 / 4 };
				String[] names = { "sY", "sU", "sV" };
				for (int i = 0; i < 3; i++) {
					int pw = i == 0 ? w : w / 2;
					int ph = i == 0 ? h : h / 2;
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
					// The textures are refilled on every draw; the lock stops receiveYuvFrameData
					// from resizing or overwriting mFrame during the upload.
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pw, ph, 0,
							GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
							ByteBuffer.wrap(mFrame, offsets[i], pw * ph));
					// Texture unit i is bound to sampler sY, sU or sV, matching the plane uploaded
					// to that unit.
					GLES20.glUniform1i(GLES20.glGetUniformLocation(program, names[i]), i);
				}
			}
			int pos = GLES20.glGetAttribLocation(program, "aPos");
			int tex = GLES20.glGetAttribLocation(program, "aTex");
			quad.position(0);
			// A stride of 16 bytes is four floats, so the position reads floats 0-1 of each vertex
			// and, starting at buffer position 2, the texture coordinate reads floats 2-3.
			GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
			GLES20.glEnableVertexAttribArray(pos);
			quad.position(2);
			GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
			GLES20.glEnableVertexAttribArray(tex);
			// Four vertices drawn as a strip make the two triangles that cover the view.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	}
}
