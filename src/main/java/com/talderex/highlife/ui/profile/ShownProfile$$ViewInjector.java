/*
 * Connects the view fields of ShownProfile to the widgets of an inflated layout, and disconnects
 * them again. inject looks up each id through the ButterKnife finder, checks the result and casts
 * it into the matching field. reset nulls the same nine fields. ShownProfile reaches inject
 * through ButterKnife.inject in onCreate, right after setContentView, so every id must already
 * exist in that content view.
 */
package com.talderex.highlife.ui.profile;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class ShownProfile$$ViewInjector {
  /**
   * Lookups run in field order and stop at the first missing id. The thrown IllegalStateException
   * names both the id and the field; fields bound before it keep their views, and later ones keep
   * their old values. Each cast is unchecked, so a view of another widget type under the right id
   * fails with ClassCastException instead.
   */
  public static void inject(ButterKnife.Finder finder, final ShownProfile target, Object source) {
    View view;
    // The source goes to the finder unchanged; with ShownProfile passed as both target and source,
    // the ids are searched in the activity's content view.
    view = finder.findById(source, R.id.tv_default_thumb_gallery);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + R.id.tv_default_thumb_gallery
        + "' for field 'mDefaultThumb' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mDefaultThumb = (TextView) view;
    view = finder.findById(source, R.id.grid_photo);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + R.id.grid_photo
        + "' for field 'mGridView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mGridView = (GridView) view;
    view = finder.findById(source, R.id.iv_shown_profile_avatar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + R.id.iv_shown_profile_avatar
        + "' for field 'mAvatar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mAvatar = (ImageView) view;
    view = finder.findById(source, R.id.tv_shown_profile_user_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + R.id.tv_shown_profile_user_name
        + "' for field 'mUserName' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mUserName = (TextView) view;
    view = finder.findById(source, R.id.tv_shown_profile_user_info);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + R.id.tv_shown_profile_user_info
        + "' for field 'mUserInfo' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mUserInfo = (TextView) view;
    view = finder.findById(source, R.id.tv_shown_profile_location_info);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + R.id.tv_shown_profile_location_info
        + "' for field 'mLocationInfo' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mLocationInfo = (TextView) view;
    view = finder.findById(source, R.id.tv_into_douban_profile);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + R.id.tv_into_douban_profile
        + "' for field 'mIntoDouban' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mIntoDouban = (TextView) view;
    view = finder.findById(source, R.id.bt_shown_profile_send_mail);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + R.id.bt_shown_profile_send_mail
        + "' for field 'mSendMsg' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mSendMsg = (Button) view;
    view = finder.findById(source, R.id.tv_shown_profile_user_desc);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + R.id.tv_shown_profile_user_desc
        + "' for field 'mDesc' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mDesc = (TextView) view;
  }

  /**
   * Nulls all nine fields that inject sets, so the target no longer holds the widgets;
   * ShownProfile code that reads them afterwards meets null until inject runs again.
   */
  public static void reset(ShownProfile target) {
    target.mDefaultThumb = null;
    target.mGridView = null;
    target.mAvatar = null;
    target.mUserName = null;
    target.mUserInfo = null;
    target.mLocationInfo = null;
    target.mIntoDouban = null;
    target.mSendMsg = null;
    target.mDesc = null;
  }
}
