/*
 * Click handler tied to one thumbnail position: a click marks that position selected in the
 * scrubber adapter, then moves the adapter's pager to the same page.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.view.View;

final class PageClickListener implements View.OnClickListener {
    private int position;
    private PdfScrubberAdapter adapter;

    PageClickListener(PdfScrubberAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.setSelectedPosition(this.position);
        this.adapter.pager.setCurrentItem(this.position);
    }
}
