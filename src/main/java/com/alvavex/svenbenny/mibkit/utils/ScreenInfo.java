/*
 * One eagerly made shared holder whose width and height stay zero until LayoutUtils.initialize
 * fills them.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * The screen's size in pixels, as LayoutUtils.initialize last read it.
 */
public class ScreenInfo {
    private static final ScreenInfo INSTANCE = new ScreenInfo();

    public int width;
    public int height;

    public static ScreenInfo get() {
        return INSTANCE;
    }
}
