/*
 * Callback for an alarm a camera reports, with its UTC time and type.
 */
package com.velrevia.control;

public interface IRegisterAlarmListener {
	public void receiveAlarmData(Camera camera, int timeUTC, int type);
}
