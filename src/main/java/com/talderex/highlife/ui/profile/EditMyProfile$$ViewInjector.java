/*
 * Binds the six profile-editing widgets of an EditMyProfile to its fields, and clears those fields
 * again. inject looks up each view by resource id through the Finder against the given source,
 * casts it to the field's widget type and assigns it. reset sets the same six fields back to null
 * so the views can be released.
 */
package com.talderex.highlife.ui.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

// Generated code from Butter Knife. Do not modify!
public class EditMyProfile$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.profile.EditMyProfile target, Object source) {
    View view;
    // Each lookup is required. A missing id stops injection at that view with an
    // IllegalStateException and leaves the later fields unassigned, so the layout and the field
    // list must match.
    view = finder.findById(source, R.id.iv_edit_avatar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230823' for field 'mAvatar' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The cast throws ClassCastException if the layout gives this id a different widget type.
    target.mAvatar = (ImageView) view;
    view = finder.findById(source, R.id.et_edit_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230793' for field 'mName' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mName = (EditText) view;
    view = finder.findById(source, R.id.tv_edit_gender);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230928' for field 'mGender' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mGender = (TextView) view;
    view = finder.findById(source, R.id.tv_edit_birthday);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230927' for field 'mBirthday' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mBirthday = (TextView) view;
    view = finder.findById(source, R.id.et_edit_desc);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230792' for field 'mDesc' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mDesc = (EditText) view;
    view = finder.findById(source, R.id.iv_edit_show_birthday);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230827' for field 'mShowBirthday' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mShowBirthday = (ImageView) view;
  }

  /**
   * After reset every bound field is null, so the target must not use them until inject runs
   * again.
   */
  public static void reset(com.talderex.highlife.ui.profile.EditMyProfile target) {
    target.mAvatar = null;
    target.mName = null;
    target.mGender = null;
    target.mBirthday = null;
    target.mDesc = null;
    target.mShowBirthday = null;
  }
}
