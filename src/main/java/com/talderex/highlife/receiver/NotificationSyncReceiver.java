/*
 * Routes unread-count broadcasts to one listener and picks the callback by action. The
 * unread-notification action goes to onNotificationSync and the unread-doumail action goes to
 * onDoumailSync, each with the count read from "extra_data". Any other action is ignored, as is
 * everything received while no listener is set.
 */
package com.talderex.highlife.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talderex.highlife.controller.NotificationsController;

public class NotificationSyncReceiver extends BroadcastReceiver {
    private NotificationSyncListener mListener;

    public static interface NotificationSyncListener {
        public void onNotificationSync(int unreadNotificationsNum);
        public void onDoumailSync(int unreadMailNum);
    }

    public void setNotificationSyncListener(NotificationSyncListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(action, NotificationsController.ACTION_UNREAD_NOTIFICATION)) {
            // Defaults to 0 when the sender omits the count, so the listener sees zero unread
            // items rather than an error.
            int unreadNotificationsNum = intent.getIntExtra("extra_data", 0);
            if (mListener != null) {
                mListener.onNotificationSync(unreadNotificationsNum);
            }
        } else if (TextUtils.equals(action, NotificationsController.ACTION_UNREAD_DOUMAIL)) {
            int unreadMailNum = intent.getIntExtra("extra_data", 0);
            if (mListener != null) {
                mListener.onDoumailSync(unreadMailNum);
            }
        }
    }

}
