/*
 * Binds the iv_send_new_topic ImageView from the source into Topics.mSendNewTopic, and throws
 * IllegalStateException when the layout lacks it. reset nulls the field once the fragment's view
 * is gone.
 */
package com.talderex.highlife.ui.feed.topic;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class Topics$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final Topics target, Object source) {
    View view;
    view = finder.findById(source, R.id.iv_send_new_topic);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131230840" + "' for field 'mSendNewTopic' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mSendNewTopic = (android.widget.ImageView) view;
  }

  public static void reset(Topics target) {
    target.mSendNewTopic = null;
  }
}
