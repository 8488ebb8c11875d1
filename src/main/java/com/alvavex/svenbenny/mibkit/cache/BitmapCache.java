/*
 * Keeps a static, process-wide map from item path to softly held bitmap, and builds the views of a
 * block. Image items get an ImageView filled by the image loader, whose completion callback stores
 * the bitmap under the item's path. Other items build their own view. Every read and write of the
 * map is synchronized on the class.
 */
package com.alvavex.svenbenny.mibkit.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.utils.PageController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The block images the reader has loaded, by file path, held softly: an entry can come back null
 * once memory ran short.
 */
public final class BitmapCache {

    /**
     * A key stays after the garbage collector clears its bitmap, so contains can return true while
     * get returns null.
     */
    private static final Map<String, SoftReference<Bitmap>> CACHE = new HashMap<>();

    private BitmapCache() {
    }

    public static synchronized boolean contains(String path) {
        return CACHE.containsKey(path);
    }

    public static synchronized Bitmap get(String path) {
        SoftReference<Bitmap> bitmap = CACHE.get(path);
        return bitmap == null ? null : bitmap.get();
    }

    private static synchronized void put(String path, Bitmap bitmap) {
        CACHE.put(path, new SoftReference<>(bitmap));
    }

    /**
     * Adds a view of each of the block's items to frame, with params: images load through the
     * image loader (with options, scaled by scale) into this cache; the others make their own.
     */
    public static void addBlockView(Context context, FrameLayout frame, Block block, FrameLayout.LayoutParams params,
                                    float scale, DisplayImageOptions options, PageController controller) {
        // Every view gets a copy of params with its width and height scaled; for example, 200 by
        // 150 at scale 1.5 becomes 300 by 225.
        FrameLayout.LayoutParams scaled = new FrameLayout.LayoutParams(params);
        scaled.width = Math.round(params.width * scale);
        scaled.height = Math.round(params.height * scale);
        for (final AbstractBlockItem item : block.items) {
            // Image items always get a new ImageView. When createView returns null, that item adds
            // nothing to the frame.
            View view = item instanceof ImageBlock ? new ImageView(context) : item.createView(context);
            if (item instanceof ImageBlock) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                // The load is asynchronous: the view is added empty now and filled when the loader
                // finishes. The image is read from item.getFile(), while the cache key is
                // item.path.
                ImageLoader.getInstance().displayImage(Uri.fromFile(item.getFile()).toString(), (ImageView) view, options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View imageView, Bitmap bitmap) {
                                // Only a successful load reaches the cache; a failed or cancelled
                                // load stores nothing.
                                put(item.path, bitmap);
                            }
                        });
            }
            if (view != null) {
                // Each view gets its own params object, because a view keeps the params it is
                // given and a shared one would tie all the views together.
                frame.addView(view, new FrameLayout.LayoutParams(scaled));
            }
        }
    }
}
