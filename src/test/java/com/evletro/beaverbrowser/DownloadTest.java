/*
 * Robolectric tests for what happens when the current tab's web view reports a download, and when
 * an image is saved from the long-press menu. The download tests call the web view's registered
 * DownloadListener directly, answer the storage permission request by hand and press dialog
 * buttons. They then read the outcome from the shadowed DownloadManager, toasts and started
 * intents. The save-image tests serve the image from a local HTTP server, unlock the stashes by
 * typing the stored password into the address bar, fake an image hit test and wake the web view's
 * internal handler to open the long-press menu. Native graphics mode makes bitmaps really compress
 * and decode.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletro.beaverbrowser.support.StorageUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest extends BrowserTestBase {
    /**
     * The exact permission pair the activity must request, in this order; answerPermission
     * compares the request with it.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Body served as image/gif and compared byte for byte after saving.
     */
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0,
            0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};
    /**
     * Set by open() or saveImage(); the helpers below read it, so one of those must run first in
     * each test.
     */
    private MainActivity activity;
    /**
     * Created only by saveImage(); stopServer() shuts it down after the test.
     */
    private HttpServer server;

    /**
     * Sets up the stored password before the activity starts, then returns the listener the tab's
     * web view registered, so tests can call onDownloadStart as a page would.
     */
    private DownloadListener open() throws Exception {
        storePassword();
        activity = startMain();
        return shadowOf(MainActivity.currentTab().webView).getDownloadListener();
    }

    /**
     * Asserts that the last request was exactly STORAGE, then delivers the same result for both
     * permissions with request code 1 and idles so the resulting dialog or toast exists.
     */
    private void answerPermission(int result) {
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{result, result});
        idle();
    }

    /**
     * Clicks a button on the latest AlertDialog and idles so its effects, such as a new dialog or
     * an enqueued request, are in place.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Requires exactly one enqueued DownloadManager request and returns its URI.
     */
    private String download() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        return shadowOf(shadowOf(dm).getRequest(0)).getUri().toString();
    }

    /** A file asks storage permission, shows its name and size, and Download enqueues it. */
    @Test
    public void downloadAsksPermissionThenEnqueues() throws Exception {
        DownloadListener listener = open();
        // A content length of 1500000 must show as "1.5 MB", and the name must come from the
        // Content-Disposition filename.
        listener.onDownloadStart("https://example.com/f/file.zip", "ua", "attachment; filename=file.zip", "application/zip", 1500000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("file.zip", text(dialog, R.id.downloadfilename));
        assertEquals("1.5 MB", text(dialog, R.id.downloadfilesize));
        // In this dialog the neutral button is Download; the positive button is View, as the next
        // test uses.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://example.com/f/file.zip", download());
    }

    /** Images are shown inline without asking; a refused permission only gives a toast. */
    @Test
    public void imagesInlineAndRefusedPermissionToasts() throws Exception {
        DownloadListener listener = open();
        // An image type is recognised even in mixed case ("image/PNG") and is shown inline through
        // loadDataWithBaseURL; the quote in the URL is escaped as &quot; inside src.
        listener.onDownloadStart("https://example.com/a\"b.png", "ua", null, "image/PNG", 10);
        assertEquals("<html><body><img src=\"https://example.com/a&quot;b.png\"/></body></html>",
                shadowOf(MainActivity.currentTab().webView).getLastLoadDataWithBaseURL().data);
        // The inline image needs no permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Dialog count before the refused request; it must be unchanged afterwards, so a denial
        // shows only the toast.
        int dialogs = ShadowDialog.getShownDialogs().size();
        listener.onDownloadStart("https://example.com/f.zip", "ua", null, "application/zip", 0);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("Storage permission needed", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** View opens an app for the file's type; without one the can't-open dialog offers Download. */
    @Test
    public void viewOpensAppOrOffersDownload() throws Exception {
        DownloadListener listener = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        listener.onDownloadStart("https://example.com/clip.mp4", "ua", null, "video/mp4", 0);
        idle();
        // A content length of 0 shows as "unknown file size".
        assertEquals("unknown file size", text(ShadowDialog.getLatestDialog(), R.id.downloadfilesize));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        // From here on, Robolectric resolves intents only to declared activities, so nothing
        // handles application/x-xyz and View leads to the can't-open dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        listener.onDownloadStart("https://example.com/doc.xyz", "ua", null, "application/x-xyz", 5);
        idle();
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog cantOpen = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text is cantopendialogtext1 formatted with the MIME type; its positive button then
        // enqueues a download of the same URL.
        assertEquals(activity.getString(R.string.cantopendialogtext1, "application/x-xyz"), text(cantOpen, R.id.cantopentext));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://example.com/doc.xyz", download());
    }

    /**
     * Serves body with the given Content-Type for every path on a free loopback port and unlocks
     * the stashes. It then takes the long-press save path and returns the newest images row, left
     * open for the caller.
     */
    private Cursor saveImage(String path, String type, byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        storePassword();
        activity = startMain();
        // Entering the stored password as an address is what unlocks the stashes; the assertion
        // right after checks it.
        MainActivity.addressBar.setText(PASSWORD);
        MainActivity.addressBar.onEditorAction(MainActivity.addressBar, EditorInfo.IME_ACTION_GO, null);
        idle();
        assertTrue(MainActivity.stashesUnlocked);
        WebPageFragment tab = MainActivity.currentTab();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // The fake hit test makes the web view treat the long press as one on an image at the
        // server URL.
        shadowOf(tab.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        // The web view's private handler is reached by reflection and sent an empty message, which
        // opens the image menu read next.
        Field handler = FrostWebView.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(tab.webView)).obtainMessage().sendToTarget();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of that menu must be the save-image entry.
        assertEquals(activity.getString(R.string.saveimg), menu.getAdapter().getItem(1));
        menu.performItemClick(null, 1, 1);
        // The fetch finishes asynchronously, so the loop idles up to 50 times until the progress
        // dialog closes rather than waiting a fixed time.
        for (int i = 0; i < 50 && tab.progressDialog.isShowing(); i++) {
            idle();
        }
        assertEquals(activity.getString(R.string.imgsaved), ShadowToast.getTextOfLatestToast());
        Cursor row = MainApplication.searchDatabase.database.rawQuery(
                "SELECT _id, image, thumbnail, folder FROM images ORDER BY _id DESC LIMIT 1", null);
        assertTrue(row.moveToFirst());
        // Folder "1" is the expected download folder while the download-folder preference is
        // unset.
        assertEquals("1", row.getString(3));
        // The thumbnail blob must decode as a bitmap by itself.
        assertNotNull(BitmapFactory.decodeByteArray(row.getBlob(2), 0, row.getBlob(2).length));
        return row;
    }

    /**
     * Rebuilds the full stored image: the head kept in the image column, followed by the file in
     * the app directory named by the row's _id.
     */
    private byte[] stored(Cursor row) throws Exception {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(row.getBlob(1));
        whole.write(Files.readAllBytes(new File(StorageUtils.getAppDirectory(activity), row.getString(0)).toPath()));
        return whole.toByteArray();
    }

    /** "save image" from the long-press menu fetches the image and stores header, rest and thumbnail in the download folder. */
    @Test
    public void saveImageStoresItInDownloadFolder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x200 PNG; after saving, its first 10 bytes sit in the database and the rest on
        // disk, and the two joined must decode back to 300x200.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Cursor row = saveImage("/pic.png", "image/png", png.toByteArray());
        assertEquals(10, row.getBlob(1).length);
        byte[] image = stored(row);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(300, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
    }

    /** A GIF is stored byte for byte as it came, with a thumbnail of its first frame. */
    @Test
    public void savedGifKeptAsIs() throws Exception {
        // The rejoined bytes equal GIF exactly, so the image was stored without re-encoding.
        assertArrayEquals(GIF, stored(saveImage("/anim.gif", "image/gif", GIF)));
    }

    /**
     * Runs after every test; server stays null in tests that save no image.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }
}
