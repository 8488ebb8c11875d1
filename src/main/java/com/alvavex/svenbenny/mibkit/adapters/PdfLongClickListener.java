package com.alvavex.svenbenny.mibkit.adapters;

import android.view.View;

/**
 * Toggles the info bar of the pdf viewer on a long click.
 */
final class PdfLongClickListener implements View.OnLongClickListener {
    private final PdfPageAdapter adapter;

    PdfLongClickListener(PdfPageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean onLongClick(View view) {
        // toggleInfoBar always returns false, so the long click is never consumed.
        return this.adapter.toggleInfoBar();
    }
}
