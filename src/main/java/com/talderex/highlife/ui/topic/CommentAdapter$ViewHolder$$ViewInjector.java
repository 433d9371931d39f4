/*
 * Binds the seven widget fields of CommentAdapter.ViewHolder to views found under a source object
 * through ButterKnife's Finder, and clears them again. inject looks up each id in turn and throws
 * IllegalStateException at the first missing view, so fields after it stay unset. reset nulls
 * every field so the holder no longer references the row's views.
 */
package com.talderex.highlife.ui.topic;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class CommentAdapter$ViewHolder$$ViewInjector {
  /**
   * One local view variable is reused for every lookup. The cast after each null check assumes the
   * layout declares that id with the matching widget type; a mismatch raises ClassCastException
   * instead of the descriptive message.
   */
  public static void inject(ButterKnife.Finder finder, final CommentAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.iv_avatar);
    if (view == null) {
      // The message names the holder field, not the resource name, so a layout missing iv_avatar
      // is reported as field 'avatar'.
      throw new IllegalStateException("Required view with id '2131230818' for field 'avatar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.avatar = (ImageView)view;
    view = finder.findById(source, R.id.title);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230913' for field 'title' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.title = (TextView)view;
    view = finder.findById(source, R.id.date);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230783' for field 'date' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.date = (TextView)view;
    view = finder.findById(source, R.id.reply);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230902' for field 'reply' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.reply = (ImageView)view;
    view = finder.findById(source, R.id.quote);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230897' for field 'quote' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.quote = (TextView)view;
    view = finder.findById(source, R.id.quote_layout);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230898' for field 'quoteLayout' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.quoteLayout = (LinearLayout)view;
    view = finder.findById(source, R.id.content);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230780' for field 'content' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.content = (TextView)view;
  }

  /**
   * Undoes inject field by field. On a holder that was never injected it just leaves the fields
   * null.
   */
  public static void reset(CommentAdapter.ViewHolder target) {
    target.avatar = null;
    target.title = null;
    target.date = null;
    target.reply = null;
    target.quote = null;
    target.quoteLayout = null;
    target.content = null;
  }
}
