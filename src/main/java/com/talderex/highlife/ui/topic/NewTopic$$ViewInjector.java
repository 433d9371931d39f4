/*
 * Binds the six view fields of a NewTopic to views found by resource id through a ButterKnife
 * finder, and can clear them again. inject looks up each id in turn, fails fast if one is absent
 * and casts each view to its field's widget type. reset sets all six fields back to null, so the
 * target no longer holds those views.
 */
package com.talderex.highlife.ui.topic;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class NewTopic$$ViewInjector {
    /**
     * Lookups run in field order and stop at the first missing id with an IllegalStateException,
     * so fields after it stay unassigned. A view whose widget type differs from its field fails at
     * the cast with a ClassCastException.
     */
    public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.topic.NewTopic target, Object source) {
        View view;
        view = finder.findById(source, R.id.et_new_topic_title);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131230798' for field 'mTitle' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mTitle = (EditText) view;
        view = finder.findById(source, R.id.et_new_topic_content);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131230796' for field 'mContent' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mContent = (EditText) view;
        view = finder.findById(source, R.id.iv_new_topic_hidden_icon);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131230837' for field 'mImagePost' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mImagePost = (ImageView) view;
        view = finder.findById(source, R.id.iv_new_topic_get_photo_from_camera);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131230835' for field 'mCamera' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mCamera = (ImageView) view;
        view = finder.findById(source, R.id.iv_new_topic_get_photo_from_gallery);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131230836' for field 'mGallary' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mGallary = (ImageView) view;
        view = finder.findById(source, R.id.ll_add_photo);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131230850' for field 'mAddPhotoLayout' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mAddPhotoLayout = (LinearLayout) view;
    }

    /**
     * Nulls exactly the fields that inject assigns and leaves listeners and other state on the
     * target as they are.
     */
    public static void reset(com.talderex.highlife.ui.topic.NewTopic target) {
        target.mTitle = null;
        target.mContent = null;
        target.mImagePost = null;
        target.mCamera = null;
        target.mGallary = null;
        target.mAddPhotoLayout = null;
    }
}
