/*
 * Robolectric tests of how the browser starts, how its licence check refuses or admits it, when it
 * asks for a rating and how it is closed. The tests use helpers from BrowserTestBase (startMain,
 * which returns the shown MainActivity, plus storePassword and idle). The private helpers here
 * read shared preferences, the URL last loaded into the first tab, the next activity the
 * application started, and the showing alert dialog picked out by its positive button's text.
 * Rating state is written straight into the "apprater" preferences before a launch, so the prompt
 * rule can be checked with chosen launch counts and ages.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.evletro.beaverbrowser.support.AdBlocker;
import com.evletro.beaverbrowser.support.StorageUtils;
import com.evletro.beaverbrowser.wizardpager.PasswordWizardActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class LaunchTest extends BrowserTestBase {
    /**
     * One day in milliseconds, 86,400,000. It is long because callers multiply it: 60 * DAY is
     * 5,184,000,000, which would overflow an int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * The Robolectric application whose preferences and started-activity queue the helpers
     * inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String firstTabUrl() {
        // The shadow records the last URL passed to loadUrl. Only tab 0 is read, so with several
        // tabs this says nothing about the others.
        return shadowOf(MainActivity.tabAdapter.fragments.get(0).webView).getLastLoadedUrl();
    }

    private Intent lastStarted() {
        // Each call pops one intent from the shadow's queue and returns null once the queue is
        // empty. launchLaterRun relies on that null.
        return shadowOf(app).getNextStartedActivity();
    }

    private AlertDialog shownDialog(int button) {
        // Scans every dialog shown so far and returns the first AlertDialog that is still showing
        // and whose positive button text equals the given string, or null. Matching on the button
        // tells the licence dialog (OK) from the rate dialog (rate now).
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && app.getString(button).equals(
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private View row(MainActivity activity, int text) {
        ArrayList<View> rows = new ArrayList<>();
        // With FIND_VIEWS_WITH_TEXT the match is a case-insensitive substring. get(0) throws
        // IndexOutOfBoundsException when the drawer has no such row.
        activity.findViewById(R.id.left_drawer).findViewsWithText(rows, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return rows.get(0);
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs pending looper work, so effects posted by the click, such as the dismissal, happen
        // before the next assertion.
        idle();
    }

    private void setRater(long launches, long daysAgo) {
        // With launches 6 and daysAgo 8, the first launch is dated 8 * DAY ms before now, and the
        // next counted start makes it the 7th launch. commit writes synchronously, so the values
        // are stored before the activity reads them.
        prefs("apprater").edit().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    /** First run: database from the asset, prefs, cookies, ad filter, image loader, quickstart tab, wizard. */
    @Test
    public void launchFirstRun() throws Exception {
        startMain();
        assertNull(MainApplication.initError);
        assertTrue(new File(StorageUtils.getAppDirectory(app), "beaverbrowser").isFile());
        // Counts how many of the seven named tables exist in sqlite_master. A result of 7 means
        // every one was created; a missing table gives fewer.
        Cursor tables = MainApplication.searchDatabase.database.rawQuery("SELECT name FROM sqlite_master WHERE name IN "
                + "('appnode','bookmarks','bookmarkfolders','folders','images','session_cache','navsuggest')", null);
        assertEquals(7, tables.getCount());
        tables.close();
        assertEquals(app.getString(R.string.quickstartpage), firstTabUrl());
        assertTrue(MainApplication.browserPrefs.getBoolean("dismissedTutorial", false));
        // The running versionName must be stored here. launchLaterRun checks the other side: with
        // no version stored, the first tab opens the release notes.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                PreferenceManager.getDefaultSharedPreferences(app).getString("PREFS_VERSION_KEY", null));
        assertEquals(1, prefs("apprater").getLong("launch_count", 0));
        assertTrue(prefs("apprater").getLong("date_firstlaunch", 0) > 0);
        // No password was stored, so the first run starts the password wizard.
        assertEquals(PasswordWizardActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(ImageLoader.getInstance().isInited());
        MainApplication.browserPrefs.edit().putBoolean("adBlockPref", true).commit();
        // Polls up to 250 times, 20 ms apart (about 5 seconds), and stops as soon as the sample
        // host is blocked, because the block list may not be ready when the preference is set.
        for (int i = 0; i < 250 && !AdBlocker.isBlocked("http://ads.doubleclick.net/x"); i++) {
            Thread.sleep(20);
        }
        assertTrue(AdBlocker.isBlocked("http://ads.doubleclick.net/x"));
        // A host missing from the list stays unblocked.
        assertFalse(AdBlocker.isBlocked("http://example.org/"));
    }

    /** Later runs: homepage, release notes after a version change, no wizard with a password, cookie policy. */
    @Test
    public void launchLaterRun() throws Exception {
        // With a password stored, no wizard may start; the final null checks this.
        storePassword();
        MainApplication.browserPrefs.edit().putBoolean("dismissedTutorial", true)
                .putBoolean("allowcookiesPref", false).commit();
        // Runs the application's setup again with the new preferences, so cookies are refused
        // before any activity starts.
        app.onCreate();
        assertFalse(CookieManager.getInstance().acceptCookie());
        startMain();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // Nothing has stored a version yet, so the first tab opens the release notes URL with "#"
        // and the versionName appended.
        assertEquals(app.getString(R.string.releasenotes) + "#" + version, firstTabUrl());
        // This start finds the version stored by the previous one, so it falls back to the home
        // page.
        startMain();
        assertEquals(app.getString(R.string.homepage), firstTabUrl());
        assertNull(lastStarted());
    }

    /** The refused check shows access denied after the first idle; OK opens the store and finishes. */
    @Test
    public void licenceCheck() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Building the controller by hand, instead of through startMain, lets the test look at
        // dialogs between create and the rest of the lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        assertNull(shownDialog(R.string.ok));
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        AlertDialog dialog = shownDialog(R.string.ok);
        assertEquals(app.getString(R.string.accessdenied),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = lastStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link uses the fixed package id rather than getPackageName.
        assertEquals("market://details?id=com.evletro.beaverbrowser", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    /** Licence gate: stale or forged stored checks never let the app through; stale keys are removed. */
    @Test
    public void licenceGateStoredChecksDoNotAllow() {
        SharedPreferences browser = prefs("BrowserPreferences");
        // The last check is 60 days old. After this start, access_key, obfu_access_key and
        // lastcheck must all be gone.
        browser.edit().putLong("lastcheck", System.currentTimeMillis() - 60 * DAY)
                .putString("access_key", "k").putString("obfu_access_key", "k").commit();
        startMain();
        assertNotNull(shownDialog(R.string.ok));
        assertFalse(browser.contains("access_key") || browser.contains("obfu_access_key") || browser.contains("lastcheck"));
        // Clears the list of shown dialogs, so the next lookup can only find a dialog from the
        // second start.
        ShadowDialog.reset();
        // This time the check is fresh but the two stored key values differ, and the denial must
        // still appear.
        browser.edit().putLong("lastcheck", System.currentTimeMillis())
                .putString("access_key", "k").putString("obfu_access_key", "forged").commit();
        startMain();
        assertNotNull(shownDialog(R.string.ok));
    }

    /** The 7th launch after 7 days asks; rate now opens the store, later asks again, no thanks stops it. */
    @Test
    public void ratePrompt() {
        SharedPreferences rater = prefs("apprater");
        // Six launches seeded 8 days back, so this start is the 7th launch after more than 7 days.
        setRater(6, 8);
        startMain();
        press(shownDialog(R.string.ratenow), DialogInterface.BUTTON_POSITIVE);
        Intent store = lastStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(rater.getBoolean("dontshowagain", false));
        // Clearing the flag brings the prompt back. The count is now 8, so the prompt also shows
        // past the 7th launch.
        rater.edit().putBoolean("dontshowagain", false).commit();
        startMain();
        AlertDialog later = shownDialog(R.string.ratenow);
        // The neutral "later" button closes the dialog without setting dontshowagain.
        press(later, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(later.isShowing());
        assertFalse(rater.getBoolean("dontshowagain", false));
        startMain();
        press(shownDialog(R.string.ratenow), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rater.getBoolean("dontshowagain", false));
        // Drops the dialogs already shown, so the stale rate dialog cannot be matched again.
        ShadowDialog.reset();
        startMain();
        assertNull(shownDialog(R.string.ratenow));
        // The seed was 6, and the three starts made while dontshowagain was false gave 7, 8 and 9.
        // The last start, made with the flag set, leaves the count at 9.
        assertEquals(9, rater.getLong("launch_count", 0));
    }

    /** Rate prompt rule: neither the 6th launch after 8 days nor the 7th after 6 days asks. */
    @Test
    public void ratePromptNeedsSevenLaunchesAndSevenDays() {
        // Five launches seeded, so this start is only the 6th, although 8 days have passed.
        setRater(5, 8);
        startMain();
        assertNull(shownDialog(R.string.ratenow));
        // This start is the 7th launch, but the first launch was only 6 days ago.
        setRater(6, 6);
        startMain();
        assertNull(shownDialog(R.string.ratenow));
        // The count reaching 7 shows the second start was still counted even though no prompt
        // showed.
        assertEquals(7, prefs("apprater").getLong("launch_count", 0));
    }

    /** The exit row, the notification's broadcast and back on the last tab (confirmed) finish the app. */
    @Test
    public void closeTheApp() throws Exception {
        MainActivity activity = startMain();
        row(activity, R.string.menu_exit).performClick();
        assertTrue(activity.isFinishing());

        activity = startMain();
        // Set to true first, so the broadcast's reset to false can be seen.
        MainActivity.stashesUnlocked = true;
        // A broadcast with this action makes the running activity finish once idle delivers it.
        app.sendBroadcast(new Intent("android.intent.CLOSE_ACTIVITY"));
        idle();
        assertFalse(MainActivity.stashesUnlocked);
        assertTrue(activity.isFinishing());

        MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref", true).commit();
        activity = startMain();
        // lastBackPressTime is static (set with a null target). Resetting it to 0 keeps a value
        // left by an earlier start from affecting this back press.
        Field lastBack = MainActivity.class.getDeclaredField("lastBackPressTime");
        lastBack.setAccessible(true);
        lastBack.setLong(null, 0L);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog confirm = shownDialog(R.string.yes);
        // The back press on the last tab only asks; nothing finishes before the confirmation.
        assertFalse(activity.isFinishing());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** Close rule: leaving the app finishes it only in exit mode, and not when the app opened another screen. */
    @Test
    public void leavingTheAppFinishesOnlyInExitMode() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start, resume and visible in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // With runBackgroundPref not set, stopping leaves the activity alive.
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref", true).commit();
        controller.restart().resume();
        // Opening settings from the drawer starts another screen, so the stop that follows must
        // not finish the activity.
        row(controller.get(), R.string.menu_settings).performClick();
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        // After returning, a plain pause and stop with runBackgroundPref set does finish it.
        controller.restart().resume().pause().stop();
        assertTrue(controller.get().isFinishing());
    }
}
