/*
 * Robolectric tests for the image stash screens: the folder list, the gallery grid, the
 * single-image viewer and the import wizard. Images are seeded straight into the images table in
 * the split layout the app uses, with the first 10 bytes in the image column and the rest in a
 * file named by the row id. They are read back the same way to check what a screen changed. Each
 * test first unlocks the stashes, starts the activity under test through Robolectric and drives it
 * with menu clicks, item clicks, synthetic touches and the list's multi-choice action mode. Most
 * steps end with idle() so posted work has finished before the assertions run.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletro.beaverbrowser.support.StorageUtils;
import com.evletro.beaverbrowser.wizardpager.ImportWizardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageStashTest extends BrowserTestBase {
    /**
     * Bytes used as a GIF image in the export and viewer tests; export must reproduce them byte
     * for byte.
     */
    private static final byte[] GIF = new java.math.BigInteger("474946383961010001008000"
            + "00ff000000000021f904000a0000002c00000000010001000002024401003b", 16).toByteArray();
    /**
     * Set by unlocked(); the stash screens start after it.
     */
    private MainActivity main;

    /**
     * Sets the static unlock flag after the main activity starts, so the stash screens started
     * later see the stashes unlocked.
     */
    private void unlocked() throws Exception {
        storePassword();
        main = startMain();
        MainActivity.stashesUnlocked = true;
    }

    /**
     * Left half red, right half blue, so rotations can be told apart by where the colours land;
     * png(40, 20) is red for x 0 to 19 and blue for x 20 to 39.
     */
    private static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        for (int x = w / 2; x < w; x++) {
            for (int y = 0; y < h; y++) {
                b.setPixel(x, y, Color.BLUE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Tail file of an image: the app directory plus the row id as the file name.
     */
    private static File appFile(Object name) {
        return new File(StorageUtils.getAppDirectory(RuntimeEnvironment.getApplication()), String.valueOf(name));
    }

    /**
     * Inserts a row in the saved-image layout: the first 10 bytes as image, all bytes as
     * thumbnail, the folder id as text, and bytes 10 onward in a file named by the new id. Input
     * must be at least 10 bytes, or copyOfRange throws.
     */
    private static int store(byte[] image, Object folder) throws Exception {
        ContentValues v = new ContentValues();
        v.put("image", Arrays.copyOf(image, 10));
        v.put("thumbnail", image);
        v.put("folder", folder.toString());
        // insert returns the new rowid as a long; it is narrowed to int for comparison with grid
        // and intent ids.
        int id = (int) MainApplication.searchDatabase.database.insert("images", null, v);
        Files.write(appFile(id).toPath(), Arrays.copyOfRange(image, 10, image.length));
        return id;
    }

    /**
     * Joins the image column and the tail file back into the full encoded image.
     */
    private static byte[] full(long id) throws Exception {
        Cursor c = MainApplication.searchDatabase.database.rawQuery("SELECT image FROM images WHERE _id=" + id, null);
        c.moveToFirst();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(c.getBlob(0));
        c.close();
        out.write(Files.readAllBytes(appFile(id).toPath()));
        return out.toByteArray();
    }

    private static Bitmap stored(long id) throws Exception {
        byte[] b = full(id);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Counts the images rows that match a raw SQL where clause.
     */
    private static int count(String where) {
        return (int) android.database.DatabaseUtils.queryNumEntries(MainApplication.searchDatabase.database, "images", where);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the positive button of the latest dialog and idles twice, so work posted by the
     * first round also runs.
     */
    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        idle();
    }

    /**
     * setup() runs the create, start and resume steps; the idle after it lets posted work finish
     * before the activity is returned.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * A list creates child views only once it has been measured and laid out; 480x2000 is tall
     * enough for every row the tests read.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 2000);
    }

    /**
     * Checks the given positions, which should start the list's multi-choice mode. The mode is
     * then read from AbsListView's private mChoiceActionMode field, and the menu item id is run as
     * if tapped.
     */
    private static void action(AbsListView list, int id, int... positions) {
        for (int p : positions) {
            list.setItemChecked(p, true);
        }
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Down, move and up along y=100 within 40 ms; 300 to 100 is a leftward swipe, 100 to 300 a
     * rightward one, and equal values act as a tap.
     */
    private static void touch(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 100, 0));
        idle();
    }

    /**
     * Width of the bitmap in the plain image view, used to tell which seeded image is showing.
     */
    private static int shownWidth(ImageStashViewerActivity viewer) {
        return ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap().getWidth();
    }

    /** Folder list: first thumbnail, count, download mark; context menu sets the download folder; opens gallery and import wizard. */
    @Test
    public void imageStashFolders() throws Exception {
        unlocked();
        // A second folder next to the built-in Default folder, whose id is 1.
        int other = MainApplication.searchDatabase.addFolder("Other");
        store(png(8, 8), 1);
        store(png(12, 12), 1);
        // The drawer row starts the folder activity; its intent is replayed to build the real
        // activity.
        main.findViewById(R.id.row_imgstash_btn).performClick();
        ImageStashFolderActivity folders = start(ImageStashFolderActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = ((ImageStashFolderFragment) folders.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        layout(list);
        idle();
        View row = list.getChildAt(0);
        assertEquals("Default", ((TextView) row.findViewById(R.id.folderdescription)).getText().toString());
        // Default holds both seeded images and carries the download mark; its thumbnail is the
        // first stored image (8 px wide), not the later 12 px one.
        assertEquals("2", ((TextView) row.findViewById(R.id.foldercount)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.isdownloaddefault).getVisibility());
        assertEquals(8, ((BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.folderthumb)).getDrawable()).getBitmap().getWidth());
        assertEquals("0", ((TextView) list.getChildAt(1).findViewById(R.id.foldercount)).getText().toString());
        // The context menu is read from the window's private field, and its set-download-folder
        // item is run for the Other row, so the preference then holds Other's id.
        list.showContextMenuForChild(list.getChildAt(1));
        ContextMenu menu = ReflectionHelpers.getField(folders.getWindow(), "mContextMenu");
        menu.performIdentifierAction(R.id.stash_setdownloadfolder, 0);
        assertEquals(String.valueOf(other), MainApplication.galleryPrefs.getString("downfolderPref", "1"));
        // A second layout rebinds the rows, which moves the download mark from Default to Other.
        layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.isdownloaddefault).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.isdownloaddefault).getVisibility());
        // Clicking a folder opens the gallery with the folder id as a string extra and its name as
        // a CharSequence extra.
        list.performItemClick(list.getChildAt(1), 1, other);
        Intent gallery = shadowOf(folders).getNextStartedActivity();
        assertEquals(ImageStashGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(String.valueOf(other), gallery.getStringExtra("folderid"));
        assertEquals("Other", gallery.getCharSequenceExtra("foldername").toString());
        shadowOf(folders).clickMenuItem(R.id.stash_import);
        assertEquals(ImportWizardActivity.class.getName(), shadowOf(folders).getNextStartedActivity().getComponent().getClassName());
    }
    private static GridView grid(ImageStashGalleryActivity gallery) {
        return (GridView) gallery.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    private static String ids(GridView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            s.append(grid.getAdapter().getItemId(i)).append(';');
        }
        return s.toString();
    }

    /** Gallery: sort order, tap opens the viewer, slideshow, multi-select export, move and delete. */
    @Test
    public void gallery() throws Exception {
        unlocked();
        int other = MainApplication.searchDatabase.addFolder("Other");
        int a = store(png(8, 8), 1);
        int b = store(GIF, 1);
        int c = store(png(9, 9), 1);
        ImageStashGalleryActivity gallery = start(ImageStashGalleryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ImageStashGalleryActivity.class).putExtra("folderid", "1").putExtra("foldername", "Default"));
        assertEquals("Default", gallery.getTitle().toString());
        GridView grid = grid(gallery);
        // The default order is ascending by id; the sort-descending item reverses it.
        assertEquals(a + ";" + b + ";" + c + ";", ids(grid));
        shadowOf(gallery).clickMenuItem(R.id.stash_sortdescending);
        idle();
        assertEquals(c + ";" + b + ";" + a + ";", ids(grid));
        layout(grid);
        idle();
        // After reversing, the first cell shows c, the 9 px image.
        assertEquals(9, ((BitmapDrawable) ((android.widget.ImageView) grid.getChildAt(0).findViewById(R.id.gallery_image)).getDrawable()).getBitmap().getWidth());
        // Tapping position 1 starts the viewer for a result, with that position and the ids in the
        // grid's current order: c, b, a.
        grid.performItemClick(null, 1, b);
        Intent viewer = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(Arrays.asList(c, b, a), viewer.getIntegerArrayListExtra("idlist"));
        shadowOf(gallery).clickMenuItem(R.id.stash_slideshow);
        assertTrue(shadowOf(gallery).getNextStartedActivityForResult().intent.getBooleanExtra("slideshow", false));
        // Exporting position 1 (b) writes one .gif into the export folder, and its bytes must
        // equal GIF.
        File exported = StorageUtils.getExportFolder(gallery);
        action(grid, R.id.galleryActionBar_export, 1);
        ok();
        File[] files = exported.listFiles((dir, name) -> name.endsWith(".gif"));
        assertEquals(1, files.length);
        assertArrayEquals(GIF, Files.readAllBytes(files[0].toPath()));
        // Confirming a move without choosing a folder shows the nodestinationfolder toast;
        // choosing list item 1 (Other) and confirming moves c there and drops it from this grid.
        action(grid, R.id.galleryActionBar_move, 0);
        ok();
        assertTrue(ShadowToast.showedToast(gallery.getString(R.string.nodestinationfolder)));
        action(grid, R.id.galleryActionBar_move, 0);
        shadowOf(dialog().getListView()).performItemClick(1);
        ok();
        assertEquals(1, count("folder=" + other + " AND _id=" + c));
        assertEquals(b + ";" + a + ";", ids(grid));
        // Deleting position 1 (a) removes both its row and its tail file.
        action(grid, R.id.galleryActionBar_delete, 1);
        ok();
        assertEquals(b + ";", ids(grid));
        assertEquals(0, count("_id=" + a));
        assertFalse(appFile(a).exists());
        // b is deleted outside the gallery; delivering the viewer's RESULT_OK makes the grid
        // reload, and it comes up empty.
        MainApplication.searchDatabase.deleteImage(b);
        shadowOf(gallery).receiveResult(viewer, Activity.RESULT_OK, null);
        idle();
        assertEquals("", ids(grid));
    }
    private ImageStashViewerActivity viewer(int position, Integer... ids) {
        return start(ImageStashViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(), ImageStashViewerActivity.class)
                .putExtra("position", position).putIntegerArrayListExtra("idlist", new ArrayList<>(Arrays.asList(ids))));
    }

    /** Viewer: PNG and GIF shown, fling next/previous with wrap, tap toggles the action bar, closes when locked. */
    @Test
    public void viewerShowsAndFlings() throws Exception {
        unlocked();
        int a = store(png(40, 20), 1);
        int g = store(GIF, 1);
        int b = store(png(30, 30), 1);
        // Starts at position 0, the 40x20 PNG.
        ImageStashViewerActivity viewer = viewer(0, a, g, b);
        assertEquals(40, shownWidth(viewer));
        // A leftward swipe moves to the next id, the GIF; it appears in the separate gif view and
        // the plain image view is hidden.
        touch(viewer.imageView, 300, 100);
        View gif = viewer.findViewById(R.id.mygifview);
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertEquals(View.GONE, viewer.imageView.getVisibility());
        assertTrue(((android.widget.ImageView) gif).getDrawable() instanceof pl.droidsonroids.gif.GifDrawable);
        // A rightward swipe returns to position 0; another rightward swipe wraps to the last image
        // (30 px), and a leftward one wraps forward to the first.
        touch(gif, 100, 300);
        assertEquals(40, shownWidth(viewer));
        touch(viewer.imageView, 100, 300);
        assertEquals(30, shownWidth(viewer));
        touch(viewer.imageView, 300, 100);
        assertEquals(40, shownWidth(viewer));
        // The action bar starts hidden, and each tap toggles it.
        assertFalse(viewer.getSupportActionBar().isShowing());
        touch(viewer.imageView, 100, 100);
        assertTrue(viewer.getSupportActionBar().isShowing());
        touch(viewer.imageView, 100, 100);
        assertFalse(viewer.getSupportActionBar().isShowing());
        // With the stashes locked, the viewer finishes itself as soon as it starts.
        MainActivity.stashesUnlocked = false;
        assertTrue(viewer(0, a).isFinishing());
    }

    /**
     * Opens the rotate menu and picks an option from the list dialog, idling twice so the rotated
     * image is stored and shown again.
     */
    private void rotate(ImageStashViewerActivity viewer, int option) {
        shadowOf(viewer).clickMenuItem(R.id.viewerActionBar_rotate);
        shadowOf(dialog().getListView()).performItemClick(option);
        idle();
        idle();
    }

    /** Viewer: rotate (stored image changes), delete, slideshow with delay and shuffle stopped by a tap. */
    @Test
    public void viewerRotateDeleteSlideshow() throws Exception {
        unlocked();
        int a = store(png(40, 20), 1);
        int b = store(png(30, 30), 1);
        ImageStashViewerActivity viewer = viewer(0, a, b);
        // Option 0 turns the 40x20 image 20 wide with the red half on top, so pixel (10,2) is red
        // and the displayed width follows.
        rotate(viewer, 0);
        assertEquals(20, stored(a).getWidth());
        assertTrue(Color.red(stored(a).getPixel(10, 2)) > 200);
        assertEquals(20, shownWidth(viewer));
        // Option 1 on the now 20x40 image brings it back to 40 wide with red on the left, at
        // (2,10).
        rotate(viewer, 1);
        assertEquals(40, stored(a).getWidth());
        assertTrue(Color.red(stored(a).getPixel(2, 10)) > 200);
        // Option 2 puts blue where red was, at (2,10).
        rotate(viewer, 2);
        assertTrue(Color.blue(stored(a).getPixel(2, 10)) > 200);
        // A change sets RESULT_OK, which the gallery test shows makes the grid reload.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // A delay of 0 is saved as 1 second, and the shuffle choice is saved too.
        shadowOf(viewer).clickMenuItem(R.id.viewerActionBar_slideshow);
        ((EditText) dialog().findViewById(R.id.slideshow_delay)).setText("0");
        ((CheckBox) dialog().findViewById(R.id.slideshow_shuffle)).setChecked(true);
        ok();
        assertEquals(1, MainApplication.galleryPrefs.getInt("slideshowdelayPref", 3));
        assertTrue(MainApplication.galleryPrefs.getBoolean("shufflePref", false));
        // About a second later, the slideshow must have moved off the first image.
        int first = shownWidth(viewer);
        Thread.sleep(1100);
        idle();
        assertNotEquals(first, shownWidth(viewer));
        // A tap stops the slideshow with the slidecancel toast, and the image stays off the first
        // one.
        touch(viewer.imageView, 100, 100);
        assertTrue(ShadowToast.showedToast(viewer.getString(R.string.slidecancel)));
        Thread.sleep(1100);
        idle();
        assertNotEquals(first, shownWidth(viewer));
        // The first delete removes one of the two images and keeps the viewer open; the second
        // removes the last one and its file, and finishes the viewer.
        shadowOf(viewer).clickMenuItem(R.id.viewerActionBar_delete);
        assertEquals(1, count("_id IN (" + a + "," + b + ")"));
        assertFalse(viewer.isFinishing());
        shadowOf(viewer).clickMenuItem(R.id.viewerActionBar_delete);
        assertEquals(0, count("_id IN (" + a + "," + b + ")"));
        assertFalse(appFile(a).exists() || appFile(b).exists());
        assertTrue(viewer.isFinishing());
    }
    /**
     * Writes a file under the import folder the wizard reads, creating subfolders as needed.
     */
    private static void importFile(String name, byte[] bytes) throws Exception {
        File file = new File(StorageUtils.getImportFolder(RuntimeEnvironment.getApplication()), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /**
     * Walks the wizard: opens it from the folder menu, passes the first page, picks the target
     * folder by spinner position and optionally ticks delete-after-import. It then presses next
     * twice more to run the import, idling after each step so pages and import work settle.
     */
    private ImportWizardActivity runImport(ImageStashFolderActivity folders, int folderPosition, boolean cleanup) {
        shadowOf(folders).clickMenuItem(R.id.stash_import);
        ImportWizardActivity wizard = start(ImportWizardActivity.class, shadowOf(folders).getNextStartedActivity());
        View next = wizard.findViewById(R.id.wizard_next);
        next.performClick();
        idle();
        ((android.widget.Spinner) wizard.findViewById(R.id.importfolder)).setSelection(folderPosition);
        idle();
        next.performClick();
        idle();
        if (cleanup) {
            wizard.findViewById(R.id.deletecheckbox).performClick();
        }
        next.performClick();
        idle();
        next.performClick();
        idle();
        idle();
        return wizard;
    }

    /** Import: files (and a subfolder, which becomes a folder) imported in name order, cleanup, failures listed; empty folder. */
    @Test
    public void importImages() throws Exception {
        unlocked();
        int other = MainApplication.searchDatabase.addFolder("Other");
        ImageStashFolderActivity folders = start(ImageStashFolderActivity.class, new Intent(RuntimeEnvironment.getApplication(), ImageStashFolderActivity.class));
        // The import path is swapped for a plain file, after removing its .nomedia so the
        // directory can be deleted; the wizard must still report that no files were found.
        File notAFolder = new File(StorageUtils.getAppDirectory(folders), "import");
        new File(notAFolder, ".nomedia").delete();
        assertTrue(notAFolder.delete() && notAFolder.createNewFile());
        runImport(folders, 0, false);
        assertEquals(folders.getString(R.string.nofilesfound), message());
        // With the path gone entirely, the result is the same.
        notAFolder.delete();
        runImport(folders, 0, false);
        assertEquals(folders.getString(R.string.nofilesfound), message());
        // img2 (20 px) must be stored before img10 (30 px), so digit runs compare by number, not
        // character by character; broken.jpg does not decode.
        importFile("img10.png", png(30, 10));
        importFile("img2.png", png(20, 10));
        importFile("broken.jpg", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        // A file in a subfolder goes into a new folder named after that subfolder, Trip.
        importFile("Trip/pic.png", png(10, 10));
        // Spinner position 1 is Other, and cleanup is on.
        ImportWizardActivity wizard = runImport(folders, 1, true);
        Cursor c = MainApplication.searchDatabase.database.rawQuery("SELECT _id FROM images WHERE folder=" + other + " ORDER BY _id", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(20, stored(c.getLong(0)).getWidth());
        c.moveToNext();
        assertEquals(30, stored(c.getLong(0)).getWidth());
        c.close();
        Cursor trip = MainApplication.searchDatabase.database.rawQuery("SELECT _id FROM folders WHERE description='Trip'", null);
        assertTrue(trip.moveToFirst());
        assertEquals(1, count("folder=" + trip.getInt(0)));
        trip.close();
        File importDir = StorageUtils.getImportFolder(wizard);
        // Cleanup removed the imported files and the emptied Trip folder; only .nomedia and the
        // failed broken.jpg remain, and the closing message names the failed file.
        String[] left = importDir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList(".nomedia", "broken.jpg"), Arrays.asList(left));
        assertTrue(message().contains("broken.jpg"));
        // Confirming the summary finishes the wizard.
        ok();
        assertTrue(wizard.isFinishing());
    }
}
