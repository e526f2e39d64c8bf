/*
 * Handles push events from the Tencent XG push library. Most callbacks only write a log line. When
 * a notification has been shown, the static callback, if set, is told. A text message is ignored
 * while MainActivity.apprunning is 1. Otherwise its custom content is parsed for a device uid. A
 * device whose "Subid_<uid>" preferences have delete set to 1 is unbound instead. Otherwise
 * ALARM_STATE is set to 1 in those preferences and a local "Alarm" notification is posted that
 * opens SplashScreenActivity.
 */
package com.velrevia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {

    /**
     * A single static listener. setOnMessageReceiverCallback replaces any earlier one, and null disables the call.
     */
    private static MessageReceiver.OnMessageReceiverCallback callback = null;

    public static void setOnMessageReceiverCallback(MessageReceiver.OnMessageReceiverCallback onCallback) {
        callback = onCallback;
    }

    /**
     * Implemented by whatever screen wants to react after a push notification is shown.
     */
    public interface OnMessageReceiverCallback {
        void onNotifactionShowedResult();
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        Log.v("xgreceiver", "XingeDemo  onDeleteTagResult");
    }

    @Override
    public void onNotifactionClickedResult(Context context,
                                           XGPushClickedResult result) {
        Log.v("xgreceiver", "XingeDemo  onNotifactionClickedResult");
    }

    /**
     * Runs after the library has shown a notification; forwards the event only if a callback is
     * set.
     */
    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult result) {
        Log.e("xgreceiver", "XingeDemo  onNotifactionShowedResult   :");
        if (callback != null) {
            callback.onNotifactionShowedResult();
        }

    }

    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult result) {
        Log.v("xgreceiver", "XingeDemo  onRegisterResult");
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        Log.v("xgreceiver", "XingeDemo  onSetTagResult");
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        Log.e("xgreceiver", "XingeDemo  onTextMessage:");
        // While apprunning is 1, no local notification is posted.
        if (MainActivity.apprunning == 1) {
            Log.e("xgreceiver", "XingeDemo onTextMessage return!!!!!!!!!!!!!!!!!!!!!!");
            return;
        }
        // Builder id 100 and action type 1 make the notification open the activity named below in
        // this package.
        XGLocalMessage msg = new XGLocalMessage();//注册消息的本地推送
        msg.setBuilderId(100);
        msg.setAction_type(1);//推送到活动
        msg.setContent("Alarm");
        msg.setActivity("com.velrevia.view.SplashScreenActivity");
        msg.setPackageName("com.symeto.vipcam");
        String customContent = message.getCustomContent();
        Log.v("xgreceiver", "XingeDemo  onTextMessage   :" + customContent);

        // uid stays null if parsing fails before "uid" is read, and then nothing is posted.
        String uid = null;
        String content = null;
        if (customContent != null) {
            SharedPreferences settings = null;
            Log.v("xgreceiver", "XingeDemo  onTextMessage   222:" + customContent);
            try {
                JSONObject customJson;
                customJson = new JSONObject(customContent);
                // "content" is itself a string holding JSON, so it is parsed a second time, e.g.
                // {"content":"{\"uid\":\"A1\",\"type\":1}"}.
                content = customJson.getString("content");
                JSONObject contentJson = new JSONObject(content);
                uid = contentJson.getString("uid");
                // "type" is read but not used. If it is missing, the exception is caught after uid
                // is set while settings is still null. The notification is then posted without
                // writing ALARM_STATE.
                contentJson.getInt("type");
                // Each device has its own preferences file named "Subid_" plus its uid.
                settings = context.getSharedPreferences("Subid_" + uid, Context.MODE_PRIVATE);
                int isDelete = settings.getInt("delete", 0);
                // For a device whose "Subid_<uid>" preferences have delete set to 1,
                // MyCamera.unBindWithDid is called and no notification is shown.
                if (isDelete == 1) {
                    Log.v("xgreceiver", "XingeDemo  onTextMessage  return :" + customContent);
                    MyCamera.unBindWithDid(context, uid);
                    return;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            Log.v("xgreceiver", "XingeDemo  onNotifactionShowedResult   uid:" + uid);
            if (uid != null) {
                HashMap<String, Object> custom = new HashMap<String, Object>();
                // The notification carries fresh content with only the uid, type 0 and time 0.
                // JSONObject.quote escapes the uid, so A1 gives {"uid":"A1","type":0,"time":0}.
                custom.put("content", "{\"uid\":" + JSONObject.quote(uid) + ",\"type\":0,\"time\":" + 0 + "}");
                if (settings != null) {
                    // commit writes the flag synchronously before the notification is added.
                    settings.edit().putInt("ALARM_STATE", 1).commit();
                }

                msg.setCustomContent(custom);
                XGPushManager.addLocalNotification(context, msg);//：添加本地消息 Notification
            }
        }
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        Log.v("xgreceiver", "XingeDemo  onUnregisterResult");
    }

}
