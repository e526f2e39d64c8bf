package com.velrevia.view;

import android.app.Activity;
import android.os.Bundle;

import com.symeto.vipcam.R;

/** 时间设置: the camera's clock and time zone. */
public class DeviceTimeSettingActivity extends Activity {

	/**
	 * The time zones of R.array.timezone, row for row: {zone as the camera keeps it (minutes from
	 * GMT), 1 where the zone keeps daylight saving time}.
	 */
	public static final int[][] TimeZoneField = { { -720, 0 }, { -660, 0 },
			{ -600, 0 }, { -540, 1 }, { -480, 1 }, { -420, 1 }, { -360, 1 },
			{ -300, 1 }, { -240, 1 }, { -180, 1 }, { -120, 0 }, { -60, 1 },
			{ 0, 1 }, { 60, 1 }, { 120, 1 }, { 180, 0 }, { 240, 0 }, { 300, 0 },
			{ 360, 0 }, { 420, 0 }, { 480, 0 }, { 540, 0 }, { 600, 1 },
			{ 660, 0 }, { 720, 1 } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_time_settings);
	}
}
