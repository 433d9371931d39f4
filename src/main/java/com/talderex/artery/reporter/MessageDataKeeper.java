/*
 * Persists the pending message ids with their received times in a private SharedPreferences file.
 * MsgStateReporter saves into it, counts it, reads a snapshot with getAll before posting, and
 * removes exactly the posted ids after a successful report.
 */
package com.talderex.artery.reporter;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderex.artery.model.PushMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the received messages that wait for a report, in the preference file named by the store
 * name: message id to received time (epoch ms). A message received twice is kept once.
 */
public class MessageDataKeeper {

    private SharedPreferences mStore;

    public MessageDataKeeper(Context context, String storeName) {
        mStore = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    public boolean save(PushMessage msg) {
        // commit writes synchronously and returns false if the write failed. Saving an id again
        // overwrites its time with the newer one.
        return mStore.edit().putLong(msg.id, msg.receivedTime).commit();
    }

    public int count() {
        // Counts every key in the file, so the file must hold only message entries for this to
        // equal the pending count.
        return mStore.getAll().size();
    }

    /**
     * The kept messages: id to received time.
     */
    public Map<String, Long> getAll() {
        Map<String, Long> messages = new HashMap<String, Long>();
        for (Map.Entry<String, ?> entry : mStore.getAll().entrySet()) {
            // The cast holds only while every entry is a long, as save writes them. Any other
            // value type in the file throws ClassCastException here.
            messages.put(entry.getKey(), (Long) entry.getValue());
        }
        return messages;
    }

    public boolean remove(Collection<String> ids) {
        // One editor for all ids makes the removal a single commit. Ids that are not stored are
        // ignored.
        SharedPreferences.Editor editor = mStore.edit();
        for (String id : ids) {
            editor.remove(id);
        }
        return editor.commit();
    }
}
