/*
 * Builds the paged PDF viewer for one issue and keeps its pages, its thumbnail scrubber and the
 * event bus in step. createView inflates the layout and opens the file at the issue GUID plus
 * "/data" read-only through a PdfRenderer. It hands the renderer and descriptor to a
 * PdfPageAdapter on the pager and sets up a horizontal scrubber list at the same start position.
 * Afterwards the pager calls onPageSelected, which records currentPage, posts a
 * VerticalSelectedEvent and moves the scrubber. createView must run before the other methods,
 * which dereference the adapter and views it sets.
 */
package com.alvavex.svenbenny.mibkit.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.alvavex.svenbenny.mibkit.adapters.PdfPageAdapter;
import com.alvavex.svenbenny.mibkit.adapters.PdfScrubberAdapter;
import com.alvavex.svenbenny.mibkit.analytics.IssueIdParser;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.interfaces.MibkitCallbacks;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.views.PdfViewPager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * PdfPageController creates / manages components related to pdf pages
 * such as view-pager, adapter, scrubber view and it's adapter
 * also listens to scroll events and updates the appropriate views to keep them in sync
 */

public final class PdfPageController implements ViewPager.OnPageChangeListener{
    /**
     * Read only in createView, so changing it afterwards does not show or hide the scrubber.
     */
    private boolean scrubberVisible;
    private RecyclerView scrubberView;
    private String filePath;

    private LinearLayoutManager scrubberLayoutManager;
    private PdfScrubberAdapter scrubberAdapter;
    PdfPageAdapter adapter;
    ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    /**
     * Appended to the issue GUID to form the file path, so GUID "abc" opens "abc/data".
     */
    private String dataSuffix = "/data";
    /**
     * Page last selected; set to the start position in createView and updated on each page
     * selection.
     */
    public int currentPage = 0;
    PdfRenderer.Page page = null;

    public PdfPageController(boolean shouldShowScrubber) {
        scrubberVisible = shouldShowScrubber;
    }

    public final View createView(Fragment fragment, MibkitCallbacks mibkitCallbacks,
                                 String mIssueGUID, String actualUrl, int mPosition) {

        LayoutInflater layoutInflater = fragment.getLayoutInflater(null);
        filePath = mIssueGUID + dataSuffix;
        View view = layoutInflater.inflate(R.layout.pdf_view, null);

        PdfViewPager pager = (PdfViewPager) view.findViewById(R.id.pdf_view_pager);

        try {
            fileDescriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            // Create a new PdfRenderer to process pdf file.
            if(fileDescriptor != null) {
                pdfRenderer = new PdfRenderer(fileDescriptor);
            }

        } catch (IOException e) {
            // On failure the trace is only printed; pdfRenderer keeps its earlier value (null on a
            // first call), and that is what the adapter receives.
            e.printStackTrace();
        }

        // Announce the initially shown page as the selected vertical
        VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
        verticalSelectedEvent.mPosition = mPosition;
        verticalSelectedEvent.mIssueGUID = mIssueGUID;
        verticalSelectedEvent.isPdfContent = true;
        EventBus.getDefault().post(verticalSelectedEvent);

        // Look up the scrubber view
        scrubberView = (RecyclerView) view.findViewById(R.id.pdf_scrubber_view);

        // Show or hide the scrubber view
        if (scrubberVisible) {
            scrubberView.setVisibility(View.VISIBLE);
        } else {
            scrubberView.setVisibility(View.GONE);
        }

        adapter = new PdfPageAdapter(fragment.getActivity(), mIssueGUID, scrubberView, actualUrl, mibkitCallbacks, pdfRenderer, page, fileDescriptor);
        pager.setAdapter(adapter);

        pager.setCurrentItem(mPosition);
        currentPage = mPosition;
        // Registered only after setCurrentItem, so the start position is not reported through
        // onPageSelected; createView posts that event itself above.
        pager.addOnPageChangeListener(this);

        scrubberAdapter = new PdfScrubberAdapter(fragment.getActivity(), mIssueGUID, pager, IssueIdParser.parse(mIssueGUID));
        // Highlights the starting thumbnail; onPageSelected moves the highlight on later changes.
        scrubberAdapter.setSelectedPosition(mPosition);
        scrubberView.setHasFixedSize(true);

        // Horizontal and not reversed, so thumbnails run left to right in page order.
        scrubberLayoutManager = new LinearLayoutManager(fragment.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        scrubberView.setLayoutManager(scrubberLayoutManager);
        scrubberView.setAdapter(scrubberAdapter);

        // We are scrolling to the default page position that was set before
        scrubberView.scrollToPosition(mPosition);

        return view;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Called by the pager for each newly selected page; keeps currentPage, bus listeners and the
     * scrubber's highlight and scroll position in step with it.
     */
    @Override
    public final void onPageSelected(int position) {
        currentPage = position;
        VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
        verticalSelectedEvent.mPosition = position;
        // The bare issue GUID (the adapter's directory), as in the event sent by createView.
        verticalSelectedEvent.mIssueGUID = adapter.pdfDirectory;
        verticalSelectedEvent.isPdfContent = true;
        EventBus.getDefault().post(verticalSelectedEvent);

        scrubberAdapter.setSelectedPosition(position);
        scrubberView.scrollToPosition(position);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {}



    /**
     * Cancels the adapter's current render task if there is one; adapter is null until createView
     * has run.
     */
    public final void cancelRendering(){
        if(adapter.renderTask != null) {
            adapter.renderTask.cancel(true);
        }
    }


    /**
     * Anything but GONE counts as shown, so INVISIBLE would report true; createView only ever sets
     * VISIBLE or GONE.
     */
    public final boolean isScrubberShown() {
        return scrubberView.getVisibility() != View.GONE;
    }





}
