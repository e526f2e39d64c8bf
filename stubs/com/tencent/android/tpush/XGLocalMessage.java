/*
 * Stand-in for the push SDK (outside code, see README "Stand-ins"): a notification the app posts
 * itself through XGPushManager.addLocalNotification.
 */
package com.tencent.android.tpush;

import java.util.HashMap;

public class XGLocalMessage {
	String content = "";
	String activity;
	String packageName;
	HashMap<String, Object> customContent = new HashMap<String, Object>();

	/** The default notification look is the only one posted. */
	public void setBuilderId(int id) {
	}

	/** A tap always opens the activity named by setActivity (the app's type 1). */
	public void setAction_type(int type) {
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setCustomContent(HashMap<String, Object> custom) {
		customContent = custom;
	}
}
