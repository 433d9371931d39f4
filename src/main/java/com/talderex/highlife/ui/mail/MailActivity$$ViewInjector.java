/*
 * Binds the send button and content field of a MailActivity to the views that the finder returns
 * from source, and clears both fields again on reset. A missing view stops binding with an
 * IllegalStateException.
 */
package com.talderex.highlife.ui.mail;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class MailActivity$$ViewInjector {
    /**
     * Looks up each id in source and casts the result to the field's widget type. The send button
     * is bound first, so if it is missing the content field is left untouched.
     */
    public static void inject(ButterKnife.Finder finder, final MailActivity target, Object source) {
        View view;
        view = finder.findById(source, R.id.send);
        if (view == null) {
            throw new IllegalStateException("Required view with id '" + R.id.send + "' for field 'mSend' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mSend = (ImageButton) view;
        view = finder.findById(source, R.id.content);
        if (view == null) {
            throw new IllegalStateException("Required view with id '" + R.id.content + "' for field 'mContentEdit' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mContentEdit = (EditText) view;
    }

    public static void reset(MailActivity target) {
        target.mSend = null;
        target.mContentEdit = null;
    }
}
