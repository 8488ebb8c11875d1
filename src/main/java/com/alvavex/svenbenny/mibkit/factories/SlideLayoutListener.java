/*
 * Waits for the first layout pass that gives the slide a non-zero width, then scales the slide
 * once so that content positioned for the full screen width fits that width.
 */
package com.alvavex.svenbenny.mibkit.factories;

import android.view.ViewTreeObserver;

import com.alvavex.svenbenny.mibkit.views.SlideView;

/**
 * Once a slide is laid out, scales its content (placed for the screen's width) to the width the
 * slide got.
 */
public class SlideLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final SlideView slideView;

    public SlideLayoutListener(SlideView slideView) {
        this.slideView = slideView;
    }

    @Override
    public void onGlobalLayout() {
        // Passes with width 0 are ignored and the listener stays registered; it unregisters itself
        // at the first real width, so the scale is applied only once.
        if (slideView.getWidth() > 0) {
            slideView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Example: a slide 540 pixels wide on a display 1080 pixels wide gives fit 0.5; both
            // axes use it, so proportions are kept.
            float fit = (float) slideView.getWidth() / slideView.getResources().getDisplayMetrics().widthPixels;
            // A pivot at the top-left corner keeps the scaled content anchored there instead of
            // shrinking toward the centre.
            slideView.setPivotX(0);
            slideView.setPivotY(0);
            slideView.setScaleX(fit);
            slideView.setScaleY(fit);
        }
    }
}
