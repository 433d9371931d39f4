/*
 * Batches chat messages that arrive on any thread and delivers them from the main thread. add
 * appends under the queue's lock and posts the drain only when the queue was empty. The drain
 * copies and clears the queue under the same lock, then broadcasts the copy.
 */
package com.talderex.highlife.controller;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.model.ChatMessage;

import java.util.ArrayList;

/**
 * Collects pushed chat messages, which arrive on several threads, and hands them in arrival order
 * to the open chat screen: one app-wide broadcast of ACTION_UPDATE_MESSAGE per batch, with the
 * messages as the ArrayList extra "mqtt_message". Nothing keeps them when no chat screen is open.
 */
public class ChatMessageQueueController {

    public static final String ACTION_UPDATE_MESSAGE = "com.talderex.highlife.action.update.message";

    /**
     * Guarded by its own monitor; touched only inside synchronized (mQueue).
     */
    private final ArrayList<ChatMessage> mQueue = new ArrayList<ChatMessage>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mDrain = new Runnable() {
        @Override
        public void run() {
            ArrayList<ChatMessage> batch;
            synchronized (mQueue) {
                // The queue is copied and cleared under the lock, and the broadcast happens
                // outside it, so adders never wait on sendBroadcast.
                batch = new ArrayList<ChatMessage>(mQueue);
                mQueue.clear();
            }
            HighLifeApplication app = HighLifeApplication.getApp();
            Intent intent = new Intent(ACTION_UPDATE_MESSAGE);
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(app.getPackageName());
            intent.putParcelableArrayListExtra("mqtt_message", batch);
            app.sendBroadcast(intent);
        }
    };

    /**
     * Queues message; safe from any thread. The batch goes out from the main thread.
     */
    public void add(ChatMessage message) {
        synchronized (mQueue) {
            mQueue.add(message);
            // The first message since the last batch schedules the next one.
            if (mQueue.size() == 1) {
                // If three adds land before the drain runs, there is one post and one broadcast
                // with all three. An add after the drain cleared the queue schedules a new post.
                mHandler.post(mDrain);
            }
        }
    }
}
