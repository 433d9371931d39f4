/*
 * Delivers an incoming MQTT payload to its target package as a permission-guarded broadcast. It
 * then parses the same message text and hands it to a lazily created, cached ReportMan for later
 * state reporting. Delivery always happens before parsing, so a malformed report body never blocks
 * the broadcast.
 */
package com.talderex.artery.dispatcher;

import android.content.Context;
import android.content.Intent;

import com.talderex.artery.model.MqttPayLoad;
import com.talderex.artery.model.PushMessage;
import com.talderex.artery.reporter.ReportMan;
import com.talderex.artery.utils.LogUtils;
import com.talderex.artery.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Dispatcher {

    private static ReportMan sReportMan;

    public static void sendMessageReceived(Context context, MqttPayLoad payLoad, String mqttTopic) {
        if (context == null) {
            return;
        }
        PreferenceUtils.getAppInfos(context);

        LogUtils.d("============ dispatch message begin ===============");
        LogUtils.d(payLoad.jsonString());

        LogUtils.d2f(context, payLoad.jsonString());

        String packageName = payLoad.target.packageName;
        LogUtils.d("send message received, for "+packageName+".MessageReceiver");
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("com.talderex.artery.action.MESSAGE_RECEIVE");
        intent.putExtra("extra_message", payLoad.message);
        intent.putExtra("mqtt_topic", mqttTopic);
        intent.putExtra("service_version", 6);
        // Only receivers in the target package that hold the RECEIVE_MESSAGE permission get this
        // broadcast.
        context.sendBroadcast(intent, "com.talderex.artery.RECEIVE_MESSAGE");
        LogUtils.d("============ dispatch message end ===============");

        // send report
        try {
            // A JSONException here skips only the report record; the broadcast above has already
            // gone out.
            PushMessage message = PushMessage.parse(new JSONObject(payLoad.message), System.currentTimeMillis());
            getReportMan(context).saveMessage(message);
        } catch (JSONException e) {
            LogUtils.e(e, "PushMessage report parse error");
        }
    }

    /**
     * Builds the ReportMan on first use and reuses it afterwards, so every dispatched message
     * shares one thread pool and one message store.
     */
    private static ReportMan getReportMan(Context context) {
        if (null == sReportMan) {
            sReportMan = ReportMan.get(context);
        }
        return sReportMan;
    }

}
