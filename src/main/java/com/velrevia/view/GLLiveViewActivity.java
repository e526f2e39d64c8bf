package com.velrevia.view;

import android.app.Activity;
import android.os.Bundle;

import com.symeto.vipcam.R;

public class GLLiveViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gl_live_view_landscape);
	}
}
