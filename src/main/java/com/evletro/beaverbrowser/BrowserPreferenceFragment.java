package com.evletro.beaverbrowser;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.View;

public final class BrowserPreferenceFragment extends android.support.v7.preference.e {
    private BrowserPreferenceActivity activity;

    @Override
    public final void a(String rootKey) {
        // This preferences file name must match the one MainApplication and SearchActivity read.
        a.a("BrowserPreferences");
        b(rootKey);

        activity = (BrowserPreferenceActivity) h();
        activity.e().a().a(b().o);

        Preference eulaPref = a((CharSequence) "eulaPref");
        // Each link opens its page in a new tab and closes settings. Returning true marks the
        // click as handled.
        eulaPref.m = new Preference.c() {
            @Override
            public final boolean a() {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.eulapage), false);
                activity.finish();
                return true;
            }
        };

        Preference licensingPref = a((CharSequence) "licensingPref");
        licensingPref.m = new Preference.c() {
            @Override
            public final boolean a() {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.licensepage), false);
                activity.finish();
                return true;
            }
        };

        Preference privacyPref = a((CharSequence) "privacypolicyPref");
        privacyPref.m = new Preference.c() {
            @Override
            public final boolean a() {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.privacypage), false);
                activity.finish();
                return true;
            }
        };

        Preference versionPref = a((CharSequence) "versionPref");
        // The version stays empty if the package lookup fails.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(MainApplication.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Capitalises the build type, so "release" shows as "Release build " followed by the
        // version. An empty build type would throw here.
        versionPref.b(Character.toUpperCase(BuildConfig.BUILD_TYPE.charAt(0)) + BuildConfig.BUILD_TYPE.substring(1) +
                " build " + version);
        versionPref.a(MainApplication.packageName);

        Preference changelogPref = a((CharSequence) "changelogPref");
        changelogPref.m = new Preference.c() {
            @Override
            public final boolean a() {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.releasenotes), false);
                activity.finish();
                return true;
            }
        };
    }

    @Override
    public final void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        view.setBackgroundColor(android.support.v4.content.c.c(g(), R.color.background_material_light));
    }
}
