/*
 * Holds one in-app destination as a slash-separated path string.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A link inside the app, e.g. "issue/52345/7/3", without its scheme.
 */
public class InternalLinkEvent {
    public String mDestination;
}
