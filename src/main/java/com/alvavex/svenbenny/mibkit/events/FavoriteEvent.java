/*
 * Reports a bookmark change by type code, naming the issue, the vertical's id and the vertical's
 * position.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A bookmark of a vertical was added (mType 1).
 */
public class FavoriteEvent {
    public static final int TYPE_ADDED = 1;

    public int mType;
    public String mIssueID;
    public String mVerticalID;
    public int mVerticalPosition;
}
