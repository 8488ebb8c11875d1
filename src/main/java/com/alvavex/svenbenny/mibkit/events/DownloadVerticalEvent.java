/*
 * Bundles what the download service needs to fetch one vertical: where the issue lives, which
 * vertical, the session id the request goes with, and whom to tell. The constructor copies its
 * arguments into public fields unchanged.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

/**
 * Asks the download service for one vertical of a reader issue (docs/issue-layout.md). The
 * listener (the reader's download page) hears how that vertical's download goes.
 */
public class DownloadVerticalEvent {
    /** The issue's content url, without the session token. */
    public String mIssueKey;
    public String mSessionId;
    /** The issue directory. */
    public String mIssuePath;
    public String mVerticalKey;
    /**
     * The same listener instance is the one a VerticalDownloadListenerEvent later names, with the
     * issue and vertical keys, to stop its updates.
     */
    public MIBDownloadService.DownloadListener mListener;
    /** Verticals from this one to the last. */
    public int mRemaining;

    public DownloadVerticalEvent(String issueKey, String sessionId, String issuePath, String verticalKey,
                                 MIBDownloadService.DownloadListener listener, int remaining) {
        this.mIssueKey = issueKey;
        this.mSessionId = sessionId;
        this.mIssuePath = issuePath;
        this.mVerticalKey = verticalKey;
        this.mListener = listener;
        // Example: for the third of five verticals, mRemaining is 3, meaning this one and the two
        // after it.
        this.mRemaining = remaining;
    }
}
