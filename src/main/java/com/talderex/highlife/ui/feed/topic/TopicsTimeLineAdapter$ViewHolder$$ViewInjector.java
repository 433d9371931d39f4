/*
 * Binds the six views of one topic row into a TopicsTimeLineAdapter.ViewHolder, looking each id up
 * in the source row and casting it to TextView or ImageView. A missing id throws
 * IllegalStateException naming the field, and fields bound before that point keep their views.
 * reset sets all six fields back to null.
 */
package com.talderex.highlife.ui.feed.topic;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class TopicsTimeLineAdapter$ViewHolder$$ViewInjector {
  /**
   * Lookups run in the order title, feed, content, author, image, avatar, so the first absent id
   * in that order is the one reported.
   */
  public static void inject(ButterKnife.Finder finder, final TopicsTimeLineAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.topic_title);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131230922" + "' for field 'title' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The cast follows the field type, so a view of another class under that id fails with
    // ClassCastException instead of the message above.
    target.title = (android.widget.TextView) view;
    view = finder.findById(source, R.id.topic_feed);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131230918" + "' for field 'feed' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.feed = (android.widget.TextView) view;
    view = finder.findById(source, R.id.topic_content);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131230916" + "' for field 'content' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.content = (android.widget.TextView) view;
    view = finder.findById(source, R.id.topic_author);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131230914" + "' for field 'author' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.author = (android.widget.TextView) view;
    view = finder.findById(source, R.id.topic_image);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131230921" + "' for field 'image' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.image = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.topic_author_avatar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131230915" + "' for field 'avatar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.avatar = (android.widget.ImageView) view;
  }

  public static void reset(TopicsTimeLineAdapter.ViewHolder target) {
    target.title = null;
    target.feed = null;
    target.content = null;
    target.author = null;
    target.image = null;
    target.avatar = null;
  }
}
