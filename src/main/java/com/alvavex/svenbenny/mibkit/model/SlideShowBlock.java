/*
 * A paging slideshow item: createView builds a ViewPager over a copy of the blocks and remembers
 * it, and start() schedules on that pager a runnable that moves one page per interval and reposts
 * itself. start() needs createView to have run first, because it uses the remembered pager. The
 * parcel carries the shared fields, the nested blocks, both flags as ints and the interval.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowPagerAdapter;

import java.util.ArrayList;

/**
 * Blocks shown one at a time; with autoStart they advance every interval ms, and with loop the
 * last is followed by the first.
 */
public class SlideShowBlock extends AbstractBlockItem {
    /**
     * Each nested block is a full Block with its own items, parsed by the same code.
     */
    public ArrayList<Block> blocks = new ArrayList<>();
    public boolean autoStart;
    public boolean loop;
    /**
     * By default, three seconds pass between pages.
     */
    public int interval = 3000;

    /** The pager createView made last; start() advances it. */
    private ViewPager view;

    /**
     * Reposts itself after each move, so it keeps going while a next position exists; when there
     * is none it neither moves nor reposts, which ends the run.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            // Example: at item 2 of an adapter with 5 items, next is 3, so the pager moves and the
            // runnable posts again; at item 4, next is 5 and the run ends.
            int next = view.getCurrentItem() + 1;
            if (next < view.getAdapter().getCount()) {
                view.setCurrentItem(next);
                view.postDelayed(this, interval);
            }
        }
    };

    public SlideShowBlock() {
    }

    /**
     * A pager of the blocks, paging on past the last to the first when loop is set.
     */
    @Override
    public View createView(Context context) {
        SlideShowPagerAdapter adapter = new SlideShowPagerAdapter(context, this);
        // The adapter gets its own copy of the list, so later changes to blocks do not reach a
        // pager already made; realCount is the actual number of blocks.
        adapter.blocks = new ArrayList<>(blocks);
        adapter.realCount = blocks.size();
        adapter.setLooping(loop);
        view = new ViewPager(context);
        view.setAdapter(adapter);
        return view;
    }

    /**
     * Shows the next block every interval ms, up to the last unless looping.
     */
    public void start() {
        // Removing any pending advance first keeps repeated start() calls from running two timers
        // at once.
        view.removeCallbacks(advance);
        view.postDelayed(advance, interval);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeItem(dest, flags);
        dest.writeTypedList(blocks);
        // Booleans are written as 1 or 0 and read back with != 0.
        dest.writeInt(autoStart ? 1 : 0);
        dest.writeInt(loop ? 1 : 0);
        dest.writeInt(interval);
    }

    public static final Creator<SlideShowBlock> CREATOR = new Creator<SlideShowBlock>() {
        public SlideShowBlock createFromParcel(Parcel in) {
            SlideShowBlock item = new SlideShowBlock();
            item.readItem(in);
            // Read with Block.CREATOR to match writeTypedList, which writes no class names.
            in.readTypedList(item.blocks, Block.CREATOR);
            item.autoStart = in.readInt() != 0;
            item.loop = in.readInt() != 0;
            item.interval = in.readInt();
            return item;
        }

        public SlideShowBlock[] newArray(int size) {
            return new SlideShowBlock[size];
        }
    };
}
