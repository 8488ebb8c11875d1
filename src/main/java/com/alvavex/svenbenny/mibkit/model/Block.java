package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A rectangle of a slide holding items. Sizes are pixels at the page size; the content
 * sits inside the margins. Alignment codes: horizontalAlign 1 left, 3 right; verticalAlign 5 top,
 * 7 bottom; anything else centres.
 */
public class Block implements Parcelable {
    public String id;
    public int width, height;
    public int marginLeft, marginTop, marginRight, marginBottom;
    public int offsetX, offsetY;
    public int horizontalAlign, verticalAlign;
    /** The image's own size, the page size and the size shown on the page. */
    public int imageWidth, imageHeight;
    public int pageWidth, pageHeight;
    public int displayWidth, displayHeight;
    public int backgroundColor;
    /** How far the block can be zoomed full screen; 1 is not at all. */
    public float zoomFactor = 1f;
    public boolean doublePage;
    public Settings settings = new Settings();
    public List<AbstractBlockItem> items = new ArrayList<>();

    /** How the block shows full screen; path is the folder of its files. */
    public static class Settings {
        public String path;
        public boolean centered;
        public boolean closeboxEnabled;
        public boolean initiallyVisible = true;
    }

    public Block() {
    }

    public boolean isDoublePage() {
        return doublePage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeIntArray(new int[]{width, height, marginLeft, marginTop, marginRight, marginBottom, offsetX, offsetY,
                horizontalAlign, verticalAlign, imageWidth, imageHeight, pageWidth, pageHeight, displayWidth,
                displayHeight, backgroundColor});
        dest.writeFloat(zoomFactor);
        dest.writeBooleanArray(new boolean[]{doublePage, settings.centered, settings.closeboxEnabled, settings.initiallyVisible});
        dest.writeString(settings.path);
        dest.writeList(items);
    }

    public static final Creator<Block> CREATOR = new Creator<Block>() {
        public Block createFromParcel(Parcel in) {
            Block block = new Block();
            block.id = in.readString();
            int[] n = in.createIntArray();
            block.width = n[0];
            block.height = n[1];
            block.marginLeft = n[2];
            block.marginTop = n[3];
            block.marginRight = n[4];
            block.marginBottom = n[5];
            block.offsetX = n[6];
            block.offsetY = n[7];
            block.horizontalAlign = n[8];
            block.verticalAlign = n[9];
            block.imageWidth = n[10];
            block.imageHeight = n[11];
            block.pageWidth = n[12];
            block.pageHeight = n[13];
            block.displayWidth = n[14];
            block.displayHeight = n[15];
            block.backgroundColor = n[16];
            block.zoomFactor = in.readFloat();
            boolean[] b = in.createBooleanArray();
            block.doublePage = b[0];
            block.settings.centered = b[1];
            block.settings.closeboxEnabled = b[2];
            block.settings.initiallyVisible = b[3];
            block.settings.path = in.readString();
            in.readList(block.items, Block.class.getClassLoader());
            return block;
        }

        public Block[] newArray(int size) {
            return new Block[size];
        }
    };
}
