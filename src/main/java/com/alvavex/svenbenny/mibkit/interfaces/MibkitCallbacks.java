/*
 * Defines the hooks the reader calls in the host app for bookmarks and whole-issue favourites;
 * every method keys on the issue directory path and a page key.
 */
package com.alvavex.svenbenny.mibkit.interfaces;

/**
 * What the reader kit asks of the app that hosts it: page bookmarks, and keeping whole issues
 * (an issue's favourite star). An issue is named by its directory, a page by its key.
 */
public interface MibkitCallbacks {

    /**
     * Bookmarks a page. type 2 is a page bookmark; eventType says what was read ("pdf", "issue");
     * notify tells the favourites' listeners.
     */
    void addBookmark(String issuePath, String pageKey, String title, int position, int type, String eventType, boolean notify);

    /**
     * Undoes addBookmark for the same issue path and page key.
     */
    void removeBookmark(String issuePath, String pageKey);

    /**
     * Answers for the same issue path and page key that addBookmark and removeBookmark use.
     */
    boolean isBookmarked(String issuePath, String pageKey);

    /** Keeps the whole issue as a favourite; the page key is not used. */
    void startDownload(String issuePath, String pageKey, String title, int position, int type, String contentType, boolean free);

    /** Stops keeping the issue as a favourite. */
    void cancelDownload(String issuePath, String pageKey);
}
