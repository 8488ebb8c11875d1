/*
 * Setting a click listener makes the popup clickable, so while it is shown it consumes taps on its
 * area and they never reach the views below.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A block of a slide that is not initially visible: a clickable area's trigger://&lt;block id&gt;
 * link shows it (LinkHelper), a tap on it hides it again. Its tag is the block id.
 */
public class InlinePopupView extends FrameLayout {

    public InlinePopupView(Context context, String blockId) {
        super(context);
        setTag(blockId);
        setVisibility(GONE);
        setOnClickListener(v -> setVisibility(GONE));
    }
}
