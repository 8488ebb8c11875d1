/*
 * Pairs a download listener with the issue and vertical keys it listened under, so that one
 * registration can be found, and adds an action code saying what to do with it.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

/**
 * Posted by the reader when a vertical's download page goes away: with ACTION_REMOVE, the download
 * service stops telling that listener about the vertical's download.
 */
public class VerticalDownloadListenerEvent {
    /**
     * The only action code defined here.
     */
    public static final int ACTION_REMOVE = 1;

    public int mAction;
    public MIBDownloadService.DownloadListener mListener;
    public String mIssueKey;
    public String mVerticalKey;

    public VerticalDownloadListenerEvent(int action, MIBDownloadService.DownloadListener listener, String issueKey, String verticalKey) {
        this.mAction = action;
        this.mListener = listener;
        this.mIssueKey = issueKey;
        this.mVerticalKey = verticalKey;
    }
}
