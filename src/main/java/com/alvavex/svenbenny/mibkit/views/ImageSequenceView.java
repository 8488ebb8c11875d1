/*
 * A single Runnable drives the animation by reposting itself on the view's message queue after
 * each frame. onAttachedToWindow posts it once and onDetachedFromWindow removes it, so no frame
 * callback outlives the window.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

/**
 * Plays the frames of an image sequence, fps a second and over again, while it is attached.
 */
public class ImageSequenceView extends ImageView {

    private final ImageSequenceBlock sequence;
    private int frame;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            setImageBitmap(BitmapFactory.decodeFile(sequence.frames.get(frame)));
            // The index wraps to 0 after the last frame. It survives a detach, so playback resumes
            // where it stopped.
            frame = (frame + 1) % sequence.frames.size();
            // The delay is in integer milliseconds: 25 fps gives 40, 3 gives 333, and 0 or less is
            // treated as one frame a second.
            postDelayed(this, 1000 / Math.max(1, sequence.fps));
        }
    };

    public ImageSequenceView(Context context, ImageSequenceBlock sequence) {
        super(context);
        this.sequence = sequence;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(next);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
