package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.evletro.beaverbrowser.MainActivity;

/**
 * Horizontal strip of BrowserTab views, one per pager page and in the same order. TabPagerAdapter
 * adds tabs through addTab and removes them from tabsContainer itself, keeping tabCount in step.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    public LinearLayout tabsContainer;
    public int tabCount;
    private ViewPager pager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Tabs take their content width, so the row can grow wider than the strip and scroll.
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Links the strip to the pager: the tab of the current page is marked selected, also after
     * tabs are added or removed.
     */
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Re-selecting on every add or remove keeps the highlight on the pager's current page
        // while indexes shift.
        tabsContainer.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                selectTab(pager.getCurrentItem());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                selectTab(pager.getCurrentItem());
            }
        });
    }

    /**
     * Inserts a new tab at position and returns that position.
     */
    public int addTab(String title, int position) {
        BrowserTab tab = new BrowserTab(getContext());
        tab.setTitle(title);
        tab.setOnClickListener(tabClickListener);
        tab.setOnTabCloseButtonClickListener(tabCloseListener);
        // position must lie in 0..child count; the tab already there and those after it move one
        // place right.
        tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only ever incremented here; whoever removes a tab from tabsContainer must decrement it.
        tabCount++;
        return position;
    }

    public int getTabCount() {
        return tabCount;
    }

    /**
     * Returns the tab view at position, or null when there is none.
     */
    public View getTabView(int position) {
        return tabsContainer.getChildAt(position);
    }

    private void selectTab(int position) {
        // Exactly the tab at position ends up selected, none when position is out of range.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
        final View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolled after the next layout, when a new tab has its place in the strip.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab: in a 600px strip, a 200px tab at left 1000 scrolls to 1000
                    // - (600 - 200) / 2 = 800.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tab's index in the strip is its page index in the pager.
            pager.setCurrentItem(tabsContainer.indexOfChild(v));
        }
    };

    private final TabCloseListener tabCloseListener = new TabCloseListener() {
        @Override
        public void onTabClose(BrowserTab tab) {
            // The index is looked up at click time because it shifts as other tabs close.
            MainActivity.tabAdapter.closeTab(tabsContainer.indexOfChild(tab));
        }
    };
}
