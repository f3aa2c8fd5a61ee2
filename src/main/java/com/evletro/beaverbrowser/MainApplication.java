/*
 * Sets up the whole process when the app starts. It fills public static fields (preferences,
 * search database, ad blocker, package name) that other classes read directly, then applies the
 * user's privacy and audio settings. The preferences are loaded first because every later step
 * reads them. If opening the database fails, the error is saved instead of thrown.
 */
package com.evletro.beaverbrowser;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.crashlytics.android.Crashlytics;
import com.evletro.beaverbrowser.support.AdBlocker;
import com.evletro.beaverbrowser.support.BrowserDatabase;
import com.evletro.beaverbrowser.support.CookieHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends Application {
    public static SharedPreferences browserPrefs;
    public static SharedPreferences galleryPrefs;
    public static AdBlocker browserDataManager;
    public static BrowserDatabase searchDatabase;
    public static Boolean cookiesAllowed = false;
    public static String packageName;
    /**
     * Holds the message from a failed database open. It stays null when the open succeeds.
     */
    public static String initError;
    private static String LOG_TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        packageName = this.getApplicationContext().getPackageName();
        browserPrefs = getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
        galleryPrefs = getSharedPreferences("GalleryPreferences", MODE_PRIVATE);

        // Crash reporting defaults to on and is skipped only when the preference is false.
        if (browserPrefs.getBoolean("errorloggingPref", true))
            Fabric.with(this, new Crashlytics());

        // Catching the failure lets the app still start. searchDatabase then stays null, and
        // SuggestionProvider.onCreate reports false.
        try {
            searchDatabase = BrowserDatabase.getInstance(getApplicationContext());
        } catch (Exception ex) {
            MainApplication.initError = ex.getMessage();
        }

        CookieHelper.setAcceptCookies(browserPrefs.getBoolean("allowcookiesPref", true));
        // This preference defaults to true, so each start clears cookies, saved HTTP auth
        // credentials and web storage unless the user turns it off.
        if (browserPrefs.getBoolean("clearcookiesPref", true)) {
            CookieHelper.clearCookies(this.getApplicationContext());
            WebViewDatabase.getInstance(getApplicationContext()).clearHttpAuthUsernamePassword();
            WebStorage.getInstance().deleteAllData();
        }
        browserDataManager = new AdBlocker(this.getApplicationContext());

        // Defaults to off. When on, the music stream volume is set to 0 at each start.
        if (browserPrefs.getBoolean("muteaudioPref", false)) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The volume panel appears when the stream is muted.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        }

        Context context = getApplicationContext();
        // ImageLoader must be initialized before any use. Images are fetched through
        // ImageStashImageDownloader.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).imageDownloader(new ImageStashImageDownloader(context)).build();
        ImageLoader.getInstance().init(config);
    }

}
