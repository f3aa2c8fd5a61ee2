/*
 * Robolectric tests that drive MainActivity through its password wizard and the address bar to
 * check how stashes are unlocked and how the unlocked session is saved and restored. The helpers
 * read state from two sides: sessionUrls reads the saved session rows from the application
 * database, and tabUrls reads the live tabs' WebViews, so tests can compare the two. Most tests
 * call the inherited storePassword before startMain, so a password is stored before any input
 * reaches the address bar. State on MainActivity such as addressBar, tabAdapter and
 * stashesUnlocked is static, and tests read and write it directly.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evletro.beaverbrowser.support.AesCrypto;
import com.evletro.beaverbrowser.support.BrowserDatabase;
import com.evletro.beaverbrowser.wizardpager.PasswordWizardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StashUnlockTest extends BrowserTestBase {
    /**
     * Three distinct URLs, so the saved and live tab lists in sessionRestored can be told apart.
     */
    private static final String A = "https://a.example.com/", B = "https://b.example.com/",
            C = "https://c.example.com/";

    /**
     * Asserts that the next started activity is the password wizard, builds that activity from the
     * same intent so it gets the intent's extras, and returns its Next button.
     * getNextStartedActivity consumes the intent, so this must run once, right after MainActivity
     * starts.
     */
    private Button wizardNext(MainActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordWizardActivity.class.getName(), started.getComponent().getClassName());
        Activity wizard = Robolectric.buildActivity(PasswordWizardActivity.class, started).setup().get();
        idle();
        return wizard.findViewById(R.id.wizard_next);
    }

    /**
     * Both fields are found from the button's root view, which is the wizard's window. The idle
     * lets queued work run before the button's enabled state is read.
     */
    private static boolean typeTwice(Button next, String password, String repeat) {
        ((EditText) next.getRootView().findViewById(R.id.wizard_password)).setText(password);
        ((EditText) next.getRootView().findViewById(R.id.wizard_password_repeat)).setText(repeat);
        idle();
        return next.isEnabled();
    }

    /**
     * Submits the text as an IME Go action, which is how a typed password or URL reaches
     * MainActivity, then idles so the posted work finishes before the caller asserts.
     */
    private static void enter(String text) {
        MainActivity.addressBar.setText(text);
        MainActivity.addressBar.onEditorAction(MainActivity.addressBar, EditorInfo.IME_ACTION_GO, null);
        idle();
    }

    /**
     * Row count of a table in the app's search database; used to show that nothing is recorded
     * while stashes are locked.
     */
    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(MainApplication.searchDatabase.database, table);
    }

    /**
     * Returns the url column of each session tab row in cursor order and closes the cursor
     * afterwards.
     */
    static List<String> sessionUrls() {
        List<String> urls = new ArrayList<>();
        Cursor cursor = MainApplication.searchDatabase.getSessionTabs();
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(cursor.getColumnIndex("url")));
        }
        cursor.close();
        return urls;
    }

    /**
     * Returns the URLs in adapter order, as each tab's WebView reports them.
     */
    static List<String> tabUrls() {
        List<String> urls = new ArrayList<>();
        for (WebPageFragment tab : MainActivity.tabAdapter.fragments) {
            urls.add(tab.webView.getUrl());
        }
        return urls;
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly. For a view that
     * is not a ViewGroup, the instanceof test in the loop condition ends the loop at once.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The wizard MainActivity starts stores the encrypted password and exit mode, then is no longer started. */
    @Test
    public void setStashPassword() throws Exception {
        MainActivity main = startMain();
        Button next = wizardNext(main);
        assertTrue(typeTwice(next, PASSWORD, PASSWORD));
        // The first Next leaves the password page. The next page's checkbox turns on exit mode,
        // and two more clicks finish the wizard.
        next.performClick();
        idle();
        ((CheckBox) next.getRootView().findViewById(R.id.exitmodecheckbox)).setChecked(true);
        next.performClick();
        idle();
        next.performClick();
        // The expected value is the password encrypted through AesCrypto with the same key, so the
        // test compares ciphertext and never decrypts.
        assertEquals(AesCrypto.encrypt("GCgZqpIIFy", PASSWORD), MainApplication.searchDatabase.getStoredPass());
        assertTrue(MainApplication.browserPrefs.getBoolean("runBackgroundPref", false));
        // Once a password is stored, starting MainActivity again must not launch the wizard.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Next stays off for a mismatch or a password of 3 characters. */
    @Test
    public void wizardNextOnlyWhileValid() {
        Button next = wizardNext(startMain());
        assertFalse(next.isEnabled());
        assertFalse(typeTwice(next, "abcd", "abce"));
        // Equal but only three characters long. The four-character pair that follows is the
        // shortest one this test accepts.
        assertFalse(typeTwice(next, "abc", "abc"));
        assertTrue(typeTwice(next, "abcd", "abcd"));
    }

    /** The stored password in the address bar unlocks: snackbar, closing notification, stash rows, recording. */
    @Test
    public void unlockStashes() throws Exception {
        storePassword();
        MainActivity main = startMain();
        // A tab is opened before unlocking so the session rows written on unlock can be compared
        // with more than one live tab.
        MainActivity.tabAdapter.addNewTab(A, true);
        enter("beaver tails");
        // Ordinary input while locked writes neither suggestion rows nor session cache rows.
        assertEquals(0, rows("navsuggest") + rows("session_cache"));
        enter(PASSWORD);
        assertTrue(MainActivity.stashesUnlocked);
        // Unlocking shows a progress dialog, which has been dismissed once the looper is idle.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(main.findViewById(R.id.content_frame), main.getString(R.string.passaccept)));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's content intent is a broadcast whose action closes the activity.
        PendingIntent close = shadowOf(nm).getAllNotifications().get(0).contentIntent;
        assertTrue(shadowOf(close).isBroadcastIntent());
        assertEquals("android.intent.CLOSE_ACTIVITY", shadowOf(close).getSavedIntent().getAction());
        // The drawer is opened without animation, so the row's visibility can be checked at once.
        MainActivity.drawerLayout.openDrawer(Gravity.START, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_drawer).findViewById(R.id.row_bookmarkstash_btn).getVisibility());
        MainActivity.drawerLayout.closeDrawer(Gravity.START, false);
        // Unlocking saves the open tabs as the session.
        assertEquals(tabUrls(), sessionUrls());
        enter("beaver tails");
        enter("www.example.com");
        MainActivity.currentTab().chromeClient.onReceivedTitle(MainActivity.currentTab().webView, "Example");
        // After unlocking, the search and the URL visit, whose title arrives through the chrome
        // client, leave exactly two suggestion rows.
        assertEquals(2, rows("navsuggest"));
    }

    /** Only the stored password unlocks; system search unlocks too. */
    @Test
    public void unlockOnlyWithStoredPassword() throws Exception {
        storePassword();
        startMain();
        enter("wrongpass");
        assertFalse(MainActivity.stashesUnlocked);
        // A wrong password is treated as ordinary input and loaded in the current tab.
        assertTrue(MainActivity.currentTab().webView.getUrl().endsWith("wrongpass"));
        // A system search whose query is the stored password also unlocks. The later assert shows
        // that the current tab is not sent to it.
        Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, PASSWORD)).create();
        idle();
        assertTrue(MainActivity.stashesUnlocked);
        assertTrue(MainActivity.currentTab().webView.getUrl().endsWith("wrongpass"));
    }

    /** Tabs opened and closed while unlocked are kept; the next unlock restores exactly them. */
    @Test
    public void sessionRestored() throws Exception {
        storePassword();
        MainActivity main = startMain();
        enter(PASSWORD);
        int a = MainActivity.tabAdapter.addNewTab(A, true);
        // B is opened and closed again, so it must not appear in the saved session.
        MainActivity.tabAdapter.closeTab(MainActivity.tabAdapter.addNewTab(B, true));
        idle();
        WebView view = MainActivity.tabAdapter.fragments.get(a).webView;
        // The instance is created before the WebViewClient callback is driven by hand.
        CookieSyncManager.createInstance(main);
        shadowOf(view).getWebViewClient().onPageFinished(view, C);
        // The saved session holds the quick start page and then C, because tab a's page finished
        // at C.
        List<String> saved = Arrays.asList(main.getString(R.string.quickstartpage), C);
        assertEquals(saved, sessionUrls());
        // Locks again by clearing the static flag directly. B is then opened so the live tabs
        // differ from the saved ones before the next unlock.
        MainActivity.stashesUnlocked = false;
        MainActivity.tabAdapter.addNewTab(B, false);
        enter(PASSWORD);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(saved, tabUrls());
        assertTrue(MainActivity.stashesUnlocked);
    }

    /** A homepage-only session isn't offered; Cancel starts a new session with the open tabs. */
    @Test
    public void sessionPromptRules() throws Exception {
        storePassword();
        MainActivity main = startMain();
        BrowserDatabase db = MainApplication.searchDatabase;
        // A session holding only the homepage is not offered, so this unlock completes without a
        // dialog.
        db.addSessionTab("1", main.getString(R.string.homepage));
        enter(PASSWORD);
        assertTrue(MainActivity.stashesUnlocked);
        MainActivity.stashesUnlocked = false;
        // Adding a second URL makes the session worth offering, so the next unlock waits on the
        // dialog.
        db.addSessionTab("2", A);
        enter(PASSWORD);
        assertFalse(MainActivity.stashesUnlocked);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(MainActivity.stashesUnlocked);
        assertEquals(tabUrls(), sessionUrls());
    }
}
