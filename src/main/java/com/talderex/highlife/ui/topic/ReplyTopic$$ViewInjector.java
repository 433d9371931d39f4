/*
 * Binds ReplyTopic's reply text field and quote label to views found by resource id through a
 * ButterKnife finder. inject throws an IllegalStateException when either id is absent, and reset
 * nulls both fields.
 */
package com.talderex.highlife.ui.topic;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class ReplyTopic$$ViewInjector {
    /**
     * mContent is looked up first; if its view is missing, mQuote is never assigned.
     */
    public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.topic.ReplyTopic target, Object source) {
        View view;
        view = finder.findById(source, R.id.et_reply_topic_content);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131230800' for field 'mContent' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mContent = (EditText) view;
        view = finder.findById(source, R.id.tv_quote_content);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131230945' for field 'mQuote' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mQuote = (TextView) view;
    }

    /**
     * Clears the same two fields that inject sets.
     */
    public static void reset(com.talderex.highlife.ui.topic.ReplyTopic target) {
        target.mContent = null;
        target.mQuote = null;
    }
}
