package com.evletro.beaverbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.evletro.beaverbrowser.support.AesCrypto;
import com.evletro.beaverbrowser.support.BrowserDatabase;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the app as its launcher does (storage is mounted by run/'s MountStorage before MainApplication runs)
 * and clears the process-wide state the app keeps in statics, since Robolectric reuses one process.
 * MainActivity is never destroyed: its onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestBase {
    /**
     * The tests type this into the address bar to unlock the stashes, and storePassword stores it
     * encrypted.
     */
    public static final String PASSWORD = "secret42";

    /** Starts MainActivity from the launcher intent; the licence check answers on the next idle. */
    protected MainActivity startMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller.get();
    }

    /** Stores the stash password as the password wizard does, so MainActivity starts no wizard. */
    protected static void storePassword() throws Exception {
        ContentValues values = new ContentValues();
        values.put("key", MainApplication.searchDatabase.appKey);
        // The stored value is this password encrypted by AesCrypto with the same fixed first
        // argument, as the doc above describes.
        values.put("value", AesCrypto.encrypt("GCgZqpIIFy", PASSWORD));
        MainApplication.searchDatabase.database.insert("appnode", null, values);
    }

    /** Runs the main looper (posts, dialogs, finished AsyncTasks), giving background work time to post back. */
    protected static void idle() {
        // Five rounds of 100 ms looper time give about 500 ms of simulated time. The 20 ms real
        // sleep in each round gives real background threads about 100 ms of wall time to post
        // results back between rounds.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    @After
    public void resetProcessState() throws Exception {
        // BrowserDatabase holds a static singleton. Closing it and setting it to null makes the
        // next test open a fresh one instead of reusing a database the last test left open.
        Field instance = BrowserDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((BrowserDatabase) instance.get(null)).close();
        }
        instance.set(null, null);
        MainApplication.searchDatabase = null;
        // These statics outlive the test, so each test starts locked and with no MainActivity.
        MainActivity.stashesUnlocked = false;
        MainActivity.instance = null;
    }
}
