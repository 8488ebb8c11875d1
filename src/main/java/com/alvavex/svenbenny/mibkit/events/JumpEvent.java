/*
 * Carries only the target vertical's position in the issue.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the reader to show the vertical at mVerticalPosition (a bookmark was chosen).
 */
public class JumpEvent {
    public int mVerticalPosition;
}
