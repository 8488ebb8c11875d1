/*
 * Wraps the shared Universal Image Loader instance: stopAll stops its pending loads, and clearAll
 * empties both its memory cache and its disk cache.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The app's image loading: stops what is loading and forgets what was loaded, as a sign-out does.
 */
public class Loader {

    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public Loader(Context context) {
    }

    public void stopAll() {
        imageLoader.stop();
    }

    public void clearAll() {
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }
}
