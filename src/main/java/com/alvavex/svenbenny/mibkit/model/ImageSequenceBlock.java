/*
 * A timed series of frame image files, shown by an ImageSequenceView built from this block. The
 * parcel holds the shared fields, then the frame list, then fps, and the CREATOR reads them back
 * in that order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;

import java.util.ArrayList;

/**
 * Images shown one after another, fps a second; path is the first frame.
 */
public class ImageSequenceBlock extends AbstractBlockItem {
    public ArrayList<String> frames = new ArrayList<>();
    /**
     * Ten frames a second unless issue.xml sets fps, so each frame shows for 100 ms.
     */
    public int fps = 10;

    public ImageSequenceBlock() {
    }

    @Override
    public View createView(Context context) {
        return new ImageSequenceView(context, this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeItem(dest, flags);
        // Frames are full paths, already joined to the vertical's folder by the parser.
        dest.writeStringList(frames);
        dest.writeInt(fps);
    }

    public static final Creator<ImageSequenceBlock> CREATOR = new Creator<ImageSequenceBlock>() {
        public ImageSequenceBlock createFromParcel(Parcel in) {
            ImageSequenceBlock item = new ImageSequenceBlock();
            item.readItem(in);
            in.readStringList(item.frames);
            item.fps = in.readInt();
            return item;
        }

        public ImageSequenceBlock[] newArray(int size) {
            return new ImageSequenceBlock[size];
        }
    };
}
