package com.velrevia;

import static org.junit.Assert.assertTrue;

import com.velrevia.view.MainActivity;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
	@Test
	public void mainStarts() {
		MainActivity main = startMain();
		assertTrue(main.findViewById(com.symeto.vipcam.R.id.debug_btn) != null);
	}
}
