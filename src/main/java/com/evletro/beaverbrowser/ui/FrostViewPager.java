/*
 * ViewPager whose swiping can be turned off with setPagingEnabled. While paging is disabled it
 * neither intercepts nor handles touch events, so swipes no longer change pages.
 */
package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FrostViewPager extends ViewPager {

    /**
     * Paging is enabled until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public FrostViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(this.pagingEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves touches with the pager's child views instead of taking them
        // for paging.
        if(this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }else {
            return false;
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
