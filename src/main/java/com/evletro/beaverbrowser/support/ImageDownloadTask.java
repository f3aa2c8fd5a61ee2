/*
 * Downloads an image over HTTP in the background and reports the outcome through a progress dialog
 * and a toast. doInBackground passes an address and a referrer to downloadImage, which parses the
 * URL. fetchImage then opens a GET connection, sizes the dialog from Content-Length and hands the
 * stream to the inherited saveGif or saveImage, along with the downfolderPref setting. Every path
 * ends in an integer status code, and onPostExecute turns that code into a toast before releasing
 * the dialog and context. Progress values arrive as byte counts and are shown in kilobytes.
 */
package com.evletro.beaverbrowser.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;

public final class ImageDownloadTask extends ImageImportTask {
    public ImageDownloadTask(ProgressDialog progressDialog, Context context) {
        super(progressDialog, context);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // params is expected to hold the address at index 0 and the referrer, which may be null,
        // at index 1.
        String[] p = (String[]) params;
        return downloadImage(p);
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        // values arrive as {bytes read, total bytes}, and a total of -1 is treated as unknown, so
        // the bar is held at 0 of 1. For example, {250000, 1000000} shows 250 of 1000 kB.
        Integer[] progress = (Integer[]) values;
        if (dialog != null) {
            if (progress[1] == -1) {
                dialog.setMax(1);
                dialog.setProgress(0);
            } else {
                dialog.setMax(progress[1] / 1000);
                dialog.setProgress(progress[0] / 1000);
            }
        }
    }

    @Override
    protected final void onPostExecute(Object params) {
        Integer p = (Integer) params;
        dialog.setTitle(context.getString(R.string.encodingimg));
        // Status codes shown here: 0 saved, 1 out of memory, 2 and 7 a bad address or missing
        // resource, 3 another I/O failure, and 5 the storage error message.
        switch (p) {
            case 0:
                dialog.dismiss();
                Toast.makeText(context, context.getString(R.string.imgsaved), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                dialog.dismiss();
                Toast.makeText(context, context.getString(R.string.errmemory), Toast.LENGTH_SHORT).show();
                break;
            case 2:
            case 7:
                dialog.dismiss();
                Toast.makeText(context, context.getString(R.string.decodeerr), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                dialog.dismiss();
                Toast.makeText(context, context.getString(R.string.error) + ": IOException", Toast.LENGTH_SHORT).show();
                break;
            case 5:
                dialog.dismiss();
                Toast.makeText(context, context.getString(R.string.sderr), Toast.LENGTH_SHORT).show();
                break;
        }
        // Clearing both references means the finished task keeps neither the dialog nor the
        // context alive.
        dialog = null;
        context = null;
    }

    private Integer downloadImage(String... p) {
        try {
            URL url = new URL(p[0]);
            return fetchImage(url, p[1]);
        } catch (MalformedURLException e) {
            // A malformed address becomes status 2 and gets the same toast as a resource that was
            // not found.
            return 2;
        }
    }

    private int fetchImage(URL url, String referrer) {
        HttpURLConnection connection;
        int result;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            if (referrer != null) {
                connection.setRequestProperty("Referer", referrer);
            } else {
                connection.setRequestProperty("Referer", url.getProtocol() + "://" + url.getHost());
            }
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:20.0) Gecko/20100101 Firefox/20.0");
            connection.setDoInput(true);
            connection.connect();
            String type = connection.getContentType();
                    try {
                int contentLength = connection.getContentLength();
                // Content-Length is -1 when the server omits it, so the dialog maximum is set only
                // for a positive length. It is divided by 1000 to match the kB format, so
                // 2,500,000 bytes gives a maximum of 2500.
                if (contentLength > 0) {
                    dialog.setMax(contentLength / 1000);
                    dialog.setProgressNumberFormat("%1d kB / %2d kB");
                    dialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
                }
                        // Only the exact content type "image/gif" goes to saveGif. A type carrying
                        // parameters, or a missing type, goes to saveImage.
                        if (connection.getContentType() != null && connection.getContentType().equals("image/gif")) {
                            result = saveGif(connection.getInputStream(), MainApplication.galleryPrefs.getString("downfolderPref", "1"), dialog);
                        } else {
                            result = saveImage(connection.getInputStream(), MainApplication.galleryPrefs.getString("downfolderPref", "1"), dialog);
                        }
                } finally {
                    connection.disconnect();
                }
        } catch (FileNotFoundException e) {
            result = 7;
        } catch (IOException e) {
            result = 3;
        } catch (OutOfMemoryError e) {
            result = 1;
            System.gc();
        }

        return result;
    }
}
