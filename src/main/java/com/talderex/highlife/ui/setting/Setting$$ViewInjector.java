/*
 * Binds ten Setting fields (one ImageView, five TextViews and four CheckBoxes) to views looked up
 * by id in source, and clears all ten in reset. Setting triggers the binding in onCreate right
 * after setContentView, and its listener setup then uses every one of these fields.
 */
package com.talderex.highlife.ui.setting;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class Setting$$ViewInjector {
  /**
   * Each id is looked up in a fixed order. The first one missing throws IllegalStateException and
   * leaves the remaining fields unbound, while those before it stay set. The casts assume the
   * layout's view types match, so a view of another type throws ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.setting.Setting target, Object source) {
    View view;
    // The group logo is the only ImageView; Setting opens group info when it is tapped.
    view = finder.findById(source, R.id.iv_group_logo);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230828' for field 'mGroupLogo' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mGroupLogo = (ImageView) view;

    // The next five lookups bind the clickable rows that Setting.onClick dispatches on: about
    // group, clear cache, clear location, check update and logout.
    view = finder.findById(source, R.id.tv_setting_about_group);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230948' for field 'mAboutGroup' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mAboutGroup = (TextView) view;

    view = finder.findById(source, R.id.tv_setting_free_cookies);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230951' for field 'mFreeCookies' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mFreeCookies = (TextView) view;

    view = finder.findById(source, R.id.tv_setting_free_location);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230952' for field 'mFreeLocation' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mFreeLocation = (TextView) view;

    view = finder.findById(source, R.id.tv_setting_check_update);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230949' for field 'mCheckUpdate' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mCheckUpdate = (TextView) view;

    view = finder.findById(source, R.id.btn_setting_logout);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230770' for field 'mLogout' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The logout view is bound as a TextView, so any TextView subclass in the layout, such as a
    // Button, passes the cast.
    target.mLogout = (TextView) view;

    // These four checkboxes back the notification switches; Setting fills them from the
    // notification status before it listens to their changes.
    view = finder.findById(source, R.id.cb_notification_topic_comment);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230772' for field 'mCbNotificationTopicComment' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mCbNotificationTopicComment = (CheckBox) view;

    view = finder.findById(source, R.id.cb_notification_topic_comment_quote);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230773' for field 'mCbNotificationTopicCommentQuote' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mCbNotificationTopicCommentQuote = (CheckBox) view;

    view = finder.findById(source, R.id.cb_notification_doumail);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230771' for field 'mCbNotificationDoumail' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mCbNotificationDoumail = (CheckBox) view;

    view = finder.findById(source, R.id.cb_notification_topic_like);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230774' for field 'mCbNotificationTopicLike' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mCbNotificationTopicLike = (CheckBox) view;
  }

  /**
   * Sets each of the ten fields that inject binds back to null, releasing the activity's view
   * references.
   */
  public static void reset(com.talderex.highlife.ui.setting.Setting target) {
    target.mGroupLogo = null;
    target.mAboutGroup = null;
    target.mFreeCookies = null;
    target.mFreeLocation = null;
    target.mCheckUpdate = null;
    target.mLogout = null;
    target.mCbNotificationTopicComment = null;
    target.mCbNotificationTopicCommentQuote = null;
    target.mCbNotificationDoumail = null;
    target.mCbNotificationTopicLike = null;
  }
}
