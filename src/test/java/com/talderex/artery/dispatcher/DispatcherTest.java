/*
 * Checks that Dispatcher.sendMessageReceived broadcasts an MQTT message to the app named in the
 * payload, and that MessageDataKeeper then stores it. The test registers a permission-guarded
 * receiver and sends one payload. It runs the main looper so the broadcast is delivered, then
 * checks the intent's package and extras. Finally it polls the keeper, because storing happens off
 * the test thread.
 */
package com.talderex.artery.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.talderex.artery.model.AppInfo;
import com.talderex.artery.model.MqttPayLoad;
import com.talderex.artery.reporter.MessageDataKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    @Test
    public void deliversToTheTargetAppAndKeepsForReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<Intent>();
        // Robolectric delivers a broadcast only to receivers registered under its permission.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.talderex.artery.action.MESSAGE_RECEIVE"),
                "com.talderex.artery.RECEIVE_MESSAGE", null);
        MqttPayLoad payLoad = new MqttPayLoad();
        payLoad.target = new AppInfo();
        payLoad.target.packageName = app.getPackageName();
        // The message is JSON whose inner payload is itself a JSON string, hence the double
        // escaping; the test only compares it back verbatim.
        payLoad.message = "{\"message\":{\"id\":\"m1\",\"payload\":\"{\\\"type\\\":\\\"101\\\"}\"}}";

        Dispatcher.sendMessageReceived(app, payLoad, "user/7");
        // Broadcasts are queued on the main looper; without idling it, received would still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        Intent intent = received.get(0);
        // The intent is addressed to the target package set on the payload above.
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals(payLoad.message, intent.getStringExtra("extra_message"));
        assertEquals("user/7", intent.getStringExtra("mqtt_topic"));
        assertEquals(6, intent.getIntExtra("service_version", 0));
        // ReportMan keeps it, on its pool, until the next report.
        MessageDataKeeper keeper = new MessageDataKeeper(app, "message_record");
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for at most 5 s, so a slow write fails the count assertion below
        // instead of hanging the test.
        while (keeper.count() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, keeper.count());
    }
}
