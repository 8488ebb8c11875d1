/*
 * Base of every block item: it holds the optional file path and link, gives no view and no action
 * by default, and writes and reads those two shared fields for its subclasses' Parcelable code.
 * Subclasses call writeItem and readItem before handling their own fields, so the fields are read
 * back in the order they were written.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.File;

/**
 * Something a block shows: an image, a clickable area, a slideshow, an image sequence, a media
 * clip. path is its file in the vertical's folder, uri its link; either may be null.
 */
public abstract class AbstractBlockItem implements Parcelable {
    public Uri uri;
    public String path;

    /**
     * Returns null when there is no path; the file is not checked for existence.
     */
    public File getFile() {
        return path == null ? null : new File(path);
    }

    /**
     * The item's view, or null for an item that shows none of its own.
     */
    public View createView(Context context) {
        return null;
    }

    /**
     * Follows the item's link; an item without one does nothing.
     */
    public void trigger(Context context) {
    }

    /**
     * Triggers the item once a tap's highlight has begun (a tapped area posts it 200 ms later).
     */
    public class splashHandler implements Runnable {
        private final Context context;

        public splashHandler(View.OnClickListener tapped, View view, Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Calls the enclosing item's trigger, so a subclass override decides what actually
            // happens.
            trigger(context);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * Writes uri and then path; readItem must read them in the same order.
     */
    protected void writeItem(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
    }

    /**
     * Uri's class loader is passed so the parcelled Uri can be recreated.
     */
    protected void readItem(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
    }
}
