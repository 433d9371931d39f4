/*
 * Binds Login's five widget fields to views found through the ButterKnife finder, in a fixed
 * order, and clears them again in reset. Each view is required: inject stops at the first missing
 * one with an IllegalStateException, so fields bound earlier in the order may already be set when
 * it throws.
 */
package com.talderex.highlife.ui.welcome;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class Login$$ViewInjector {
  /**
   * For Login.onCreate the source is the activity itself, searched after setContentView. Each
   * found view is cast to its field's widget type, so a layout view of another type fails with
   * ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.welcome.Login target, Object source) {
    View view;
    view = finder.findById(source, R.id.et_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230795' for field 'mName' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mName = (EditText) view;
    view = finder.findById(source, R.id.et_password);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230799' for field 'mPassword' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mPassword = (EditText) view;
    view = finder.findById(source, R.id.btn_login);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230762' for field 'mLogin' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mLogin = (Button) view;
    view = finder.findById(source, R.id.btn_register);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230767' for field 'mRegister' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mRegister = (Button) view;
    view = finder.findById(source, R.id.btn_group_login);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230761' for field 'mThirdLogin' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mThirdLogin = (Button) view;
  }

  /**
   * Nulls every bound field; Login would then hit NullPointerException on these widgets until
   * inject runs again.
   */
  public static void reset(com.talderex.highlife.ui.welcome.Login target) {
    target.mName = null;
    target.mPassword = null;
    target.mLogin = null;
    target.mRegister = null;
    target.mThirdLogin = null;
  }
}
