// Stands in for the push service (the artery service app and its MQTT broker, a host that is not
// rebuilt): it keeps the apps that register with it and delivers the server stand-in's events to
// them through the project's own Dispatcher, as the service does with what comes in over MQTT.
package com.talderex.stub.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talderex.artery.dispatcher.Dispatcher;
import com.talderex.artery.model.AppInfo;
import com.talderex.artery.model.MqttPayLoad;
import com.talderex.artery.utils.PreferenceUtils;
import com.talderex.stub.server.ServerEvents;
import com.talderex.stub.server.StubServer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Registrations: ArteryManager.start broadcasts UNREGISTER_APP carrying the REGISTER_APP intent
 * as "will_intent", then starts the service with that intent; ArteryManager.stop broadcasts
 * UNREGISTER_APP alone. The implicit service start never reaches a stand-in (the host rejects
 * it), so an UNREGISTER_APP with a will_intent counts as the app registering again. Only the
 * package name is known that way, and it is all that delivery needs. Registrations are kept with
 * artery's PreferenceUtils, as the service keeps them.
 * <p>
 * Events: a chat message goes to every registered app on topic "group/10479", followed by
 * {"msg_count":1} on "group/10479/new_message"; a mail (type 100), quote (101), comment (102) or
 * like (103) goes out as {"type":..,"message":..,"target_user_id":..} on "user/ID", and each app
 * keeps the alerts of its own user. Deliveries run on the main thread.
 */
public class StubPush implements ServerEvents {

    private static final String GROUP_TOPIC = "group/10479";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicLong mNextId = new AtomicLong(1);

    private final BroadcastReceiver mRegistrations = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("extra_package_name");
            if (packageName == null) {
                return;
            }
            PreferenceUtils.removeAppInfo(mContext, packageName);
            PendingIntent willIntent = intent.getParcelableExtra("will_intent");
            if (willIntent != null) {
                AppInfo app = new AppInfo();
                app.packageName = packageName;
                PreferenceUtils.saveAppInfo(mContext, app);
            }
        }
    };

    private StubPush(Context context) {
        mContext = context;
    }

    /**
     * Starts taking registrations in context's process and becomes the server stand-in's
     * receiver of events, in place of any earlier one. Call it before the app registers.
     */
    public static StubPush start(Context context) {
        StubPush push = new StubPush(context.getApplicationContext());
        push.mContext.registerReceiver(push.mRegistrations,
                new IntentFilter("com.talderex.artery.action.UNREGISTER_APP"));
        StubServer.setEvents(push);
        return push;
    }

    public void stop() {
        StubServer.setEvents(null);
        mContext.unregisterReceiver(mRegistrations);
    }

    @Override
    public void onChatMessage(String chatMessage) {
        deliver(GROUP_TOPIC, chatMessage);
        deliver(GROUP_TOPIC + "/new_message", "{\"msg_count\":1}");
    }

    @Override
    public void onMail(String receiverId, String mail) {
        alert("100", receiverId, name(mail, "sender") + " sent you a message");
    }

    @Override
    public void onQuote(String quotedAuthorId, String topic, String comment) {
        alert("101", quotedAuthorId, name(comment, "author") + " quoted your comment in "
                + title(topic));
    }

    @Override
    public void onComment(String topicAuthorId, String topic, String comment) {
        alert("102", topicAuthorId, name(comment, "author") + " commented on " + title(topic));
    }

    @Override
    public void onLike(String topicAuthorId, String topic, String likerUser) {
        alert("103", topicAuthorId, JsonParser.parseString(likerUser).getAsJsonObject()
                .get("name").getAsString() + " liked " + title(topic));
    }

    private void alert(String type, String userId, String message) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.addProperty("message", message);
        payload.addProperty("target_user_id", userId);
        deliver("user/" + userId, payload.toString());
    }

    /**
     * Hands the payload to every registered app, as {"message":{"id":..,"payload":..}}.
     */
    private void deliver(final String topic, String payload) {
        JsonObject message = new JsonObject();
        message.addProperty("id", "stub-" + mNextId.getAndIncrement());
        message.addProperty("payload", payload);
        JsonObject root = new JsonObject();
        root.add("message", message);
        final String text = root.toString();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppInfo app : PreferenceUtils.getAppInfos(mContext)) {
                    MqttPayLoad payLoad = new MqttPayLoad();
                    payLoad.target = app;
                    payLoad.message = text;
                    Dispatcher.sendMessageReceived(mContext, payLoad, topic);
                }
            }
        });
    }

    private static String name(String json, String member) {
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject(member)
                .get("name").getAsString();
    }

    private static String title(String topic) {
        return "\"" + JsonParser.parseString(topic).getAsJsonObject().get("title").getAsString()
                + "\"";
    }
}
