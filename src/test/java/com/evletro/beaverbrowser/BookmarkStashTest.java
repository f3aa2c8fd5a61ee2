/*
 * Robolectric tests of the bookmark stash as the user reaches it from MainActivity. Each test
 * stores the password, starts MainActivity, marks the stashes unlocked and inserts folder and
 * bookmark rows straight into the database. It then drives the stash through its button, list
 * clicks, contextual-action-mode actions and dialog OK buttons. Results are checked both as SQL
 * counts and as the titles of the list rows that are laid out. The helpers idle the main looper
 * after each step, so dialogs, posts and background tasks settle before the assertions.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BookmarkStashTest extends BrowserTestBase {
    private MainActivity main;

    /**
     * The password is stored before start so MainActivity launches no password wizard; the static
     * unlock flag is cleared again by BrowserTestBase after each test.
     */
    private MainActivity unlocked() throws Exception {
        storePassword();
        main = startMain();
        MainActivity.stashesUnlocked = true;
        return main;
    }

    private static long insert(String table, String description, String key, Object value) {
        ContentValues values = new ContentValues();
        values.put("description", description);
        values.put(key, value == null ? null : value.toString());
        if (table.equals("bookmarks")) {
            values.put("url", "https://www.example.com/" + description);
        }
        return MainApplication.searchDatabase.database.insert(table, null, values);
    }

    /**
     * Reads the single value from the first row, so the query must return exactly one number, such
     * as a COUNT(*).
     */
    private static int count(String sql) {
        Cursor c = MainApplication.searchDatabase.database.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Robolectric records the startActivityForResult call without launching anything, so the stash
     * activity is built by hand from the recorded intent.
     */
    private BookmarkStashActivity openStash() {
        main.findViewById(R.id.row_bookmarkstash_btn).performClick();
        ActivityController<BookmarkStashActivity> c = Robolectric.buildActivity(BookmarkStashActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        idle();
        return c.get();
    }

    /**
     * Lays the list out at 480x2000 so the ListView creates its row views; without a layout pass
     * getChildCount is 0 and titles() would read nothing.
     */
    private static ListView list(BookmarkStashActivity stash) {
        ListView list = ((BookmarkStashFragment) stash.getSupportFragmentManager().findFragmentByTag("listviewFrag")).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Each laid-out row's title is followed by ';', for example "Work;rootmark;"; an empty list
     * gives "".
     */
    private static String titles(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.bookmarkstashTitle)).getText()).append(';');
        }
        return s.toString();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Checking the rows starts the list's multi-choice action mode, whose private mode object is
     * fetched by reflection to trigger the menu item by id.
     */
    private static void action(ListView list, int id, int... positions) {
        for (int p : positions) {
            list.setItemChecked(p, true);
        }
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Add bookmark from the side menu: folder choice, stored on Add, duplicate warning for a stored URL. */
    @Test
    public void addBookmarkFromSideMenu() throws Exception {
        unlocked();
        // With one folder, spinner position 1 selects it, as the folder-id assertion below checks.
        long folder = insert("bookmarkfolders", "Work", "parentfolder", null);
        MainActivity.currentTab().webView.loadUrl("https://www.example.com/page");
        main.findViewById(R.id.row_addbookmarkstash_btn).performClick();
        idle();
        AlertDialog add = dialog();
        assertEquals(View.GONE, add.findViewById(R.id.bk_duplicatewarning).getVisibility());
        assertEquals("https://www.example.com/page", ((EditText) add.findViewById(R.id.bk_inputurl)).getText().toString());
        ((EditText) add.findViewById(R.id.bk_inputdescription)).setText("Page");
        ((Spinner) add.findViewById(R.id.bookmarkstashSpinner)).setSelection(1);
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM bookmarks WHERE description='Page' AND url='https://www.example.com/page' AND folder=" + folder));
        // The same URL is still loaded in the current tab, so the second dialog shows the
        // duplicate warning.
        main.findViewById(R.id.row_addbookmarkstash_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.bk_duplicatewarning).getVisibility());
        ok();
        // The second Add stores the duplicate anyway, this time with no folder chosen, so it lands
        // in the root.
        assertEquals(1, count("SELECT COUNT(*) FROM bookmarks WHERE folder IS NULL"));
    }

    /** Bookmark stash: list by folder, descend and back, new folder under the current one, open in the current tab. */
    @Test
    public void bookmarkStashBrowseAndOpen() throws Exception {
        unlocked();
        long work = insert("bookmarkfolders", "Work", "parentfolder", null);
        insert("bookmarks", "rootmark", "folder", null);
        insert("bookmarks", "workmark", "folder", work);
        BookmarkStashActivity stash = openStash();
        ListView list = list(stash);
        // Folders are listed before bookmarks.
        assertEquals("Work;rootmark;", titles(list));
        click(list, 0);
        assertEquals("workmark;", titles(list(stash)));
        shadowOf(stash).clickMenuItem(R.id.stash_newfolder);
        idle();
        ((EditText) dialog().findViewById(R.id.folder_inputdescription)).setText("Sub");
        ok();
        // The new folder gets the folder currently shown as its parent.
        assertEquals(1, count("SELECT COUNT(*) FROM bookmarkfolders WHERE description='Sub' AND parentfolder=" + work));
        assertEquals("Sub;workmark;", titles(list(stash)));
        // Back inside a folder goes up one level instead of finishing the activity.
        stash.onBackPressed();
        idle();
        assertFalse(stash.isFinishing());
        assertEquals("Work;rootmark;", titles(list(stash)));
        // Position 1 is rootmark; opening it loads its URL in the current tab and finishes the
        // stash.
        click(list(stash), 1);
        assertEquals("https://www.example.com/rootmark", shadowOf(MainActivity.currentTab().webView).getLastLoadedUrl());
        assertTrue(stash.isFinishing());
    }

    /** Edit, move into a folder and delete (a folder with its contents) through the list's selection mode. */
    @Test
    public void bookmarkStashEditMoveDelete() throws Exception {
        unlocked();
        long work = insert("bookmarkfolders", "Work", "parentfolder", null);
        long sub = insert("bookmarkfolders", "Sub", "parentfolder", work);
        insert("bookmarks", "deep", "folder", sub);
        insert("bookmarks", "mark", "folder", null);
        BookmarkStashActivity stash = openStash();
        // Position 0 is the Work folder, so position 1 is the bookmark "mark".
        action(list(stash), R.id.editbookmarkstash, 1);
        ((EditText) dialog().findViewById(R.id.bk_inputdescription)).setText("renamed");
        ok();
        assertEquals("Work;renamed;", titles(list(stash)));
        action(list(stash), R.id.movebookmarkstash, 1);
        ((Spinner) dialog().findViewById(R.id.bookmarkstashMoveSpinner)).setSelection(1);
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM bookmarks WHERE description='renamed' AND folder=" + work));
        assertEquals("Work;", titles(list(stash)));
        // Deleting Work removes Sub and the bookmark inside Sub as well, so both tables end empty.
        action(list(stash), R.id.deletebookmarkstash, 0);
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM bookmarks") + count("SELECT COUNT(*) FROM bookmarkfolders"));
        assertEquals("", titles(list(stash)));
    }

    /** Rules: a folder is no destination for itself (toast, no dialog), folder rename, back at the root finishes. */
    @Test
    public void bookmarkStashRules() throws Exception {
        unlocked();
        insert("bookmarkfolders", "Work", "parentfolder", null);
        BookmarkStashActivity stash = openStash();
        // Kept to show that the move below opens no new dialog.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Work is the only folder, and it cannot be moved into itself, so the move is cancelled
        // with a toast.
        action(list(stash), R.id.movebookmarkstash, 0);
        assertTrue(ShadowToast.showedToast("Move cancelled, no where to move."));
        assertSame(before, ShadowDialog.getLatestDialog());
        action(list(stash), R.id.editbookmarkstash, 0);
        ((EditText) dialog().findViewById(R.id.folder_inputdescription)).setText("Job");
        ok();
        assertEquals("Job;", titles(list(stash)));
        // At the root, Back finishes the activity, unlike Back inside a folder.
        stash.onBackPressed();
        assertTrue(stash.isFinishing());
    }
}
