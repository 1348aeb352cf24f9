/*
 * A ViewPager whose touch paging can be switched off at runtime. In NON_SWIPEABLE mode, it neither
 * intercepts nor handles touch events.
 */
package com.syvato.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeableViewPager extends ViewPager {

    /**
     * Swiping stays on unless setViewPagerType changes this field.
     */
    private ViewPagerType mType = ViewPagerType.SWIPEABLE;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerType getViewPagerType() {
        return mType;
    }

    public void setViewPagerType(ViewPagerType type) {
        this.mType = type;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false never takes the gesture away from child views, so they keep their
        // touches.
        return mType.equals(ViewPagerType.SWIPEABLE) ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so no drag reaches the pager's paging
        // logic.
        return mType.equals(ViewPagerType.SWIPEABLE) ? super.onTouchEvent(event) : false;
    }

    public enum ViewPagerType {
        NON_SWIPEABLE,
        /*Default*/SWIPEABLE
    }
}
