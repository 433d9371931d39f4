/*
 * Binds the five header views that TopicFragment declares to its fields and clears them again.
 * inject looks up each id through finder in the given source and casts the result to the field's
 * type, and reset nulls the same fields. A view that is not found raises IllegalStateException
 * instead of leaving the field null.
 */
package com.talderex.highlife.ui.topic;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class TopicFragment$$ViewInjector {
  /**
   * TopicFragment passes its inflated header as source. Lookups run in field order, so the first
   * missing view stops the method: fields bound before it keep their views and the rest stay
   * unset.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.topic.TopicFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.title);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230913' for field 'mTitle' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mTitle = (android.widget.TextView) view;
    view = finder.findById(source, R.id.iv_avatar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230818' for field 'mAvatar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mAvatar = (android.widget.ImageView) view;
    // The framework ids text1 and text2 are used for the author name and the post time, so they
    // must exist in the header layout alongside the app's own ids.
    view = finder.findById(source, android.R.id.text1);
    if (view == null) {
      throw new IllegalStateException("Required view with id '16908308' for field 'mName' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mName = (android.widget.TextView) view;
    view = finder.findById(source, android.R.id.text2);
    if (view == null) {
      throw new IllegalStateException("Required view with id '16908309' for field 'mTime' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mTime = (android.widget.TextView) view;
    view = finder.findById(source, R.id.content);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230780' for field 'mContent' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mContent = (com.talderex.highlife.view.TopicContentWebview) view;
  }

  /**
   * Drops all five view references so they no longer hold onto the header; the fields stay null
   * until inject runs again.
   */
  public static void reset(com.talderex.highlife.ui.topic.TopicFragment target) {
    target.mTitle = null;
    target.mAvatar = null;
    target.mName = null;
    target.mTime = null;
    target.mContent = null;
  }
}
