/*
 * ViewPager whose swipe paging can be switched off. While isPagingEnabled is false,
 * onInterceptTouchEvent and onTouchEvent both return false without calling the ViewPager versions,
 * so touches neither start nor continue a page drag. Paging starts enabled.
 */
package com.qualator.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Basic {@link ViewPager} but the paging can be disabled with
 * {@link #setPagingEnabled(boolean)}
 */
public class ControlledViewPager extends ViewPager {

    private boolean isPagingEnabled = true;

    public ControlledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }
}
