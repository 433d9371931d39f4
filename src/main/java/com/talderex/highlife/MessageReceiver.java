/*
 * Receives broadcasts that carry push messages. When a user is logged in, it hands each intent to
 * a shared pool of four threads, so parsing runs away from the thread that receives the broadcast.
 * Each task pulls the payload string out of the message JSON and classifies it by topic name first
 * and then by the payload's type field. It then dispatches the payload to a handler. Chat messages
 * go to the chat queue controller, and new-message counts become a local broadcast. Notification
 * payloads raise unread alerts only when their target user id matches the current user. Unknown
 * types and parse failures are dropped after the stack trace is printed.
 */
package com.talderex.highlife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talderex.highlife.model.ArteryNotificationMessage;
import com.talderex.highlife.model.ChatMessage;
import com.talderex.highlife.utils.BroadcastUtils;
import com.talderex.highlife.utils.LoginUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收所有需要的通知信息
 *
 */
public class MessageReceiver extends BroadcastReceiver {

    /**
     * Values of the payload's type field that getMessageType maps to the notification ids.
     */
    private final String NOTIFICATION_DOUMAIL = "100";
    private final String NOTIFICATION_TOPIC_QUOTE_COMMENT_NAME = "101";
    private final String NOTIFICATION_TOPIC_COMMENT_NAME = "102";
    private final String NOTIFICATION_TOPIC_LIKE_NAME = "103";

    /**
     * Static, so all receiver instances share one pool; it is created lazily and created again if
     * it has been shut down.
     */
    private static ExecutorService mExecutorService;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while LoginUtils.isLogin() is false are ignored, not queued.
        if (intent != null && LoginUtils.isLogin()) {
            if (mExecutorService == null || mExecutorService.isShutdown()) {
                // Create a pool of threads, 4 max
                mExecutorService = Executors.newFixedThreadPool(4);
            }
            mExecutorService.execute(new HandleMessageTask(intent));
        }
    }

    private class HandleMessageTask implements java.lang.Runnable {

        private Intent intent;

        public HandleMessageTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Expected shape: extra_message holds JSON with a message object whose payload field
            // is a string. A missing extra or a missing message object throws and is caught below.
            // A missing payload becomes an empty string, which dispatchReceivedMessage drops.
            String strMessage = intent.getStringExtra("extra_message");
            JSONObject root;
            String payLoad = null;
            try {
                root = new JSONObject(strMessage);
                JSONObject message = root.getJSONObject("message");
                payLoad = message.optString("payload");
                int type = getMessageType(intent.getStringExtra("mqtt_topic"), payLoad);
                dispatchReceivedMessage(type, payLoad);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private int getMessageType(String mqttTopic, String payLoad) {
        // Topic checks come first; for these two topics the payload's type field is never read.
        if ("group/10479".equals(mqttTopic)) {
            return R.id.chat_type_id;
        }
        if ("group/10479/new_message".equals(mqttTopic)) {
            return R.id.chat_new_message_id;
        }
        JSONObject root;
        try {
            root = new JSONObject(payLoad);
            // getString throws when type is absent, which lands in the catch and yields -1.
            // Example: a payload of {"type":"102"} returns notification_topic_comment_id.
            String type = root.getString("type");

            if (!TextUtils.isEmpty(type)) {
                if (NOTIFICATION_TOPIC_QUOTE_COMMENT_NAME.equals(type)) {
                    return R.id.notification_topic_quote_comment_id;
                } else if (NOTIFICATION_TOPIC_COMMENT_NAME.equals(type)) {
                    return R.id.notification_topic_comment_id;
                } else if (NOTIFICATION_DOUMAIL.equals(type)) {
                    return R.id.notification_doumail_id;
                } else if (NOTIFICATION_TOPIC_LIKE_NAME.equals(type)) {
                    return R.id.notification_topic_like_id;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // -1 matches no case in dispatchReceivedMessage, so the message falls to the default
        // branch and is dropped.
        return -1;
    }

    private void dispatchReceivedMessage(int type, String payLoad) {
        if (TextUtils.isEmpty(payLoad)) {
            return;
        }

        switch (type) {
            case R.id.chat_new_message_id:
                handleChatNewMessage(payLoad);
                break;
            case R.id.chat_type_id:
                handleChatMessage(payLoad);
                break;
            case R.id.notification_doumail_id:
                handleDoumailNotification(payLoad);
                break;
            case R.id.notification_topic_like_id:
                handleTopicLikeNotification(payLoad);
                break;
            case R.id.notification_topic_quote_comment_id:
                handleTopicQuoteCommentNotification(payLoad);
                break;
            case R.id.notification_topic_comment_id:
                handleTopicCommentNotification(payLoad);
                break;
            default:
                break;
        }
    }

    /**
     * Parsed chat messages are queued on the shared controller; a null result from Gson adds
     * nothing.
     */
    private void handleChatMessage(String payLoad) {
        ChatMessage newMessage = HighLifeApplication.getApp()
                .getHighLifeApi().getGson().fromJson(payLoad, ChatMessage.class);
        if (newMessage != null) {
            HighLifeApplication
                    .getApp()
                    .getChatMessageQueueController()
                    .add(newMessage);
        }
    }

    private void handleTopicQuoteCommentNotification(String payLoad) {
        ArteryNotificationMessage quoteComment = HighLifeApplication.getApp()
                .getHighLifeApi().getGson().fromJson(payLoad, ArteryNotificationMessage.class);
        // An alert is raised only when the target id is non-empty, a user is signed in and the ids
        // match; otherwise the message is dropped without notice.
        if (quoteComment != null && !TextUtils.isEmpty(quoteComment.targetUserId)) {
            if (HighLifeApplication.getApp().getCurrentUser() != null && quoteComment.targetUserId.equals(HighLifeApplication.getApp().getCurrentUser().id)) {
                HighLifeApplication.getApp().getNotificationsController().addUnreadNotificationsAlert(quoteComment.message);
            }
        }
    }

    private void handleDoumailNotification(String payLoad) {
        ArteryNotificationMessage doumail = HighLifeApplication.getApp()
                .getHighLifeApi().getGson().fromJson(payLoad, ArteryNotificationMessage.class);
        // Same target-user check as above, but a doumail payload raises the doumail alert instead
        // of the general notifications alert.
        if (doumail != null && !TextUtils.isEmpty(doumail.targetUserId)) {
            if (HighLifeApplication.getApp().getCurrentUser() != null && doumail.targetUserId.equals(HighLifeApplication.getApp().getCurrentUser().id)) {
                HighLifeApplication.getApp().getNotificationsController().addUnreadDoumailsAlert(doumail.message);
            }
        }
    }

    private void handleTopicCommentNotification(String payLoad) {
        ArteryNotificationMessage topicComment = HighLifeApplication.getApp()
                .getHighLifeApi().getGson().fromJson(payLoad, ArteryNotificationMessage.class);
        if (topicComment != null && !TextUtils.isEmpty(topicComment.targetUserId)) {
            if (HighLifeApplication.getApp().getCurrentUser() != null && topicComment.targetUserId.equals(HighLifeApplication.getApp().getCurrentUser().id)) {
                HighLifeApplication.getApp().getNotificationsController().addUnreadNotificationsAlert(topicComment.message);
            }
        }
    }

    private void handleTopicLikeNotification(String payLoad) {
        ArteryNotificationMessage topicLike = HighLifeApplication.getApp()
                .getHighLifeApi().getGson().fromJson(payLoad, ArteryNotificationMessage.class);
        if (topicLike != null && !TextUtils.isEmpty(topicLike.targetUserId)) {
            if (HighLifeApplication.getApp().getCurrentUser() != null && topicLike.targetUserId.equals(HighLifeApplication.getApp().getCurrentUser().id)) {
                HighLifeApplication.getApp().getNotificationsController().addUnreadNotificationsAlert(topicLike.message);
            }
        }
    }

    private void handleChatNewMessage(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            // optInt yields 0 when msg_count is missing or not numeric, and only positive counts
            // are broadcast. For example, {"msg_count":3} sends a broadcast with a count of 3.
            int count = json.optInt("msg_count");
            if (count > 0) {
                BroadcastUtils.sendNewChatMessageBroadcast(HighLifeApplication.getApp(), count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
