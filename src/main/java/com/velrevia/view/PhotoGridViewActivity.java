package com.velrevia.view;

import android.app.Activity;
import android.os.Bundle;

import com.symeto.vipcam.R;

public class PhotoGridViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_grid_view_activity);
	}
}
