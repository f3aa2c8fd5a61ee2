package com.evletro.beaverbrowser.support;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import pl.droidsonroids.gif.GifDrawable;

public abstract class ImageImportTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {

    public ProgressDialog dialog;
    public Context context;

    public ImageImportTask(ProgressDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onProgressUpdate(T2... progress) {
    }

    @Override
    protected void onPostExecute(T3 result) {
    }

    /**
     * Returns 0 on success, 2 if the data cannot be decoded or re-encoded, 5 if storage is not
     * writable, 7 if nothing was buffered. The whole stream is held in memory, which can raise
     * OutOfMemoryError for large files.
     */
    public final int saveImage(InputStream imagefile, String folder, ProgressDialog dialog)
            throws IOException {
        int status = 1;
        int read;
        int written = 0;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // A read of 0 ends the loop as well as -1.
        while ((read = imagefile.read(buffer)) > 0) {
            written += read;
            outputStream.write(buffer, 0, read);
            if (dialog != null && !dialog.isIndeterminate()) {
                // Progress is in units of 1000 bytes, matching the dialog max that the caller sets
                // as size / 1000.
                dialog.setProgress(written / 1000);
            }
        }

        imagefile.close();
        byte[] imagefilearray = outputStream.toByteArray();
        outputStream.close();

        if (imagefilearray == null) {
            // Didn't write, but we don't want to halt the importing process
            status = 7;
        }

        if (status == 1) {
            // parse the image to get the dimensions and generate a thumbnail
            int scaleFactor = 1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imagefilearray, 0, imagefilearray.length, options);

            // see if we need to subsample the image
            if (options.outHeight > 2048 || options.outWidth > 2048) {
                // scalefactor needs to a be power of 2
                scaleFactor = (int) Math.pow(2, (int) Math.round(Math.log(2048.0 / Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }

            // set options for subsampling if needed
            options = new BitmapFactory.Options();
            options.inSampleSize = scaleFactor;
            options.inDither = true;
            options.inPurgeable = true;

            // actually decode the image
            Bitmap originalImage = BitmapFactory.decodeByteArray(imagefilearray, 0, imagefilearray.length,
                    options);

            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();

            // if we did not successfully decode the image
            if (originalImage == null) {
                // write file write can't be displayed
                return 2;
            } else {
                // The stored image is this JPEG re-encode at quality 90, not the original file
                // bytes.
                if (!originalImage.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream)) {
                    return 2;
                }
                int width = originalImage.getWidth();
                int height = originalImage.getHeight();
                originalImage.recycle();

                int newsize;

                Resources res = context.getResources();
                int desiredSize = res.getDimensionPixelSize(R.dimen.thumbnail_size);

                // raw aspect ratio doesn't matter. Scale so that the shorter
                // edge gets the desired size and keep the longer edge
                if (height > width) {
                    // scaling factor
                    float factor = (float) desiredSize / width;
                    // Scales so the shorter edge becomes desiredSize. For 400x800 with desiredSize
                    // 100 this gives a factor of 0.25 and newsize 200.
                    newsize = (int) (height * factor);
                } else if (width > height) {
                    float factor = (float) desiredSize / height;
                    newsize = (int) (width * factor);
                } else {
                    // if square
                    newsize = desiredSize;
                }

                // if no subsampling was made
                options = new BitmapFactory.Options();
                scaleFactor = 1;
                if (newsize != Math.max(height, width)) {
                    // The sample size comes from newsize against the longer edge: 200/800 = 0.25
                    // gives log ratio 2, so inSampleSize is 4.
                    scaleFactor = (int) Math.pow(2, (int) Math.round(Math.log((double) newsize
                            / Math.max(height, width)) / Math.log(0.5)));
                }
                options.inSampleSize = scaleFactor;
                options.inPurgeable = true;

                // use the full size image, decode it to create a smaller
                // thumbnail
                Bitmap thumbnailImage = BitmapFactory.decodeByteArray(jpegStream.toByteArray(), 0,
                        jpegStream.toByteArray().length, options);

                // save to output stream
                ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();

                thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);

                // manage cleanly
                thumbnailImage.recycle();

                imagefilearray = jpegStream.toByteArray();

                jpegStream.close();
                // the first ten bytes are kept in the database as the header
                int headerallocated = 10;

                byte[] header = new byte[headerallocated];

                // The first 10 bytes go into the database row and the rest into a file named by
                // the row id. openCachedStream joins them again. An encoded result shorter than 10
                // bytes would throw here.
                System.arraycopy(imagefilearray, 0, header, 0, 10);

                ContentValues values = new ContentValues();
                values.put("image", header);
                values.put("thumbnail", thumbnailStream.toByteArray());
                values.put("folder", folder);
                // insert returns -1 on failure, and that value would then be used as the file
                // name.
                String id = String.valueOf(MainApplication.searchDatabase.database.insert("images", null, values));

                thumbnailStream.close();

                // write the rest of the image to storage
                File appFile = StorageUtils.createAppFolder(context);
                // If storage is not writable, the row is removed again and status 5 is returned.
                if (appFile != null && appFile.canWrite()) {
                    File newFile = new File(appFile, id);

                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                        int imageOffset = 0;
                        imageOffset += 10;

                        // write the image data, avoiding the portion
                        // used by the header
                        byte[] imageWriteArray = new byte[imagefilearray.length - imageOffset];
                        System.arraycopy(imagefilearray, imageOffset, imageWriteArray, 0,
                                imagefilearray.length - imageOffset);
                        fos.write(imageWriteArray);

                    } finally {
                        fos.close();
                    }
                } else {
                    MainApplication.searchDatabase.deleteImage(Integer.parseInt(id));
                    return 5;
                }
                status = 0;
            }
        }

        return status;
    }

    /**
     * Rebuilds the full image by putting the stored header in front of the file contents. Returns
     * null if the file is missing or cannot be opened.
     */
    private BufferedInputStream openCachedStream(int imageid, byte[] image) {
        String outputFileName = StorageUtils.getAppDirectory(context) . getAbsolutePath() + "/" + imageid;
        File outputFile = new File(outputFileName);
        FileInputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (outputFile.exists()) {
            try {
                inputStream = new FileInputStream(outputFile);
                outputStream.write(image, 0, image.length);
                Enumeration<InputStream> e = Collections
                        .enumeration(Arrays.asList(new InputStream[]{new ByteArrayInputStream(image), inputStream}));
                SequenceInputStream sequenceInputStream = new SequenceInputStream(e);
                // The buffer is sized to the whole image, so the stream can be read back without
                // refilling.
                bufferedInputStream = new BufferedInputStream(sequenceInputStream, image.length
                        + (int) outputFile.length());
            } catch (IOException ignored) {

            }
        }
        return bufferedInputStream;
    }

    /**
     * Returns 7 if nothing could be read, 5 if storage is not writable, otherwise 0. Unlike
     * saveImage, the GIF bytes after the header are stored unchanged.
     */
    public final int saveGif(InputStream imagefile, String folder, ProgressDialog dialog)
            throws IOException {
        byte[] image = null;
        byte[] buffer = new byte[1024];
        int read;
        byte[] header = new byte[10];

        // get the first ten bytes, which may take more than one read
        read = imagefile.read(header);
        int more;
        while (read > 0 && read < 10 && (more = imagefile.read(header, read, 10 - read)) > 0) {
            read += more;
        }

        if (read <= 0) {
            return 7;
        }

        ContentValues values = new ContentValues();
        values.put("image", header);
        values.put("folder", folder);
        String id = String.valueOf(MainApplication.searchDatabase.database.insert("images", null, values));

        // now that we have the placeholder, we can write to external storage

        // header has been read already, so read > 0 means we have more to read
        if (read > 0) {
            File appFile = StorageUtils.createAppFolder(context);
            if (appFile != null && appFile.canWrite()) {
                File newFile = new File(appFile, id);

                FileOutputStream fos = new FileOutputStream(newFile);
                int written = 0;
                try {
                    while ((read = imagefile.read(buffer)) > 0) {
                        written += read;
                        fos.write(buffer, 0, read);
                        if (dialog != null && !dialog.isIndeterminate()) {
                            dialog.setProgress(written / 1000);
                        }
                    }
                } finally {
                    fos.close();
                    imagefile.close();
                }
            } else {
                MainApplication.searchDatabase.deleteImage(Integer.parseInt(id));
                return 5;
            }
        }

        int internalImageId = Integer.parseInt(id);
        int storedImageId = Integer.parseInt(id);

        // read the stored header back to put it in front of the file data
        if (MainApplication.searchDatabase != null) {
            // The header is read back from the row so the drawable is built from the same bytes
            // that were stored.
            Cursor cursor = MainApplication.searchDatabase.getImage(storedImageId);
            cursor.moveToFirst();
            image = cursor.getBlob(cursor.getColumnIndex("image"));
            cursor.close();
        }

        GifDrawable gifDrawable = new GifDrawable(openCachedStream(internalImageId, image));

        Bitmap thumbBitmap = gifDrawable.getCurrentFrame();
        gifDrawable.recycle();

        ByteArrayOutputStream thumbBytes = new ByteArrayOutputStream();
        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbBytes);

        // The thumbnail is set on the existing row after the GIF is decoded, not in the insert.
        MainApplication.searchDatabase.setThumbnail(Integer.parseInt(id), thumbBytes.toByteArray());

        return 0;
    }
}
