/*
 * Hook that receives the touch events of a monitor view and returns a boolean.
 */
package com.velrevia.control;

import android.view.MotionEvent;
import android.view.View;

public interface IRegisterMonitorTouch {
	public boolean onMonitorTouch(View view, MotionEvent event);
}
