/*
 * Feeds a ViewPager with one framed view per Block of a slideshow, and can loop by reporting
 * Integer.MAX_VALUE pages and wrapping positions onto the block list. Callers fill blocks and
 * realCount directly; setLooping and setTargetCount then refresh the pager, and in looping mode
 * that refresh appends repeated blocks. Whenever the primary page changes, a
 * SlideShowVisibilityEvent is posted on the default EventBus.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.cache.BitmapCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SlideShowPagerAdapter extends PagerAdapter {
    private final Context context;
    private final SlideShowBlock slideShowBlock;
    /**
     * Must be set before looping is turned on, since notifyDataSetChanged reads it without a null
     * check while looping.
     */
    public ArrayList<Block> blocks = null;
    private final DisplayImageOptions displayOptions;
    private boolean looping = false;
    int lastPosition = -1;

    /**
     * Number of distinct blocks, set by the caller; it stays fixed while blocks grows with the
     * copies made for looping.
     */
    public int realCount = 0;
    private int targetCount = 0;

    public SlideShowPagerAdapter(Context context, SlideShowBlock slideShowBlock) {
        this.context = context;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Images are kept in the memory cache only and drawn without scaling.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.imageScaleType(ImageScaleType.NONE);
        this.displayOptions = builder.build();
        this.slideShowBlock = slideShowBlock;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
        notifyDataSetChanged();
    }

    public final void setTargetCount(int i) {
        this.targetCount = i;
        notifyDataSetChanged();
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int position) {
        FrameLayout frameLayout = new FrameLayout(this.context.getApplicationContext());
        // The modulo maps the large looping positions back onto the list, e.g. position 7 with 3
        // blocks shows block 1.
        Block block = this.blocks.get(position % this.blocks.size());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(block.width, block.height);
        // The block's offsets shift it right and down, on top of its left and top margins.
        layoutParams.setMargins(block.marginLeft + block.offsetX, block.marginTop + block.offsetY, block.marginRight, block.marginBottom);
        BitmapCache.addBlockView(this.context, frameLayout, block, layoutParams, 1.0f, this.displayOptions, null);
        viewGroup.addView(frameLayout);
        return frameLayout;
    }

    @Override
    public final void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        viewGroup.removeView((View) obj);
    }

    @Override
    public final int getCount() {
        if (this.looping) {
            if (this.blocks != null) {
                return Integer.MAX_VALUE;
            }
        } else if (this.blocks != null) {
            return this.blocks.size();
        }
        return 0;
    }

    public final int getRealCount() {
        if (this.blocks == null) {
            return 0;
        }
        return this.realCount;
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public final void setPrimaryItem(ViewGroup viewGroup, int position, Object obj) {
        super.setPrimaryItem(viewGroup, position, obj);
        if (this.blocks == null) {
            return;
        }
        // lastPosition starts at -1, so the first primary page always posts an event, and repeated
        // calls for the same page post nothing.
        if (this.lastPosition != position) {
            this.lastPosition = position;
            EventBus.getDefault().post(new SlideShowVisibilityEvent(this.slideShowBlock, position, viewGroup));
        }
    }

    @Override
    public final void notifyDataSetChanged() {
        // When looping, pads the list with copies of its first blocks towards targetCount.
        if (this.looping && this.blocks.size() < this.targetCount) {
            // Example: realCount 3 and targetCount 10 with 3 blocks give 3 repeats, which append 9
            // entries for 12 in all; indices past the original end read copies just appended, so
            // the pattern keeps repeating. realCount must be nonzero here.
            int size = this.realCount;
            int repeats = this.targetCount / size;
            for (int index = 0; index < repeats * size; index++) {
                this.blocks.add(this.blocks.get(index));
            }
        }
        super.notifyDataSetChanged();
    }
}
