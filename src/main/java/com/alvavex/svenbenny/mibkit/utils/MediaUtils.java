/*
 * Looks up a media block's view under a root and drives it through a PageController.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.view.View;
import android.widget.VideoView;

import com.alvavex.svenbenny.mibkit.model.MediaBlock;

/**
 * Plays and pauses the clips of media blocks.
 */
public final class MediaUtils {

    /** Hands out the controller of the media a page plays. */
    public interface MediaSource {
        PageController get();
    }

    private MediaUtils() {
    }

    /**
     * Plays ("play") or pauses ("pause") the view of block under root, through controller when
     * there is one.
     */
    public static void controlMedia(Activity activity, View root, PageController controller, MediaBlock block,
                                    String action, String verticalId, String issueGuid) {
        // The tag lookup matches the block object itself by equals. A null root, or a view that is
        // not a VideoView, makes the call a no-op.
        View view = root == null ? null : root.findViewWithTag(block);
        if (!(view instanceof VideoView)) {
            return;
        }
        // Without a controller a fresh PageController is used, so other clips get paused only
        // across calls that share one controller. Actions other than "play" and "pause" do
        // nothing.
        PageController media = controller != null ? controller : new PageController();
        if ("play".equals(action)) {
            media.play((VideoView) view);
        } else if ("pause".equals(action)) {
            media.pause((VideoView) view);
        }
    }
}
