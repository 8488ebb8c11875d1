/*
 * Turns a ViewPager on its side for vertical use. A page transformer moves pages from the
 * horizontal strip into a vertical one, and touch events have their x and y swapped before the
 * pager reads them. With paging off, the pager neither intercepts nor handles touches.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, and which can page vertically (the slides of a
 * vertical), moving its pages up and down and reading swipes up and down.
 */
public class IssueViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    private boolean vertical;

    public IssueViewPager(Context context) {
        super(context);
    }

    public IssueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        // For position 1, translationX undoes the pager's one-width horizontal offset and
        // translationY moves the page one height down. Horizontal mode drops the transformer.
        setPageTransformer(false, !vertical ? null : (page, position) -> {
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        });
    }

    /** Swaps a touch's x and y (scaled to the pager's sides), so vertical swipes page. */
    private MotionEvent swapped(MotionEvent event) {
        if (vertical && getWidth() > 0 && getHeight() > 0) {
            // On a 1080 by 1920 pager, (100, 480) becomes (270, about 178), so a drag along y
            // reads as a drag along x.
            event.setLocation(event.getY() / getHeight() * getWidth(), event.getX() / getWidth() * getHeight());
        }
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!pagingEnabled) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapped(event));
        // Swapping a second time restores the original coordinates, so the children still get the
        // event as it was.
        swapped(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(swapped(event));
    }
}
