/*
 * Stand-in for the push SDK (outside code, see README "Stand-ins"): a text (pass-through) message.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {
	private final String customContent;

	XGPushTextMessage(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
