/*
 * Wraps ViewPager's two touch entry points so that an IllegalArgumentException from the superclass
 * is swallowed and the event is treated as unhandled.
 */
package com.talderex.highlife.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for zoomable PhotoView pages. Multi-touch gestures on a page can hand the pager a
 * pointer index it no longer tracks, and ViewPager then throws IllegalArgumentException
 * ("pointerIndex out of range"); such an event is dropped instead.
 */
public class HackViewPager extends ViewPager {

    public HackViewPager(Context context) {
        super(context);
    }

    public HackViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False tells the caller the pager is not taking the gesture, so the page keeps
            // receiving the touches.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False reports the event as not consumed; the pager's own paging state stays as the
            // superclass left it when it threw.
            return false;
        }
    }
}
