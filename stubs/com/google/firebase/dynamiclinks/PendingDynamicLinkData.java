/*
 * Stand-in for Firebase Dynamic Links' link data (com.google.firebase.dynamiclinks), which no
 * registry serves for the support library: the deep link a dynamic link carried.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
