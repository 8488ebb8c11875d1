/*
 * A FrameLayout with only the attribute-set constructor that layout inflation calls; it adds no
 * behaviour.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A slide of a vertical (R.layout.slide): its block views, placed by BlockViewFactory.
 */
public class SlideView extends FrameLayout {

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
