/*
 * Turns a path-like GUID into its last segment using only string work, with no file access.
 */
package com.alvavex.svenbenny.mibkit.analytics;

/**
 * Reads the issue id out of an issue's GUID, which is the issue's directory or file path.
 */
public class IssueIdParser {

    /**
     * The last non-empty path segment, e.g. "/data/issues/1234/" gives "1234"; null stays null.
     */
    public static String parse(String issueGuid) {
        if (issueGuid == null) {
            return null;
        }
        // Trailing slashes are stripped first, so "a/b//" gives "b". An id with no slash comes
        // back unchanged, and an id of only slashes gives the empty string.
        String trimmed = issueGuid.replaceAll("/+$", "");
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }
}
