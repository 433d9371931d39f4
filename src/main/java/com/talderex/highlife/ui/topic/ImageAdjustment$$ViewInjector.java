package com.talderex.highlife.ui.topic;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

import uk.co.senab.photoview.PhotoView;

/**
 * ButterKnife.inject(this) in onCreate finds this class by its name, so it must stay the
 * activity's name plus $$ViewInjector. Views are looked up in the content view, so inject must
 * follow setContentView.
 */
public class ImageAdjustment$$ViewInjector {
  /**
   * All nine views are required. A missing id throws IllegalStateException naming the field, which
   * aborts onCreate. Assignment runs in order, so fields before the failing one stay set and the
   * rest stay null.
   */
  public static void inject(ButterKnife.Finder finder, final ImageAdjustment target, Object source) {
    View view;
    view = finder.findById(source, R.id.pv_touch_photo);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230896' for field 'mPhotoView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mPhotoView = (PhotoView)view;
    view = finder.findById(source, R.id.btn_delete_photo);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230759' for field 'mDeletePhoto' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mDeletePhoto = (Button)view;
    view = finder.findById(source, R.id.btn_replace_from_camera);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230768' for field 'mReplaceFromCamera' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mReplaceFromCamera = (Button)view;
    view = finder.findById(source, R.id.btn_replace_from_gallery);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230769' for field 'mReplaceFromGallery' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mReplaceFromGallery = (Button)view;
    view = finder.findById(source, R.id.btn_edit_photo);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230760' for field 'mEditPhoto' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mEditPhoto = (Button)view;
    view = finder.findById(source, R.id.btn_photo_rotate_left);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230765' for field 'mRotateLeft' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mRotateLeft = (Button)view;
    view = finder.findById(source, R.id.btn_photo_rotate_right);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230766' for field 'mRotateRight' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mRotateRight = (Button)view;
    view = finder.findById(source, R.id.ll_action_menu);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230849' for field 'mActMenu' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mActMenu = (LinearLayout)view;
    view = finder.findById(source, R.id.ll_rotate_photo_menu);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230852' for field 'mRotateMenu' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mRotateMenu = (LinearLayout)view;
  }

  /**
   * Only drops the activity's references to the views. It changes neither the views nor the
   * listeners set on them.
   */
  public static void reset(ImageAdjustment target) {
    target.mPhotoView = null;
    target.mDeletePhoto = null;
    target.mReplaceFromCamera = null;
    target.mReplaceFromGallery = null;
    target.mEditPhoto = null;
    target.mRotateLeft = null;
    target.mRotateRight = null;
    target.mActMenu = null;
    target.mRotateMenu = null;
  }
}
