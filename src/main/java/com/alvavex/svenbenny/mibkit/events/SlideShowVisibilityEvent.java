/*
 * Reports which page of a slideshow became visible: the slideshow block, the page's position in
 * the pager and the container view that holds the page, all set once by the constructor.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;

/**
 * A slideshow shows another of its pages (position in its pager).
 */
public class SlideShowVisibilityEvent {
    public SlideShowBlock mSlideShow;
    public int mPosition;
    public ViewGroup mContainer;

    public SlideShowVisibilityEvent(SlideShowBlock slideShow, int position, ViewGroup container) {
        this.mSlideShow = slideShow;
        this.mPosition = position;
        this.mContainer = container;
    }
}
