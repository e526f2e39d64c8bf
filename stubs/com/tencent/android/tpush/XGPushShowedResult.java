/*
 * Stand-in for the push SDK (outside code, see README "Stand-ins").
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
