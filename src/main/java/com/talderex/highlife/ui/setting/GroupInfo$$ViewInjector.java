/*
 * Binds GroupInfo's four TextView fields to views looked up by id in source through the
 * ButterKnife finder, and clears them again in reset.
 */
package com.talderex.highlife.ui.setting;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class GroupInfo$$ViewInjector {
  /**
   * Looks up each id in order and stops at the first missing view with IllegalStateException,
   * leaving fields bound before it set. Each found view is cast to TextView, so a view of another
   * type throws ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.setting.GroupInfo target, Object source) {
    View view;
    view = finder.findById(source, R.id.members);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230855' for field 'mMembers' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mMembers = (TextView) view;

    view = finder.findById(source, R.id.owner);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230885' for field 'mOwner' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mOwner = (TextView) view;

    view = finder.findById(source, R.id.birth);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230755' for field 'mBirth' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mBirth = (TextView) view;

    view = finder.findById(source, R.id.group_desc);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230810' for field 'mDesc' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mDesc = (TextView) view;
  }

  /**
   * Nulls every field that inject sets, dropping the activity's references to its views.
   */
  public static void reset(com.talderex.highlife.ui.setting.GroupInfo target) {
    target.mMembers = null;
    target.mOwner = null;
    target.mBirth = null;
    target.mDesc = null;
  }
}
