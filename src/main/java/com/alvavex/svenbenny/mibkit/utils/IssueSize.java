/*
 * A mutable width and height pair with no checks, so either may be zero or negative.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * The page size, in pixels, an issue is laid out for.
 */
public class IssueSize {
    public int width;
    public int height;

    public IssueSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
