/*
 * Carries the sequence whose playback waits until its view is attached; the constructor only
 * stores the block it is given.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

/**
 * The block dialog shows an image sequence; its view plays once attached.
 */
public class ImageSequenceDelayStartEvent {
    public ImageSequenceBlock mSequence;

    public ImageSequenceDelayStartEvent(ImageSequenceBlock sequence) {
        this.mSequence = sequence;
    }
}
