/*
 * Binds the eight view fields of MyProfileHeader to the children found by resource id, and clears
 * them again. inject looks up each id through the ButterKnife finder in the given source, stops at
 * the first view it cannot find, and casts each found view to the field's declared type. reset
 * sets the same eight fields back to null.
 */
package com.talderex.highlife.ui.profile;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class MyProfileHeader$$ViewInjector {
  /**
   * The lookups run in field order and stop at the first id that cannot be found. Fields before
   * that id stay assigned, and the rest keep their old values. A view that exists but has another
   * type fails with a ClassCastException at its cast, not with the IllegalStateException.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.profile.MyProfileHeader target, Object source) {
    View view;
    view = finder.findById(source, R.id.grid_photo);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131231012' for field 'mGridView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mGridView = (GridView) view;
    view = finder.findById(source, R.id.tv_default_thumb_gallery);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230926' for field 'mDefaultThumb' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mDefaultThumb = (TextView) view;
    view = finder.findById(source, R.id.btn_my_created_topic);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230763' for field 'mCreatedTopic' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mCreatedTopic = (Button) view;
    view = finder.findById(source, R.id.btn_my_replyed_topic);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230764' for field 'mReplyedTopic' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mReplyedTopic = (Button) view;
    view = finder.findById(source, R.id.iv_avatar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230818' for field 'mAvatar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mAvatar = (ImageView) view;
    view = finder.findById(source, R.id.tv_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230938' for field 'mName' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mName = (TextView) view;
    view = finder.findById(source, R.id.tv_bio);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230923' for field 'mDesc' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mDesc = (TextView) view;
    view = finder.findById(source, R.id.iv_arrow);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230817' for field 'mArrow' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mArrow = (ImageView) view;
  }

  /**
   * Nulls exactly the fields that inject assigns, which drops the header's references to its child
   * views. Every field must be injected again before the header's views are used.
   */
  public static void reset(com.talderex.highlife.ui.profile.MyProfileHeader target) {
    target.mGridView = null;
    target.mDefaultThumb = null;
    target.mCreatedTopic = null;
    target.mReplyedTopic = null;
    target.mAvatar = null;
    target.mName = null;
    target.mDesc = null;
    target.mArrow = null;
  }
}
