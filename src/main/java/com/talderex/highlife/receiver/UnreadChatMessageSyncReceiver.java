/*
 * Tells a listener that a chat message has arrived whenever any non-null intent reaches it. It
 * checks neither the action nor any extra, so the filter it is registered with alone decides which
 * broadcasts trigger it.
 */
package com.talderex.highlife.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnreadChatMessageSyncReceiver extends BroadcastReceiver {
    private UnreadChatMessageSyncListener mListener;

    public static interface UnreadChatMessageSyncListener {
        public void onNewChatMessageArrive();
    }

    public void setUnreadChatMessageSyncListener(UnreadChatMessageSyncListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && mListener != null) {
            mListener.onNewChatMessageArrive();
        }
    }
}
