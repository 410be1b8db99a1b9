package com.welmenex.irib.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A pager that, while autoScroll is set, moves to the next page (after the last, the first) every
 * interval milliseconds once a scroll is scheduled.
 */
public class AutoScrollViewPager extends ViewPager {

    public boolean autoScroll;
    private int interval;

    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            if (autoScroll) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
                scheduleScroll(interval);
            }
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Moves to the next page after the given delay in milliseconds.
     */
    public void scheduleScroll(int delay) {
        removeCallbacks(scroller);
        postDelayed(scroller, delay);
    }
}
