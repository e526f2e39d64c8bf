/*
 * Stand-in for the push SDK (outside code, see README "Stand-ins"): the app's receiver gets the
 * push service's broadcasts and turns them into these callbacks.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final int FEEDBACK_REGISTER = 1;
	public static final int FEEDBACK_UNREGISTER = 2;
	public static final int FEEDBACK_SET_TAG = 3;
	public static final int FEEDBACK_DELETE_TAG = 4;
	public static final int FEEDBACK_SHOWED = 5;
	public static final int FEEDBACK_CLICKED = 6;

	@Override
	public void onReceive(Context context, Intent intent) {
		String custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
		int error = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
		if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			onTextMessage(context, new XGPushTextMessage(custom));
		} else if (ACTION_FEEDBACK.equals(intent.getAction())) {
			switch (intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0)) {
			case FEEDBACK_REGISTER:
				onRegisterResult(context, error, new XGPushRegisterResult());
				break;
			case FEEDBACK_UNREGISTER:
				onUnregisterResult(context, error);
				break;
			case FEEDBACK_SET_TAG:
				onSetTagResult(context, error, intent.getStringExtra(EXTRA_CONTENT));
				break;
			case FEEDBACK_DELETE_TAG:
				onDeleteTagResult(context, error, intent.getStringExtra(EXTRA_CONTENT));
				break;
			case FEEDBACK_SHOWED:
				onNotifactionShowedResult(context, new XGPushShowedResult(custom));
				break;
			case FEEDBACK_CLICKED:
				onNotifactionClickedResult(context, new XGPushClickedResult(custom));
				break;
			default:
			}
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
