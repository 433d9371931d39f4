/*
 * Sends the new-chat-message notice as a local broadcast, which LocalBroadcastManager delivers
 * only inside this app's process.
 */
package com.talderex.highlife.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-process broadcasts. A receiver must be registered with LocalBroadcastManager for the same
 * action.
 */
public class BroadcastUtils {

    public static final String ACTION_NEW_CHAT_MESSAGE =
            "com.talderex.highlife.action.new_chat_message";

    /**
     * Tells listeners that count new chat messages are waiting; the count is the int extra
     * "extra_data". Safe from any thread.
     */
    public static void sendNewChatMessageBroadcast(Context context, int count) {
        Intent intent = new Intent(ACTION_NEW_CHAT_MESSAGE);
        // Receivers read the count with getIntExtra under this same key.
        intent.putExtra("extra_data", count);
        // LocalBroadcastManager queues the delivery, so receivers run afterwards on the main
        // thread, not on the caller's thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
