/*
 * Supplies Gallery cells that show one thumbnail for each vertical of an MIBIssue, all sized to
 * the default scrubber preview dimensions. For each cell, getView builds the thumbnail path from
 * the issue's root path, the vertical id and the screen orientation, applies the issue's path
 * variant, and falls back to another path from ParcelUtils when that file is missing. The decoded
 * bitmap is optionally cropped to the page ratio and, when the vertical's overlay key matches an
 * overlay, drawn under that overlay's PNG before Glide puts it in the view. When no thumbnail
 * decodes, a text placeholder is shown instead.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.ParcelUtils;

import java.io.File;

public final class ScrubberThumbnailAdapter extends BaseAdapter {
    /**
     * Shared by every cell, so all scrubber cells take the same fixed width and height.
     */
    private Gallery.LayoutParams layoutParams;
    private int previewHeight;
    private int previewWidth;
    private MIBIssue issue;

    @Override
    public final Object getItem(int position) {
        // No item objects are exposed; getItemId returns the position itself.
        return null;
    }

    public ScrubberThumbnailAdapter(Resources resources, MIBIssue issue) {
        this.previewHeight = (int) resources.getDimension(R.dimen.default_scrubber_preview_height);
        this.previewWidth = (int) resources.getDimension(R.dimen.default_scrubber_preview_width);
        this.layoutParams = new Gallery.LayoutParams(this.previewWidth, this.previewHeight);
        this.issue = issue;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getCount() {
        // One cell per vertical, in the order of issue.verticals.
        return this.issue.verticals.size();
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled view is reused as it is, which is why both result branches below set the
        // visibility of the image and the text on every call.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.scrubber_thumbnail, null);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.scrubber_thumbnail);
        TextView textView = (TextView) view.findViewById(R.id.scrubber_no_thumbnail_text);
        Context context = view.getContext();
        // Portrait (Configuration.ORIENTATION_PORTRAIT) selects the "_stwt" files. Every other
        // orientation uses "_stlwt".
        int orientation = context.getResources().getConfiguration().orientation;
        String rootPath = this.issue.rootPath;
        String verticalId = this.issue.verticals.get(position).id;
        Bitmap thumbnail;
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(rootPath).append(File.separator).append("verticals").append(File.separator).append(verticalId).append(File.separator).append("thumbnails").append(File.separator).append(verticalId).append(orientation == Configuration.ORIENTATION_PORTRAIT ? "_stwt_00.jpg" : "_stlwt_00.jpg");
        String thumbnailPath = pathBuilder.toString();
        // The same variant is later applied to the overlay path, so the thumbnail and the overlay
        // come from matching variants.
        String variant = ParcelUtils.getPathVariant(this.issue.primaryVariant, this.issue.secondaryVariant);
        String resolvedPath = ParcelUtils.applyPathVariant(thumbnailPath, variant);
        // A missing variant file falls back to the path that ParcelUtils.getFallbackPath derives
        // with argument 4; if that path also fails to decode, thumbnail is null and the
        // placeholder text shows.
        if (new File(resolvedPath).exists()) {
            thumbnail = BitmapFactory.decodeFile(resolvedPath);
        } else {
            thumbnail = BitmapFactory.decodeFile(ParcelUtils.getFallbackPath(resolvedPath, 4));
        }
        if (thumbnail != null) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // Square thumbnails are cropped horizontally to the page's width/height ratio.
            int cropInset;
            // This is integer division: the ratio counts as 1 for any width from the height up to
            // just under twice the height, so 300 by 200 gives 1 and is cropped, while 200 by 300
            // gives 0 and is not.
            if (!this.issue.cropThumbnails || thumbnail.getWidth() / thumbnail.getHeight() != 1) {
                cropInset = 0;
            } else {
                float widthRatio = ((float) this.issue.pageWidth) / this.issue.pageHeight;
                // Example: a thumbnail 400 pixels wide with pages of 768 by 1024 gives a ratio of
                // 0.75; 400 minus 300 is 100, and half of that leaves an inset of 50 on each side.
                cropInset = (int) (((float) ((int) (thumbnail.getWidth() - thumbnail.getWidth() * widthRatio))) * 0.5f);
            }
            if (this.issue.overlays == null || this.issue.overlays.size() <= 0) {
                Bitmap cropped;
                if (!this.issue.cropThumbnails || thumbnail == null) {
                    cropped = thumbnail;
                } else {
                    int width = thumbnail.getWidth();
                    int height = thumbnail.getHeight();
                    // Source and destination are the same rectangle, so the middle strip is copied
                    // in place into a full-size bitmap and the inset strips on each side stay
                    // undrawn.
                    Rect rect = new Rect(cropInset, 0, width - cropInset, height);
                    cropped = Bitmap.createBitmap(width, height, thumbnail.getConfig());
                    new Canvas(cropped).drawBitmap(thumbnail, rect, rect, null);
                }
                // Disk caching is off for these in-memory bitmaps, and thumbnail(0.25f) lets Glide
                // show a quarter-size version first.
                Glide.with(context).load(cropped).apply(new RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(false)).thumbnail(0.25f).into(imageView);
            } else {
                int overlayIndex = 0;
                String overlayId = null;
                // Takes the first overlay whose key equals this vertical's overlayKey; a vertical
                // with no key never matches.
                while (overlayIndex < this.issue.overlays.size()) {
                    if (this.issue.verticals.get(position).overlayKey != null && this.issue.verticals.get(position).overlayKey.equals(this.issue.overlays.get(overlayIndex).key)) {
                        overlayId = this.issue.overlays.get(overlayIndex).id;
                        break;
                    }
                    overlayIndex++;
                }
                // A vertical with no matching overlay is handled the same way as an issue without
                // overlays.
                if (overlayId == null) {
                    Bitmap cropped;
                    if (!this.issue.cropThumbnails || thumbnail == null) {
                        cropped = thumbnail;
                    } else {
                        int width = thumbnail.getWidth();
                        int height = thumbnail.getHeight();
                        Rect rect = new Rect(cropInset, 0, width - cropInset, height);
                        cropped = Bitmap.createBitmap(width, height, thumbnail.getConfig());
                        new Canvas(cropped).drawBitmap(thumbnail, rect, rect, null);
                    }
                    Glide.with(context).load(cropped).apply(new RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(false)).thumbnail(0.25f).into(imageView);
                } else {
                    StringBuilder overlayPathBuilder = new StringBuilder();
                    // Overlay thumbnails sit under the overlay's own vertical folder and use a
                    // .png name with the same orientation suffix.
                    overlayPathBuilder.append(this.issue.rootPath).append(File.separator).append("verticals").append(File.separator).append(overlayId).append(File.separator).append("thumbnails").append(File.separator).append(overlayId).append(orientation == Configuration.ORIENTATION_PORTRAIT ? "_stwt_00.png" : "_stlwt_00.png");
                    String overlayThumbnailPath = overlayPathBuilder.toString();
                    String overlayPath = ParcelUtils.applyPathVariant(overlayThumbnailPath, variant);
                    Bitmap overlay;
                    if (new File(overlayPath).exists()) {
                        overlay = BitmapFactory.decodeFile(overlayPath);
                    } else {
                        overlay = BitmapFactory.decodeFile(ParcelUtils.getFallbackPath(overlayPath, 4));
                    }
                    // If either bitmap fails to decode, nothing is loaded and the image view keeps
                    // whatever it held before.
                    if (!(thumbnail == null || overlay == null)) {
                        // The canvas takes the larger of the two sizes, while cropInset still
                        // comes from the thumbnail width; the overlay is drawn after the thumbnail
                        // so it lands on top.
                        int width = Math.max(thumbnail.getWidth(), overlay.getWidth());
                        int height = Math.max(thumbnail.getHeight(), overlay.getHeight());
                        Rect rect = new Rect(cropInset, 0, width - cropInset, height);
                        Bitmap combined = Bitmap.createBitmap(width, height, overlay.getConfig());
                        Canvas canvas = new Canvas(combined);
                        canvas.drawBitmap(thumbnail, rect, rect, null);
                        canvas.drawBitmap(overlay, rect, rect, null);
                        Glide.with(context).load(combined).apply(new RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(false)).thumbnail(0.25f).into(imageView);
                    }
                }
            }
        } else {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
        // Applied on every call so that both recycled and newly inflated views get the shared cell
        // size.
        view.setLayoutParams(this.layoutParams);
        return view;
    }
}
