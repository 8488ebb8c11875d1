package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;

/**
 * A video or audio clip of a block (its file, or its uri); autoPlay != 0 starts it when shown.
 */
public class MediaBlock extends AbstractBlockItem {
    public int autoPlay;
    public int mediaType;

    public MediaBlock() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeItem(dest, flags);
        dest.writeInt(autoPlay);
        dest.writeInt(mediaType);
    }

    public static final Creator<MediaBlock> CREATOR = new Creator<MediaBlock>() {
        public MediaBlock createFromParcel(Parcel in) {
            MediaBlock item = new MediaBlock();
            item.readItem(in);
            item.autoPlay = in.readInt();
            item.mediaType = in.readInt();
            return item;
        }

        public MediaBlock[] newArray(int size) {
            return new MediaBlock[size];
        }
    };
}
