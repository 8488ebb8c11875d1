/*
 * Exposes a vertical's id, name and position, with no behaviour of its own.
 */
package com.alvavex.svenbenny.mibkit.verticals;

/**
 * A shown vertical of an issue, as bookmarks need it.
 */
public interface VerticalItem {
    String getVerticalId();

    String getVerticalName();

    int getVerticalPosition();
}
