/*
 * Tracks unread counts and turns new alerts into broadcasts and status-bar entries. Each add
 * method increments the stored count inside a lock on this instance, then sends the new total
 * locally and, where allowed, posts a notification. The update methods only store a count, and the
 * matching build…SyncBroadcast method announces it. The doumail switch is read through the
 * application's ArteryController each time.
 */
package com.talderex.highlife.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.model.ArteryStatus;
import com.talderex.highlife.ui.message.Message;
import com.talderex.highlife.utils.PreferenceUtils;

/**
 * Keeps the unread counts of notifications (comment, quote, like) and of doumail. The counts live
 * in the user preferences, which logout wipes, so they are read from there each time. Every
 * change is announced in-process (LocalBroadcastManager) with the new total as int
 * "extra_data"; a new alert also shows a status-bar notification (a doumail only while the
 * doumail switch is on). Safe from any thread.
 */
public class NotificationsController {

    /**
     * Receivers read the new total from the int extra "extra_data".
     */
    public static final String ACTION_UNREAD_NOTIFICATION =
            "com.talderex.highlife.action.unread_notification";
    public static final String ACTION_UNREAD_DOUMAIL =
            "com.talderex.highlife.action.unread_doumail";

    /** One status-bar entry per kind; a new alert replaces the previous one. */
    private static final int NOTIFICATION_ID_NOTIFICATIONS = 1;
    /**
     * The two ids keep the two kinds in separate status-bar entries, and also serve as their
     * PendingIntent request codes.
     */
    private static final int NOTIFICATION_ID_DOUMAIL = 2;

    private final Context mContext;

    public NotificationsController(Context context) {
        mContext = context;
    }

    /**
     * One more unread notification, with its status-bar entry: the server pushes only the kinds
     * the user's switches let through.
     */
    public void addUnreadNotificationsAlert(String message) {
        int count;
        // The read-increment-save runs under one lock, so two concurrent alerts give 4 → 5 → 6
        // rather than both writing 5. Only callers on this instance are ordered this way.
        synchronized (this) {
            count = PreferenceUtils.getUnreadNotificationNumber(mContext) + 1;
            PreferenceUtils.saveUnreadNotificationNumber(mContext, count);
        }
        // The broadcast and notification run outside the lock, using the count computed inside it.
        sendBroadcast(ACTION_UNREAD_NOTIFICATION, count);
        showNotification(NOTIFICATION_ID_NOTIFICATIONS, message, count);
    }

    /**
     * One more unread doumail; the status-bar entry follows the doumail switch.
     */
    public void addUnreadDoumailsAlert(String message) {
        int count;
        synchronized (this) {
            count = PreferenceUtils.getUnreadMailNumber(mContext) + 1;
            PreferenceUtils.saveUnreadMailNumber(mContext, count);
        }
        sendBroadcast(ACTION_UNREAD_DOUMAIL, count);
        // Reading the switch each time means a change made through updateArteryStatus applies to
        // the very next doumail.
        if (getArteryStatus().notificationDoumail) {
            showNotification(NOTIFICATION_ID_DOUMAIL, message, count);
        }
    }

    public int getUnreadMailsCount() {
        return PreferenceUtils.getUnreadMailNumber(mContext);
    }

    /**
     * Stores the count only; buildDoumailSyncBroadcast announces it.
     */
    public synchronized void updateUnreadMailsCount(int count) {
        PreferenceUtils.saveUnreadMailNumber(mContext, count);
    }

    /**
     * Announces the stored doumail count.
     */
    public void buildDoumailSyncBroadcast() {
        sendBroadcast(ACTION_UNREAD_DOUMAIL, getUnreadMailsCount());
    }

    public int getUnreadNotificationsCount() {
        return PreferenceUtils.getUnreadNotificationNumber(mContext);
    }

    /**
     * Stores the count only; buildNotificationSyncBroadcast announces it.
     */
    public synchronized void updateUnreadNotificationsCount(int count) {
        PreferenceUtils.saveUnreadNotificationNumber(mContext, count);
    }

    /**
     * Announces the stored notification count.
     */
    public void buildNotificationSyncBroadcast() {
        sendBroadcast(ACTION_UNREAD_NOTIFICATION, getUnreadNotificationsCount());
    }

    private void sendBroadcast(String action, int count) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_data", count);
        // LocalBroadcastManager reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private ArteryStatus getArteryStatus() {
        return HighLifeApplication.getApp().getArteryController().getArteryStatus();
    }

    /**
     * Tapping the entry opens the message screen.
     */
    private void showNotification(int id, String message, int count) {
        Intent intent = new Intent(mContext, Message.class);
        // NEW_TASK is needed because mContext need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using id as the request code keeps one PendingIntent per kind. FLAG_UPDATE_CURRENT
        // reuses it and replaces its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(message)
                .setTicker(message)
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with the same id replaces the earlier entry of that kind.
        manager.notify(id, builder.build());
    }
}
