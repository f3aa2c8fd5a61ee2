package com.evletro.beaverbrowser;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Build;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.evletro.beaverbrowser.support.AdBlocker;
import com.evletro.beaverbrowser.support.BrowserDatabase;
import com.evletro.beaverbrowser.support.CookieHelper;

/**
 * Process-wide state shared by activities and the suggestion provider, set up once in onCreate
 * before any component reads it.
 */
public class MainApplication extends Application {
    public static SharedPreferences browserPrefs;
    public static SharedPreferences galleryPrefs;
    public static AdBlocker browserDataManager;
    public static BrowserDatabase searchDatabase;
    public static Boolean cookiesAllowed = false;
    public static String packageName;
    public static String initError;
    private static String LOG_TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        packageName = this.getApplicationContext().getPackageName();
        browserPrefs = getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
        galleryPrefs = getSharedPreferences("GalleryPreferences", MODE_PRIVATE);

        // Error logging is on unless the user turned it off.
        if (browserPrefs.getBoolean("errorloggingPref", true))
            a.a.a.a.c.a(this, new com.b.a.a_2());

        // A database failure does not stop startup. The message is kept in initError and
        // searchDatabase stays null, which makes SuggestionProvider.onCreate report failure.
        try {
            searchDatabase = BrowserDatabase.getInstance(getApplicationContext());
        } catch (Exception ex) {
            MainApplication.initError = ex.getMessage();
        }

        // Cookies are accepted by default.
        CookieHelper.setAcceptCookies(browserPrefs.getBoolean("allowcookiesPref", true));
        // Clearing is on by default, so each launch wipes cookies, saved HTTP auth credentials and
        // all web storage unless the user opts out.
        if (browserPrefs.getBoolean("clearcookiesPref", true)) {
            CookieHelper.clearCookies(this.getApplicationContext());
            WebViewDatabase.getInstance(getApplicationContext()).clearHttpAuthUsernamePassword();
            WebStorage.getInstance().deleteAllData();
        }
        browserDataManager = new AdBlocker(this.getApplicationContext());

        if (browserPrefs.getBoolean("muteaudioPref", false)) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Flag 1 is AudioManager.FLAG_SHOW_UI, so the volume panel appears when the stream is
            // muted.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 1);
        }

        Context context = getApplicationContext();
        e_2.a_2 configBuilder = new e_2.a_2(context);
        // The custom downloader is set before defaults are filled in, so the q == null fallback
        // below never replaces it.
        configBuilder.q = new CustomImageDownloader(context);

        // Fill in defaults for the image loader settings left unset
        if (configBuilder.c == null) {
            configBuilder.c = com.c.a.b.a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
        } else {
            configBuilder.e = true;
        }
        if (configBuilder.d == null) {
            configBuilder.d = com.c.a.b.a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
        } else {
            configBuilder.f = true;
        }
        if (configBuilder.o == null) {
            if (configBuilder.p == null) {
                configBuilder.p = new com.c.a.a.a.b.b();
            }
            configBuilder.o = com.c.a.b.a_2.a(configBuilder.b, configBuilder.p, configBuilder.l, configBuilder.m);
        }
        if (configBuilder.n == null) {
            Context builderContext = configBuilder.b;
            int memoryCacheSize = configBuilder.k;
            if (memoryCacheSize == 0) {
                ActivityManager activityManager = (ActivityManager) builderContext.getSystemService(Context.ACTIVITY_SERVICE);
                int memoryClass = activityManager.getMemoryClass();
                // Use the large heap limit when the app asks for a large heap
                if (Build.VERSION.SDK_INT >= 11
                        && (builderContext.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0) {
                    memoryClass = activityManager.getLargeMemoryClass();
                }
                // Uses one eighth of the heap limit in bytes. For example, a memory class of 64
                // gives 64 * 1048576 / 8 = 8388608 bytes, which is 8 MB.
                memoryCacheSize = memoryClass * 1048576 / 8;
            }
            configBuilder.n = new com.c.a.a.b.a.b(memoryCacheSize);
        }
        if (configBuilder.i) {
            configBuilder.n = new com.c.a.a.b.a.a_2(configBuilder.n, new com.c.a.c.d$1());
        }
        if (configBuilder.q == null) {
            Context builderContext = configBuilder.b;
            configBuilder.q = new com.c.a.b.d.a_2(builderContext);
        }
        if (configBuilder.r == null) {
            boolean writeLogs = configBuilder.t;
            configBuilder.r = new com.c.a.b.b.a_2(writeLogs);
        }
        if (configBuilder.s == null) {
            configBuilder.s = new c_2.a_2().b();
        }
        // Every unset field must be filled above before this constructor runs, and the loader is
        // configured once here for the whole process.
        e_2 mConfig = new e_2(configBuilder, (byte) 0);
        d_2.a().a(mConfig);
    }

}
