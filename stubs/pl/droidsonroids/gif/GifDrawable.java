/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable (the served library is native Android code
 * that cannot load in Robolectric's JVM). It shows the GIF's first frame, decoded with
 * BitmapFactory, and does not animate; getDuration() adds up the frame delays read from the
 * GIF's own blocks.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    private final int duration;

    /**
     * Reads the whole stream; the stream is not closed.
     *
     * @throws IOException when reading fails or the bytes hold no decodable image
     */
    public GifDrawable(InputStream stream) throws IOException {
        // Any stream is read here; the library's constructor throws IllegalArgumentException for a
        // stream that does not support mark.
        this(readAll(stream));
    }

    private GifDrawable(byte[] bytes) throws IOException {
        super((Resources) null, decodeFirstFrame(bytes));
        duration = readDuration(bytes);
    }

    /**
     * The time one pass of the animation takes, in milliseconds.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * A copy of the shown frame, which stays usable after recycle().
     */
    public Bitmap getCurrentFrame() {
        Bitmap frame = getBitmap();
        return frame.copy(frame.getConfig(), false);
    }

    public void recycle() {
        getBitmap().recycle();
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static Bitmap decodeFirstFrame(byte[] bytes) throws IOException {
        // BitmapFactory also decodes PNG or JPEG bytes, which the library refuses as not being a
        // GIF.
        Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame == null) {
            throw new IOException("Not a decodable image");
        }
        return frame;
    }

    /**
     * Walks the GIF's blocks and adds up the delay (1/100 s) each graphic control extension
     * gives the image that follows it. Stops at the trailer or where the data ends.
     */
    private static int readDuration(byte[] gif) {
        int total = 0;
        int delay = 0;
        // 6 bytes header, then the logical screen descriptor: its 5th byte tells whether a
        // global colour table of 3 * 2^(n+1) bytes follows
        int pos = 13;
        if (gif.length < pos) {
            return 0;
        }
        if ((gif[10] & 0x80) != 0) {
            pos += 3 * (1 << ((gif[10] & 0x07) + 1));
        }
        while (pos < gif.length) {
            int block = gif[pos++] & 0xff;
            if (block == 0x21) {
                // extension: label, then data sub-blocks
                if (pos >= gif.length) {
                    break;
                }
                int label = gif[pos++] & 0xff;
                if (label == 0xF9 && pos + 4 < gif.length) {
                    // graphic control extension: size 4, flags, delay (little endian), colour
                    delay = (gif[pos + 2] & 0xff) | ((gif[pos + 3] & 0xff) << 8);
                }
                pos = skipSubBlocks(gif, pos);
            } else if (block == 0x2C) {
                // image descriptor: position and size (8 bytes), flags; then an optional local
                // colour table, the LZW minimum code size and the data sub-blocks
                if (pos + 9 > gif.length) {
                    break;
                }
                int flags = gif[pos + 8] & 0xff;
                pos += 9;
                if ((flags & 0x80) != 0) {
                    pos += 3 * (1 << ((flags & 0x07) + 1));
                }
                pos = skipSubBlocks(gif, pos + 1);
                total += delay * 10;
                delay = 0;
            } else {
                // 0x3B trailer, or data that is no block
                break;
            }
        }
        return total;
    }

    /**
     * Returns the position after the run of sub-blocks starting at pos (each a size byte and
     * that many bytes, ended by a size of 0).
     */
    private static int skipSubBlocks(byte[] gif, int pos) {
        while (pos < gif.length) {
            int size = gif[pos++] & 0xff;
            if (size == 0) {
                break;
            }
            pos += size;
        }
        return pos;
    }
}
