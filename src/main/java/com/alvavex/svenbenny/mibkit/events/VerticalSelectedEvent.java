/*
 * Reports the position now shown in an issue and names the issue by its GUID.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * The page (vertical) now shown at mPosition of the issue mIssueGUID; isPdfContent for a PDF issue.
 */
public class VerticalSelectedEvent {
    public int mPosition;
    public String mIssueGUID;
    public boolean isPdfContent;
}
