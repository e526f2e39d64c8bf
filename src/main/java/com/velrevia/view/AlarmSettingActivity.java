package com.velrevia.view;

import android.app.Activity;
import android.os.Bundle;

import com.symeto.vipcam.R;

public class AlarmSettingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_settings);
	}
}
