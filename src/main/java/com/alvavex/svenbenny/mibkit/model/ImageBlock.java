/*
 * An image item whose view is an ImageView showing the bitmap decoded from its file; it adds no
 * fields of its own, so parcelling covers only the shared uri and path.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;

/**
 * An image of a block.
 */
public class ImageBlock extends AbstractBlockItem {

    public ImageBlock() {
    }

    public ImageView createImageView(Context context) {
        ImageView view = new ImageView(context);
        // The whole file is decoded at once on the calling thread; if it cannot be decoded,
        // decodeFile returns null and the view stays empty.
        view.setImageBitmap(BitmapFactory.decodeFile(path));
        return view;
    }

    @Override
    public View createView(Context context) {
        return createImageView(context);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // There are no fields of its own to write, so the Parcel holds exactly what readItem reads
        // back.
        writeItem(dest, flags);
    }

    public static final Creator<ImageBlock> CREATOR = new Creator<ImageBlock>() {
        public ImageBlock createFromParcel(Parcel in) {
            ImageBlock item = new ImageBlock();
            item.readItem(in);
            return item;
        }

        public ImageBlock[] newArray(int size) {
            return new ImageBlock[size];
        }
    };
}
