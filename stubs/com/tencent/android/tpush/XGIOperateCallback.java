/*
 * Stand-in for the push SDK (outside code, see README "Stand-ins").
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
