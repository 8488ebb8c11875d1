package com.alvavex.svenbenny.mibkit.adapters;

import android.view.View;
import android.widget.ImageView;

/**
 * Adds or removes the bookmark of the current pdf page.
 */
final class PdfBookmarkClickListener implements View.OnClickListener {
    private final PdfPageAdapter adapter;
    private final ImageView icon;

    @Override
    public final void onClick(View v) {
        PdfPageAdapter pdfAdapter = adapter;
        ImageView bookmarkIcon = icon;

        if (pdfAdapter.listener != null) {
            // Alpha is the bookmark state set in instantiateItem; the page is the icon's own tag.
            String currentPageKey = String.valueOf(bookmarkIcon.getTag());
            if (bookmarkIcon.getAlpha() == 0.0f) {

                String bookmarkTitle = pdfAdapter.title + ", page " + currentPageKey;

                // currentPageKey only ever holds a decimal number, so Integer.valueOf does not
                // throw.
                pdfAdapter.listener.addBookmark(pdfAdapter.pdfDirectory, currentPageKey, bookmarkTitle, Integer.valueOf(currentPageKey), 2, "pdf", true);
                bookmarkIcon.setAlpha(1.0f);
            } else {
                pdfAdapter.listener.removeBookmark(pdfAdapter.pdfDirectory, currentPageKey);
                bookmarkIcon.setAlpha(0.0f);
            }
        }
    }

    PdfBookmarkClickListener(PdfPageAdapter adapter, ImageView icon) {
        this.adapter = adapter;
        this.icon = icon;

    }
}
