/*
 * A bare View subclass with the two standard constructors and a nested scroll-callback interface.
 * It draws and lays out nothing of its own.
 */
package com.talderex.highlife.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Placeholder for a two-way (horizontal or vertical) list view. Nothing in the app lays one out;
 * only its scroll listener type is used (ImageUtils.createTwoWayScrollListener).
 */
public class TwoWayView extends View {

    public TwoWayView(Context context) {
        super(context);
    }

    /**
     * The (Context, AttributeSet) constructor is the one layout inflation calls.
     */
    public TwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * scrollState is 0 idle, 1 touch scroll or 2 fling.
     */
    public interface OnScrollListener {
        void onScrollStateChanged(TwoWayView view, int scrollState);

        void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount);
    }
}
