/*
 * Fills the five view fields of a NeighboursTimeLineAdapter.ViewHolder by finding each view id in
 * source through the ButterKnife finder and casting the view to the field's type.
 * ButterKnife.inject in the holder's constructor leads here, and reset clears the same fields.
 */
package com.talderex.highlife.ui.feed.neighbour;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.highlife.R;

public class NeighboursTimeLineAdapter$ViewHolder$$ViewInjector {
  /**
   * Lookups run in field order and stop at the first missing view with IllegalStateException, so
   * earlier fields stay set; a view of the wrong type fails its cast with ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.highlife.ui.feed.neighbour.NeighboursTimeLineAdapter.ViewHolder target, Object source) {
    View view = finder.findById(source, R.id.iv_avatar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230818' for field 'avatar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.avatar = (ImageView) view;
    view = finder.findById(source, R.id.tv_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230938' for field 'name' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.name = (TextView) view;
    view = finder.findById(source, R.id.iv_neighbour_gender);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230834' for field 'gender' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.gender = (ImageView) view;
    view = finder.findById(source, R.id.tv_neighbour_desc);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230939' for field 'desc' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.desc = (TextView) view;
    view = finder.findById(source, R.id.tv_neighbour_distance);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131230940' for field 'distance' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.distance = (TextView) view;
  }

  /**
   * Drops the holder's references to its views, setting all five fields to null.
   */
  public static void reset(com.talderex.highlife.ui.feed.neighbour.NeighboursTimeLineAdapter.ViewHolder target) {
    target.avatar = null;
    target.name = null;
    target.gender = null;
    target.desc = null;
    target.distance = null;
  }
}
