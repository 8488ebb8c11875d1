/*
 * One shared holder for the reader's top view; callers set and read the public field directly.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.view.View;

/**
 * The view the reader shows on top now (the block dialog's).
 */
public class ActiveViewHolder {
    private static final ActiveViewHolder INSTANCE = new ActiveViewHolder();

    public View view;

    public static ActiveViewHolder get() {
        return INSTANCE;
    }
}
