/*
 * Stateless helpers for parcels and image file names, plus a delegate to DeviceUtils.isTablet.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;

/**
 * Small helpers of the reader: enums in parcels, the variants of an issue's image files, tablets.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    /**
     * Writes a presence byte (1, or 0 for null), then the constant's name.
     */
    public static void writeEnum(Enum<?> value, Parcel dest) {
        // A reader must read this byte first and read the name only when the byte is 1.
        dest.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) {
            dest.writeString(value.name());
        }
    }

    /**
     * The variant an issue's images come in: the primary one, else the secondary, else null.
     */
    public static String getPathVariant(String primaryVariant, String secondaryVariant) {
        // Empty counts as absent: "" and "hd" give "hd", and two empty variants give null rather
        // than "".
        return !TextUtils.isEmpty(primaryVariant) ? primaryVariant : TextUtils.isEmpty(secondaryVariant) ? null : secondaryVariant;
    }

    /**
     * The path with the variant before its extension: "v1_stwt_00.jpg" and "hd" give
     * "v1_stwt_00_hd.jpg"; no variant leaves it as it is.
     */
    public static String applyPathVariant(String path, String variant) {
        int dot = path.lastIndexOf('.');
        // The last dot marks the extension, and a path with no dot comes back unchanged even when
        // there is a variant.
        return TextUtils.isEmpty(variant) || dot < 0 ? path : path.substring(0, dot) + "_" + variant + path.substring(dot);
    }

    /**
     * The image to read when path is missing: the same name in the other image type, path's
     * extension (".jpg" or ".png") being its last extensionLength characters.
     */
    public static String getFallbackPath(String path, int extensionLength) {
        // Anything not ending in ".jpg" gets ".jpg": "a/p1.jpg" with 4 gives "a/p1.png", and
        // "a/p1.png" gives "a/p1.jpg". extensionLength must match the real extension's length.
        return path.substring(0, path.length() - extensionLength) + (path.endsWith(".jpg") ? ".png" : ".jpg");
    }

    public static boolean isTablet(Context context) {
        return DeviceUtils.isTablet(context);
    }
}
