/*
 * Lists page thumbnails for a PDF in a RecyclerView strip beside a PdfViewPager. The item count
 * comes from the files found in the thumbnails folder, while each row decodes the file named by
 * its zero-based position in that folder. Tapping a thumbnail goes through PageClickListener,
 * which updates selectedPosition here and then moves the pager, so the strip and the pager show
 * the same page.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.views.PdfViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public final class PdfScrubberAdapter extends RecyclerView.Adapter {
    private String thumbnailDir;
    private String sourceName;
    /**
     * Null when the thumbnails folder is missing or unreadable, which getItemCount turns into an
     * empty list.
     */
    File[] thumbnailFiles;
    Context context;
    int selectedPosition = 0;
    PdfViewPager pager;

    public PdfScrubberAdapter(Context context, String basePath, PdfViewPager viewPager, String sourceName) {
        this.context = context;
        this.thumbnailDir = basePath + "/thumbnails";
        this.pager = viewPager;
        this.sourceName = sourceName;
        // The folder is listed only once here, so files added to it later are not counted by this
        // instance.
        this.thumbnailFiles = new File(this.thumbnailDir).listFiles();
    }

    public final void setSelectedPosition(int i) {
        // Both the old and the new position are redrawn so the highlight moves: with
        // selectedPosition 2 and i 5, rows 2 and 5 rebind and only row 5 gets the selected
        // background.
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = i;
        notifyItemChanged(this.selectedPosition);
    }

    @Override
    public final int getItemCount() {
        return this.thumbnailFiles == null ? 0 : this.thumbnailFiles.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ThumbnailHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pdf_scrubber_view, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ThumbnailHolder thumbnailHolder = (ThumbnailHolder) viewHolder;
        // Thumbnails are read synchronously by position, e.g. position 0 reads
        // "<basePath>/thumbnails/0", so each file has to be named by its index with no extension.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + this.thumbnailDir + "/" + position, null, null);
        thumbnailHolder.pageNumber.setText("Page " + (position + 1));
        thumbnailHolder.pageImage.setImageBitmap(bitmap);
        Glide.with(this.context).load(bitmap).into(thumbnailHolder.pageImage);
        if (position == this.selectedPosition) {
            thumbnailHolder.itemLayout.setBackground(this.context.getDrawable(R.drawable.pdf_scrubber_view));
        } else {
            thumbnailHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.solid_grey_220));
        }
        // A fresh listener on each bind keeps the click tied to the position this holder now
        // shows.
        thumbnailHolder.pageImage.setOnClickListener(new PageClickListener(this, position));
    }

    public static final class ThumbnailHolder extends RecyclerView.ViewHolder {
        private ImageView pageImage;
        private TextView pageNumber;
        LinearLayout itemLayout;

        public ThumbnailHolder(View view) {
            super(view);
            this.pageImage = (ImageView) view.findViewById(R.id.pdf_scrubber_thumbnail_img);
            this.pageNumber = (TextView) view.findViewById(R.id.pdf_page_number);
            this.itemLayout = (LinearLayout) view.findViewById(R.id.pdf_adapter_item);
        }
    }
}
