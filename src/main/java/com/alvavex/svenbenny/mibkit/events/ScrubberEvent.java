/*
 * Carries a single action string that tells the scrubber what to do.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Switches the reader's page scrubber, e.g. mAction "off".
 */
public class ScrubberEvent {
    public String mAction;
}
