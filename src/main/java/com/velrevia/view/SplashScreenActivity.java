/*
 * Shows the splash layout, then after SPLASH_MS starts MainActivity and finishes itself, so Back
 * does not return to the splash.
 */
package com.velrevia.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.symeto.vipcam.R;

/** 启动画面: shown for a moment, then MainActivity takes over. */
public class SplashScreenActivity extends Activity {
	public static final long SPLASH_MS = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// The Handler is created on the main thread, so the runnable runs there 1500 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
				finish();
			}
		}, SPLASH_MS);
	}
}
