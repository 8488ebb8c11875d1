package com.alvavex.svenbenny.mibkit.factories;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alvavex.svenbenny.mibkit.dialog.BlockDialogFragment;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.utils.LayoutMetrics;
import com.alvavex.svenbenny.mibkit.utils.MediaUtils;
import com.alvavex.svenbenny.mibkit.utils.PageController;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.SlideView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the views of a block on its slide.
 */
public final class BlockViewFactory {

    private BlockViewFactory() {
    }

    /**
     * Adds a view of each item of block to parent, in frame (BlockSizer), and returns them; a
     * clickable area lies at its own place in the block. A block not initially visible goes into
     * an InlinePopupView, returned first. Auto-starting slideshows start; a tap on a clip plays or
     * pauses it, and on the image of a block that zooms shows the block full screen.
     *
     * @param scale      the scale; metrics already fit the issue to the screen
     * @param controller the page's media, or null
     */
    public static List<View> createViews(Context context, SlideView parent, Block block, Rect frame, float scale,
                                         PageController controller, LayoutMetrics metrics) {
        List<View> views = new ArrayList<>();
        ViewGroup target = parent;
        if (!block.settings.initiallyVisible) {
            target = new InlinePopupView(context, block.id);
            parent.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            views.add(target);
        }
        for (AbstractBlockItem item : block.items) {
            View view = item.createView(context);
            if (view == null) {
                continue;
            }
            Rect at = frame;
            if (item instanceof ClickableAreaBlock) {
                ClickableAreaBlock area = (ClickableAreaBlock) item;
                at = new Rect(frame.left + Math.round(area.x * metrics.scale), frame.top + Math.round(area.y * metrics.scale), 0, 0);
                at.right = at.left + Math.round(area.width * metrics.scale);
                at.bottom = at.top + Math.round(area.height * metrics.scale);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(at.width(), at.height());
            params.leftMargin = at.left;
            params.topMargin = at.top;
            target.addView(view, params);
            views.add(view);
            if (item instanceof SlideShowBlock && ((SlideShowBlock) item).autoStart) {
                ((SlideShowBlock) item).start();
            } else if (item instanceof MediaBlock) {
                view.setOnClickListener(v -> MediaUtils.controlMedia(null, parent, controller, (MediaBlock) item,
                        ((VideoView) v).isPlaying() ? "pause" : "play", null, null));
            } else if (item instanceof ImageBlock && (block.zoomFactor > 1f || block.isDoublePage()) && context instanceof FragmentActivity) {
                view.setOnClickListener(v -> BlockDialogFragment.newInstance(block, false, () -> controller, controller, null, null)
                        .show(((FragmentActivity) context).getSupportFragmentManager(), block.id));
            }
        }
        return views;
    }
}
