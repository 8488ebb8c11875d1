/*
 * A playable clip item whose view is a VideoView pointed at its local file, or else at its link;
 * autoPlay and mediaType travel through the parcel as plain ints after the shared fields.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.widget.VideoView;

/**
 * A video or audio clip of a block (its file, or its uri); autoPlay != 0 starts it when shown.
 */
public class MediaBlock extends AbstractBlockItem {
    public int autoPlay;
    public int mediaType;

    public MediaBlock() {
    }

    /**
     * A VideoView of the clip, tagged with this block (MediaUtils.controlMedia plays it).
     */
    @Override
    public View createView(Context context) {
        VideoView view = new VideoView(context);
        // The tag lets code that holds only the view get back to this block.
        view.setTag(this);
        // A path takes precedence over the uri; with neither, the view has no source.
        if (path != null) {
            view.setVideoPath(path);
        } else if (uri != null) {
            view.setVideoURI(uri);
        }
        return view;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeItem(dest, flags);
        // Written after the shared fields and read back in the same order by the CREATOR.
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
