/*
 * Binds the single ImageView with id photo_view from the given source into ImageDetail.mImage, and
 * throws IllegalStateException if the layout lacks it. reset clears the field so the view can be
 * released.
 */
package com.talderex.highlife.ui.feed.topic;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class ImageDetail$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ImageDetail target, Object source) {
    View view;
    view = finder.findById(source, R.id.photo_view);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131230891" + "' for field 'mImage' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mImage = (android.widget.ImageView) view;
  }

  public static void reset(ImageDetail target) {
    target.mImage = null;
  }
}
