/*
 * Binds the topic screen's views to TopicActivity's fields. inject looks up eight ids through the
 * ButterKnife finder in a fixed order, casts each view to its field's type and stores it. reset
 * clears those same fields to null. Every binding is required, so the first id the finder cannot
 * resolve aborts inject with an IllegalStateException: fields bound earlier stay set and later
 * ones are left untouched.
 */
package com.talderex.highlife.ui.topic;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class TopicActivity$$ViewInjector {
  /**
   * Needs the target's layout to already contain these ids; source is whatever the finder
   * searches. A view of the wrong type fails at the cast with a ClassCastException instead of at
   * the null check.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.topic.TopicActivity target, Object source) {
    View view;
    // The single local is reused for every lookup; each result is checked and stored before the
    // next lookup overwrites it.
    view = finder.findById(source, R.id.seekbar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230904' for field 'mSeekBar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mSeekBar = (SeekBar) view;
    view = finder.findById(source, R.id.current_page);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230782' for field 'mCurrentPage' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mCurrentPage = (TextView) view;
    view = finder.findById(source, R.id.overlayTips);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230884' for field 'mOverlayTips' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mOverlayTips = (TextView) view;
    view = finder.findById(source, R.id.footBar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230801' for field 'mFootBar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mFootBar = (RelativeLayout) view;
    view = finder.findById(source, R.id.page_index);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230889' for field 'mPageIndex' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mPageIndex = (TextView) view;
    view = finder.findById(source, R.id.p_retract);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230888' for field 'mRetract' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mRetract = (ImageView) view;
    view = finder.findById(source, R.id.p_back);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230886' for field 'mBack' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mBack = (ImageView) view;
    view = finder.findById(source, R.id.p_forward);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230887' for field 'mForward' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mForward = (ImageView) view;
  }

  /**
   * Drops all eight references so the target no longer holds views; the target's view handlers
   * need inject to run again before they touch these fields.
   */
  public static void reset(com.talderex.highlife.ui.topic.TopicActivity target) {
    target.mSeekBar = null;
    target.mCurrentPage = null;
    target.mOverlayTips = null;
    target.mFootBar = null;
    target.mPageIndex = null;
    target.mRetract = null;
    target.mBack = null;
    target.mForward = null;
  }
}
