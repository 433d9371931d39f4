/*
 * Forwards a delete-photo broadcast to one registered listener, passing the photo's remote URL
 * from the "extra_data" string extra. Other actions are ignored, and so is anything that arrives
 * before a listener is set.
 */
package com.talderex.highlife.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class DeletePhotoReceiver extends BroadcastReceiver {
    private DeletePhotoListener mListener;

    public static interface DeletePhotoListener {
        public void onDeletePhoto(String remoteUrl);
    }

    public void setDeleteListener(DeletePhotoListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.talderex.highlife.action.delete.photo")) {
            // This is null when the extra is missing, and the listener still receives that null.
            String remoteUrl = intent.getStringExtra("extra_data");
            if (mListener != null) {
                mListener.onDeletePhoto(remoteUrl);
            }
        }
    }

}
