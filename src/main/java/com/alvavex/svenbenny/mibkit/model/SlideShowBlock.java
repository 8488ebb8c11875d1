package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * Blocks shown one at a time; with autoStart they advance every interval ms, and with loop the
 * last is followed by the first.
 */
public class SlideShowBlock extends AbstractBlockItem {
    public ArrayList<Block> blocks = new ArrayList<>();
    public boolean autoStart;
    public boolean loop;
    public int interval = 3000;

    public SlideShowBlock() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeItem(dest, flags);
        dest.writeTypedList(blocks);
        dest.writeInt(autoStart ? 1 : 0);
        dest.writeInt(loop ? 1 : 0);
        dest.writeInt(interval);
    }

    public static final Creator<SlideShowBlock> CREATOR = new Creator<SlideShowBlock>() {
        public SlideShowBlock createFromParcel(Parcel in) {
            SlideShowBlock item = new SlideShowBlock();
            item.readItem(in);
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
