/*
 * Scales a block's slide coordinates by the layout scale into a screen Rect.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.graphics.Rect;

import com.alvavex.svenbenny.mibkit.model.Block;

/**
 * Where a block lies on its slide, in screen pixels: at its left and top margins (plus offsets),
 * width by height.
 */
public final class BlockSizer {

    private BlockSizer() {
    }

    public static Rect calculate(Block block, LayoutMetrics metrics) {
        float s = metrics.scale;
        int left = Math.round((block.marginLeft + block.offsetX) * s);
        int top = Math.round((block.marginTop + block.offsetY) * s);
        // Width and height are rounded on their own: marginLeft 10, offsetX 0 and width 15 at
        // scale 1.5 give left 15 and right 15 + 23 = 38.
        return new Rect(left, top, left + Math.round(block.width * s), top + Math.round(block.height * s));
    }
}
