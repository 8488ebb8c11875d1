/*
 * A plain ViewPager subtype with the two constructors used from code and by layout inflation; it
 * changes no behaviour.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of a PDF issue's pages (layout pdf_view).
 */
public class PdfViewPager extends ViewPager {

    public PdfViewPager(Context context) {
        super(context);
    }

    public PdfViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
