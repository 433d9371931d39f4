/*
 * Hands a new-comment broadcast to a single listener by unpacking the Comment parcelable stored
 * under "extra_data". Other actions are ignored, and nothing is delivered until
 * setNewCommentListener has been called.
 */
package com.talderex.highlife.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talderex.model.group.Comment;

public class NewCommentReceiver extends BroadcastReceiver {
    private NewCommentListener mListener;

    public static interface NewCommentListener {
        public void onNewComment(Comment comment);
    }

    public void setNewCommentListener(NewCommentListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.talderex.highlife.action.new.comment")) {
            // A missing extra yields null, which is passed on unchanged; the cast expects the
            // sender to have parcelled a Comment.
            Comment comment = (Comment) intent.getParcelableExtra("extra_data");
            if (mListener != null) {
                mListener.onNewComment(comment);
            }
        }
    }

}
