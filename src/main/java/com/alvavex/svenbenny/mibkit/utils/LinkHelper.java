/*
 * Sorts link URIs by their scheme, compared in lower case, so "MAILTO:" matches as well as
 * "mailto:". handleScheme acts on the app's own schemes and returns false for every other one,
 * which getLinkType can then sort into LINK_HTTP, LINK_HTTPS, LINK_FILE or 0. A URI with no scheme
 * turns into the text "null" and matches none of the known schemes.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;

import de.greenrobot.event.EventBus;

/**
 * The links of clickable areas: the schemes the app handles itself, and the kind of the others.
 */
public final class LinkHelper {

    /** Link types (getLinkType): a web page or file, and a file on the device. */
    public static final int LINK_HTTP = 6;
    public static final int LINK_HTTPS = 7;
    public static final int LINK_FILE = 12;

    private LinkHelper() {
    }

    /**
     * Handles the app's own schemes: internal://issue/&lt;id&gt;/&lt;vertical&gt;[/&lt;block&gt;] (and any
     * other in-app link) goes to the app as an InternalLinkEvent, trigger://&lt;block id&gt; shows or
     * hides that inline popup, mailto, tel and sms open their app.
     *
     * @return whether the link was taken
     */
    public static boolean handleScheme(Uri uri, Context context) {
        String scheme = String.valueOf(uri.getScheme()).toLowerCase();
        if (scheme.equals("internal")) {
            InternalLinkEvent event = new InternalLinkEvent();
            event.mDestination = uri.getSchemeSpecificPart().replaceFirst("^//", "");
            EventBus.getDefault().post(event);
        } else if (scheme.equals("trigger")) {
            // The host is the block id. The popup can be found only when context is an Activity,
            // and a popup that is not found still counts as handled.
            View popup = context instanceof Activity ? ((Activity) context).getWindow().getDecorView().findViewWithTag(uri.getHost()) : null;
            if (popup != null) {
                popup.setVisibility(popup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        } else if (scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("sms")) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the app. When no app
                // handles the scheme, the link is logged and still counts as handled.
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Logger.error("LinkHelper", "No app for " + uri);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * LINK_HTTP, LINK_HTTPS or LINK_FILE by the scheme, else 0.
     */
    public static int getLinkType(Uri uri) {
        String scheme = String.valueOf(uri.getScheme()).toLowerCase();
        return scheme.equals("http") ? LINK_HTTP : scheme.equals("https") ? LINK_HTTPS : scheme.equals("file") ? LINK_FILE : 0;
    }
}
