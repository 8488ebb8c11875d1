package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.interfaces.MibkitCallbacks;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import de.greenrobot.event.EventBus;

/**
 * Pager adapter for the pdf viewer. Renders the pages to images or handles if the images are already converted.
 *
 */
public class PdfPageAdapter extends PagerAdapter {
    /**
     * Position of the page shown (set again once the pager has built its neighbours), as a
     * string, starting at "0". The render refresh uses it.
     */
    public String currentPageKey = "0";
    public String pdfDirectory;
    public String title; // Attribute Title, needs to have the Mag title for naming conventions of the bookmarks
    public RenderPagesTask renderTask;
    static String TAG = "PdfPageAdapter";
    MibkitCallbacks listener;

    private Context context;

    private LayoutInflater inflater;

    private RecyclerView recyclerView;

    private File[] files;

    private View currentView;

    private DisplayImageOptions displayOptions;

    private int pageCount;
    private PdfRenderer renderer;
    private PdfRenderer.Page page;
    private ParcelFileDescriptor fileDescriptor;

    /**
     * -----------------------------------------
     *  -- 1. CONSTRUCTOR
     * -----------------------------------------
     * @param context context of the activity
     * @param pdfDirectory pdf directory containing the folders with the pages
     * @param recyclerView recyclerview component of the recyclerview.
     * @param title title of the mag
     * @param listener callbacks to core
     */
    public PdfPageAdapter(Context context, String pdfDirectory, RecyclerView recyclerView, String title, MibkitCallbacks listener, PdfRenderer renderer, PdfRenderer.Page page, ParcelFileDescriptor fileDescriptor) {
        this.context = context;
        this.pdfDirectory = pdfDirectory;
        this.recyclerView = recyclerView;
        this.title = title;
        this.inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // pdfDirectory must be an existing directory. listFiles returns null otherwise, and
        // files.length below would throw.
        this.files = new File(pdfDirectory).listFiles();
        this.listener = listener;
        this.renderer = renderer;
        this.page = page;
        this.fileDescriptor = fileDescriptor;



        // -- get a beautiful loader
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.clearDiscCache();
        imageLoader.clearDiskCache();

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.imageScaleType(ImageScaleType.NONE_SAFE);
        this.displayOptions = builder.build();

        // -- sets the page count. if the page count is not equal to the size of all image files, means if images are missing,
        // they have to be rendered
        if (renderer != null) {
            // The listing is taken to hold two entries besides the page images, so files.length -
            // 2 is the image count. Example: 12 entries give 10 images, and a 14-page document
            // starts the render task. More images than pages starts nothing.
            if (this.files.length - 2 != renderer.getPageCount()) {
                if (this.files.length - 2 < renderer.getPageCount()) {
                    this.renderTask = new RenderPagesTask();
                    this.renderTask.execute();
                }
            }
            // The count comes from the renderer even while rendering runs. Pages without an image
            // file show their thumbnail meanwhile.
            this.pageCount = renderer.getPageCount();

        } else {
            // Without a renderer, only the image files define the page count.
            this.pageCount = this.files.length - 2;
        }
    }

    /** The key of the page shown, for bookmarking it from outside the pager (FavoritesDialog). */
    public String getPageId() {
        return currentPageKey;
    }

    /** Shows the bookmark states again once the favourites service has taken the change just sent to it. */
    public void refreshFavorites() {
        recyclerView.post(this::notifyDataSetChanged);
    }

    /**
     * - returns the number of pages
     * @return
     */
    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Callback, when the creation of the new item is finished - its use to know which view is the current
     * @param container viewgroup
     * @param position  index of the page
     * @param object    the object in the iteration
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position,
                               Object object) {
        super.setPrimaryItem(container, position, object);

        currentView = (View)object;
        currentPageKey = String.valueOf(position);
    }

    /**
     * -----------------------------------------
     *  -- 4. METHOD FOR RENDERING THE IMAGES
     *  --  renders the missing pages to image files
     * -----------------------------------------
     */
    public final class RenderPagesTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Renders the pages that are missing in the directory and saves them as PNG files.
         * @return false if a page could not be written, otherwise true
         */
        private Boolean renderPages() {
            // Starts at files.length - 3, one below the image count. With 12 entries (images 0 to
            // 9) it begins at 9, so image 9 is written again before pages 10 to 13.
            for (int i = Math.max(files.length - 3, 0); i < renderer.getPageCount(); i++) {
                // -- check if the task has been cancelled
                if (isCancelled())
                    return true;
                // PdfRenderer allows only one open page at a time, so each page is closed at the
                // end of its pass.
                page = renderer.openPage(i);
                int height;
                int width;

                Bitmap bitMap;
                try {
                    // PDF sizes are in points (1/72 inch); scaling by densityDpi / 72 gives device
                    // pixels. Example: 612 pt at 480 dpi gives 612 * 480 / 72 = 4080 px.
                    // Multiplying first keeps integer division from truncating the ratio.
                    width = (page.getWidth() * context.getResources().getDisplayMetrics().densityDpi / 72);
                    height = (page.getHeight() * context.getResources().getDisplayMetrics().densityDpi / 72);

                    bitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    // If the full-density bitmap does not fit, the page is rendered at one pixel
                    // per point instead, e.g. 612 x 792.
                    System.gc();
                    bitMap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                }

                // A null clip and a null transform render the whole page scaled to the bitmap.
                page.render(bitMap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // Files are named by page index alone, matching the name instantiateItem looks
                // for.
                File targetFile = new File(pdfDirectory + "/" + i);

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                    // PNG ignores the quality argument.
                    bitMap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    // A failed write ends rendering with false, and the remaining pages are not
                    // rendered; the page is closed first, so the renderer can be closed.
                    page.close();
                    return false;
                } catch (IOException e) {
                    page.close();
                    return false;
                }

                // Progress carries the index of the page just written.
                publishProgress(i);
                page.close();
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            return renderPages();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            try {
                // Renderer and descriptor are closed once the task ends, whatever the result, so
                // no further page can be rendered afterwards.
                renderer.close();
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This step runs only when every page was written.
            if (result)
                FileUtils.deleteQuietly(new File(pdfDirectory + "/data"));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Only the page matching currentPageKey triggers a refresh. Because getItemPosition
            // returns POSITION_NONE, all pages are rebuilt and pick up the new file.
            if (values[0].equals(Integer.valueOf(currentPageKey))) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * -----------------------------------------
     *  -- 2. INSTANTIATE ITEM
     * -----------------------------------------
     * @param container ViewGroup
     * @param position  position of the page
     * @return Object and new View, according to which page the user is on.
     * Loads the rendered page image if it exists, otherwise the thumbnail of the page is shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = inflater.inflate(R.layout.pdf_item, container,
                false);

        final TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.pdf_img);

        imageView.setTag(Integer.valueOf(position));

        final ImageView bookmarkIcon = (ImageView) itemView.findViewById(R.id.pdf_bookmark_icon);

        bookmarkIcon.setTag(Integer.valueOf(position));

        final LinearLayout progressView = (LinearLayout) itemView.findViewById(R.id.progress_download_view);

        final TextView progressText = (TextView) itemView.findViewById(R.id.pdf_item_progress_txt);

        // This is set on every instantiation, including off-screen neighbours.
        currentPageKey = String.valueOf(position);

        // -- set bookmark icon
        int pageNo = (Integer) bookmarkIcon.getTag();

        // Icon alpha doubles as the bookmark state: 1 when bookmarked, 0 when not.
        // PdfBookmarkClickListener reads it back. Without a listener, every page shows as not
        // bookmarked.
        if (listener != null && listener.isBookmarked(this.pdfDirectory, String.valueOf(pageNo)))
            bookmarkIcon.setAlpha(1.0f);
        else
            bookmarkIcon.setAlpha(0.0f);

        int imagePosition = (Integer) imageView.getTag();
        // check if the pdf image exist in the directory
        File imageFile = new File(pdfDirectory + "/" + imagePosition);
        // A page without its image shows its thumbnail and the downloading text. The render task's
        // refresh replaces it once the file exists.
        if (imageFile.exists()) {
            // -- if it does
            progressText.setText("Loading ...");
            ImageLoader.getInstance().displayImage("file://" + pdfDirectory + "/" + imagePosition, imageView, this.displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                /**
                 * Was Loading started, start showing progress
                 */
                @Override
                public final void onLoadingStarted(String imageUri, View view) {
                    progressView.setVisibility(View.VISIBLE);
                }

                /**
                 * If the loading has failed, fall back to the thumbnail
                 */
                @Override
                public final void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    ImageLoader.getInstance().displayImage("file://" + pdfDirectory + "/thumbnails/" + position, imageView);
                    progressView.setVisibility(View.GONE);
                }

                /**
                 * Success! Hide the progress view
                 */
                @Override
                public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    progressView.setVisibility(View.GONE);
                }
            });
        } else {
            progressText.setText("Downloading ...");
            progressView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + pdfDirectory + "/thumbnails/" + position, imageView);
        }
        // The bookmark listener acts on this page (the icon's tag), the long click on the adapter.
        bookmarkIcon.setOnClickListener(new PdfBookmarkClickListener(this, bookmarkIcon));

        imageView.setOnLongClickListener(new PdfLongClickListener(this));

        // Index 0 places the item below any views already in the container.
        container.addView(itemView, 0);

        return itemView;
    }


    /**
     * -----------------------------------------
     *  -- 3. TOGGLE INFO BAR
     * -----------------------------------------
     * Show or hide the info bar.
     */
    final boolean toggleInfoBar() {
        Animation anim;

        if (recyclerView.getVisibility() == View.VISIBLE) { // -- if bars are visible
            anim = AnimationUtils.loadAnimation(context, R.anim.slide_down);

            recyclerView.startAnimation(anim);

            recyclerView.setVisibility(View.GONE);

        } else { // -- set visible

            recyclerView.setVisibility(View.VISIBLE);

            anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);

            recyclerView.startAnimation(anim);
        }

        // The event is posted on every toggle, in both directions.
        LongPressEvent evt = new LongPressEvent();
        evt.isPdfImageLongPress = true;
        EventBus.getDefault().post(evt);

        // Returning false leaves the long click unconsumed; PdfLongClickListener passes this value
        // on.
        return false;
    }


    // -- destroying the items, if they are not visible anymore
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the pdf_item root to be a RelativeLayout; any other root throws
        // ClassCastException.
        RelativeLayout view = (RelativeLayout) object;
        container.removeView(view);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE lets the render task's notifyDataSetChanged recreate every page, so new
        // images are picked up.
        return POSITION_NONE;
    }
}
