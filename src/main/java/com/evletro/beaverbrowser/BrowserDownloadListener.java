/*
 * Handles downloads started from a WebView. JPEG, GIF and PNG responses are shown inline as an
 * HTML page with a single image, as long as the WebView is still reachable. Anything else first
 * asks for storage permission and then offers Download, View or Cancel. View sends an ACTION_VIEW
 * intent, refining a generic binary type from the file extension, and falls back to a second
 * dialog offering the download if no app can open it. Downloading goes through the system
 * DownloadManager into the public Downloads folder, and formatFileSize turns the content length
 * into a readable size.
 */
package com.evletro.beaverbrowser;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import com.evletro.beaverbrowser.support.ActivityUtils;

import java.lang.ref.WeakReference;

/**
 * The WebView is held weakly, so this listener does not keep it alive. If it has been collected,
 * images fall through to the download dialog.
 */
public final class BrowserDownloadListener implements android.webkit.DownloadListener {

    private WeakReference<FrostWebView> webViewRef;

    /**
     * Maps the text after the last '.' to an audio or video MIME type, ignoring case. For example,
     * "song.MP3" yields "audio/mpeg", while "readme.txt" or a name with no dot yields "".
     */
    private static String mimeTypeFromExtension(String url) {
        String fileExtension = "";
        if ((url.lastIndexOf('.') != -1)) {
            fileExtension = url.substring(url.lastIndexOf('.') + 1, url.length());
            if (fileExtension.equalsIgnoreCase("mp3")) {
                return "audio/mpeg";
            } else if (fileExtension.equalsIgnoreCase("aac")) {
                return "audio/aac";
            } else if (fileExtension.equalsIgnoreCase("wav")) {
                return "audio/wav";
            } else if (fileExtension.equalsIgnoreCase("ogg")) {
                return "audio/ogg";
            } else if (fileExtension.equalsIgnoreCase("mid")) {
                return "audio/midi";
            } else if (fileExtension.equalsIgnoreCase("midi")) {
                return "audio/midi";
            } else if (fileExtension.equalsIgnoreCase("wma")) {
                return "audio/x-ms-wma";
            } else if (fileExtension.equalsIgnoreCase("mp4")) {
                return "video/mp4";
            } else if (fileExtension.equalsIgnoreCase("avi")) {
                return "video/x-msvideo";
            } else if (fileExtension.equalsIgnoreCase("wmv")) {
                return "video/x-ms-wmv";
            } else if (fileExtension.equalsIgnoreCase("3gp")) {
                return "video/3gpp";
            } else if (fileExtension.equalsIgnoreCase("mov")) {
                return "video/quicktime";
            } else if (fileExtension.equalsIgnoreCase("flv")) {
                return "video/x-flv";
            } else if (fileExtension.equalsIgnoreCase("ts")) {
                return "video/MP2T";
            }
        }
        // An empty result means "no better guess", and the caller then keeps the original MIME
        // type.
        return "";
    }

    public BrowserDownloadListener(FrostWebView webView) {
        webViewRef = new WeakReference<>(webView);
    }

    @Override
    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {

        // The MIME type is compared ignoring case, so "IMAGE/PNG" is also shown inline.
        if (mimetype.equalsIgnoreCase("image/jpg") || mimetype.equalsIgnoreCase("image/jpeg") || mimetype.equalsIgnoreCase("image/gif") || mimetype.equalsIgnoreCase("image/png")) {
            FrostWebView currentWebView = webViewRef.get();
            if (currentWebView != null) {
                // The URL is HTML-escaped so that quotes or angle brackets in it stay inside the
                // src attribute.
                String html = "<html><body><img src=\"" + TextUtils.htmlEncode(url) + "\"/></body></html>";
                // An empty base URL is passed, so the image loads only through its absolute URL.
                // The early return skips the permission request and the dialog.
                currentWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
                return;
            }
        }

        // The whole download dialog is built only after both storage permissions are granted. A
        // denial only shows a toast.
        com.permissions.grant.PermissionsManager.getInstance().requestPermissions(MainActivity.instance, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new com.permissions.grant.PermissionsResultAction() {
            @Override
            public void onGranted() {
                LayoutInflater inflater = LayoutInflater.from(MainActivity.instance);
                final View dialogLayout = inflater.inflate(R.layout.dialog_download, null);
                // The filename is guessed from the URL, the Content-Disposition header and the
                // MIME type. startDownload repeats the same guess, so the dialog and the saved
                // file use the same name.
                final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

                TextView downloadNameTextView = (TextView) dialogLayout.findViewById(R.id.downloadfilename);
                downloadNameTextView.setText(filename);

                String fileSize = "unknown file size";
                // A length of 0 is shown as unknown, while any other value, negative ones
                // included, goes through formatFileSize.
                if (contentLength != 0) {
                    fileSize = formatFileSize(contentLength);
                }

                TextView downloadSizeTextView = (TextView) dialogLayout.findViewById(R.id.downloadfilesize);
                downloadSizeTextView.setText(fileSize);

                if (MainActivity.stashesUnlocked) {
                    dialogLayout.findViewById(R.id.downloadhiddenwarning).setVisibility(View.VISIBLE);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance, R.style.MyAlertDialogStyle);
                builder.setTitle(MainActivity.instance.getString(R.string.downloadfile));
                builder.setView(dialogLayout);

                builder.setCancelable(true);

                // Download Button Click
                DialogInterface.OnClickListener onDownloadClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(url, contentDisposition, mimetype);
                    }
                };

                // The three buttons are neutral Download, positive View and negative Cancel.
                builder.setNeutralButton("Download", onDownloadClick);

                builder.setPositiveButton("View", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        if (mimetype.equals("application/octet-stream")) {
                            // Generic binary type: try to guess a better type from the file extension
                            String mimetypeTest = mimeTypeFromExtension(filename);
                            // For example, with "application/octet-stream" and the file
                            // "clip.mp4", the intent uses "video/mp4". An unlisted extension keeps
                            // "application/octet-stream".
                            mimetypeTest = mimetypeTest.isEmpty() ? mimetype : mimetypeTest;
                            viewIntent.setDataAndType(Uri.parse(url), mimetypeTest);
                        } else {
                            viewIntent.setDataAndType(Uri.parse(url), mimetype);
                        }
                        // The viewer is kept out of recents and off the back stack.
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        // The flag is cleared before the launch and set back to true only if no
                        // activity can handle the intent.
                        ActivityUtils.browserHomeKeyPressed = false;
                        try {
                            MainActivity.instance.startActivity(viewIntent);
                        } catch (ActivityNotFoundException noFileHandlingError) {

                            ActivityUtils.browserHomeKeyPressed = true;

                            final View cantOpenLayout = inflater.inflate(R.layout.dialog_cantopen, null);

                            // The message shows the MIME type reported by the server, not the one
                            // guessed from the extension.
                            String dialogText = String.format(MainActivity.instance.getString(R.string.cantopendialogtext1), mimetype);
                            TextView cantOpenText = (TextView) cantOpenLayout.findViewById(R.id.cantopentext);
                            cantOpenText.setText(Html.fromHtml(dialogText));

                            if (MainActivity.stashesUnlocked) {
                                cantOpenLayout.findViewById(R.id.cantopenhiddenwarning).setVisibility(View.VISIBLE);
                            }

                            AlertDialog.Builder cantOpenBuilder = new AlertDialog.Builder(MainActivity.instance, R.style.MyAlertDialogStyle);
                            cantOpenBuilder.setTitle(MainActivity.instance.getString(R.string.downloadfile));
                            cantOpenBuilder.setView(cantOpenLayout);
                            cantOpenBuilder.setCancelable(true);
                            cantOpenBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // This offers the same download as the first dialog's Download button.
                            cantOpenBuilder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startDownload(url, contentDisposition, mimetype);
                                }
                            });
                            AlertDialog cantOpenDialog = cantOpenBuilder.create();
                            cantOpenDialog.show();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            @Override
            public void onDenied() {
                String msg = "Storage permission needed";
                Toast.makeText(MainActivity.instance, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Queues a DownloadManager request titled with the guessed filename, described by the URL,
     * visible to the media scanner and notifying on completion, and saved under the public
     * Downloads folder. The "starting" toast appears before enqueue, so it also shows when enqueue
     * then throws.
     */
    public static void startDownload(String url, String contentDisposition, String mimetype) {
        try {
            DownloadManager dm = (DownloadManager) MainActivity.instance.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri source = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(source);

            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

            request.setTitle(filename);
            request.setDescription(url);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            Toast.makeText(MainActivity.instance, "Download starting...", Toast.LENGTH_SHORT).show();

            dm.enqueue(request);
        } catch (NullPointerException | IllegalArgumentException loggedException) {
            Toast.makeText(MainActivity.instance, "Error Downloading File", Toast.LENGTH_SHORT).show();
        } catch (SecurityException ignoredException) {
        }
    }

    /**
     * Uses decimal units of 1000. For example, 1500 gives exp 1 and "1.5 kB", 2,500,000 gives exp
     * 2 and "2.5 MB", and 999 gives "999 B".
     */
    public static String formatFileSize(long bytes) {
        long unit = 1000;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the integer part of the base-1000 logarithm, so it is 1 to 6 for bytes of 1000 up
        // to Long.MAX_VALUE.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp - 1 indexes into "kMGTPE", so exp 1 gives 'k' and exp 6 gives 'E'.
        String formattedBytes = "" + "kMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), formattedBytes);
    }
}
