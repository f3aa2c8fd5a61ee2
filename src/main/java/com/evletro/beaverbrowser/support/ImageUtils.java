/*
 * True when the bytes start with "GIF"; null or arrays of up to four bytes give false.
 */
package com.evletro.beaverbrowser.support;

public final class ImageUtils {

    public static boolean isGif(byte[] imageData) {
        if (imageData != null && imageData.length > 4) {
            return new String(imageData, 0, 3).equals("GIF");
        }

        return false;
    }
}
