package com.velrevia.view;

import android.app.Activity;
import android.os.Bundle;

import com.symeto.vipcam.R;

public class EventListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_activity);
	}
}
