/*
 * Copies the send button and message box out of an inflated view into the two fields Chat reads,
 * throwing IllegalStateException if either id is missing, and reset clears both fields so the
 * fragment no longer holds views from a destroyed layout.
 */
package com.talderex.highlife.ui.feed.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class Chat$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.feed.chat.Chat target, Object source) {
    View view;
    // Each lookup runs against source, so the given finder decides how that object is searched for
    // the id.
    view = finder.findById(source, R.id.send);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230905' for field 'mSend' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mSend = (ImageButton)view;
    view = finder.findById(source, R.id.content);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230780' for field 'mContent' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mContent = (EditText)view;
  }
  public static void reset(com.talderex.highlife.ui.feed.chat.Chat target) {
    // Chat checks mContent for null before touching it, so clearing it here is what that check
    // relies on.
    target.mSend = null;
    target.mContent = null;
  }
}
