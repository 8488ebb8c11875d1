/*
 * Remembers the clip it last started. Starting another clip pauses the remembered one first, and
 * pausing a clip forgets it only if it is the remembered one.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.widget.VideoView;

/**
 * The media of a page: one clip plays at a time.
 */
public class PageController {
    private VideoView playing;

    public void play(VideoView view) {
        if (playing != null && playing != view) {
            playing.pause();
        }
        playing = view;
        view.start();
    }

    public void pause(VideoView view) {
        view.pause();
        if (playing == view) {
            playing = null;
        }
    }
}
