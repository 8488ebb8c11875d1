/*
 * Owns the manager for its whole lifetime: onCreate makes it and subscribes to the event bus,
 * onBind hands it to clients, and onDestroy unsubscribes and shuts it down. Vertical requests
 * arrive as bus events, not binder calls. The static checks read the issue layout on disk. There,
 * the downloading marker written by the manager tells a finished issue from one in progress or
 * left half way.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * Downloads issues from the backend onto the device, as docs/issue-layout.md lays them out. Bind
 * it; the binder is the MIBDownloadManager. It keeps itself started while downloads are queued.
 */
public class MIBDownloadService extends Service {

    /** Failure reasons. */
    public static final int REASON_IO = 1;
    /**
     * The server answered with a status other than 200.
     */
    public static final int REASON_HTTP = 2;
    /** Removed from the queue (cancelled). */
    public static final int REASON_CANCELED = 6;
    /** The service stopped while the download was queued or running; the state on disk tells. */
    public static final int REASON_INTERRUPTED = 7;
    /**
     * The content length the server reported is larger than the usable space of the target's
     * nearest existing directory.
     */
    public static final int REASON_INSUFFICIENT_SPACE = 11;

    /** Lies in an issue directory while its download is under way. */
    static final String DOWNLOADING_MARKER = ".downloading";

    /**
     * Hears how a download goes. The issue listener hears every step; a listener of finished
     * downloads overrides onIssueDownloaded only.
     */
    public interface DownloadListener {
        /** The download has left the queue and begun. */
        default void onDownloadQueued(String issueUrl) {
        }

        /** A reader issue's issue.xml is on disk. */
        default void onMetadataDownloaded(String issueUrl) {
        }

        /** Bytes so far and in all (-1 if unknown); for a reader issue, verticals. */
        default void onDownloadProgress(String issueUrl, long downloaded, long total) {
        }

        /**
         * Forwards by default, so a listener that overrides only onIssueDownloaded hears every
         * completion; overriding this method replaces that.
         */
        default void onDownloadComplete(String issueUrl) {
            onIssueDownloaded(issueUrl);
        }

        default void onIssueDownloaded(String issueUrl) {
        }

        /** @param reason one of the REASON_ constants */
        default void onDownloadFailed(String issueUrl, int reason) {
        }
    }

    private MIBDownloadManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new MIBDownloadManager(this);
        // Registering lets the bus call the onEvent methods below; it is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return manager;
    }

    @Override
    public void onDestroy() {
        // Unregistered before shutdown, so no vertical request reaches a manager that has already
        // shut down.
        EventBus.getDefault().unregister(this);
        manager.shutdown();
        super.onDestroy();
    }

    public void onEvent(DownloadVerticalEvent event) {
        // The event's issue key serves as the issue url.
        manager.enqueueVertical(event.mIssueKey, event.mSessionId, event.mIssuePath, event.mVerticalKey, event.mListener);
    }

    public void onEvent(VerticalDownloadListenerEvent event) {
        if (event.mAction == VerticalDownloadListenerEvent.ACTION_REMOVE) {
            // With a null session the url has no query, so its key equals the queued vertical's,
            // whatever token that one carries.
            manager.detachListener(MIBDownloadManager.verticalUrl(event.mIssueKey, event.mVerticalKey, null), event.mListener);
        }
    }

    /** The issue at path is being downloaded (or its download stopped half way). */
    public static boolean isDownloading(String path) {
        return new File(path, DOWNLOADING_MARKER).exists();
    }

    /** The issue at path is on disk and readable: a reader, HTML, PDF or video issue. */
    public static boolean isComplete(String path) {
        File dir = new File(path);
        // The marker is checked first, so an issue still being written never counts as complete
        // even if issue.xml is already there.
        return !isDownloading(path) && (new File(dir, "issue.xml").isFile() || new File(dir, "index.html").isFile()
                || new File(dir, "data").isFile());
    }

    /** The vertical's files are on disk. */
    public static boolean isDownloaded(String issuePath, String verticalKey) {
        return new File(issuePath + "/verticals/" + verticalKey).isDirectory();
    }

    /** An issue in the issues directory: a complete issue directory or an issue archive. */
    public static boolean isIssueFile(String path) {
        // .mib archives count by name alone, without being read.
        return path.endsWith(".mib") || isComplete(path);
    }
}
