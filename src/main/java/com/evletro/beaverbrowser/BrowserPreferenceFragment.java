/*
 * Builds the About screen of the browser's preferences and puts its title in the host activity's
 * action bar. The changelog, EULA, licensing and privacy policy entries each open their page in a
 * new tab through MainActivity.tabAdapter and then close the host activity. The version entry only
 * shows information: its title is the build type and version name, and its summary is the package
 * name. The host must be a BrowserPreferenceActivity.
 */
package com.evletro.beaverbrowser;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

public final class BrowserPreferenceFragment extends PreferenceFragmentCompat {
    private BrowserPreferenceActivity activity;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before setPreferencesFromResource, so the inflated preferences use the same
        // "BrowserPreferences" file that MainApplication loads into browserPrefs.
        getPreferenceManager().setSharedPreferencesName("BrowserPreferences");
        setPreferencesFromResource(R.xml.preferences_about, rootKey);

        // Throws ClassCastException if the fragment is hosted by any other activity.
        activity = (BrowserPreferenceActivity) getActivity();
        activity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());

        Preference eulaPref = findPreference("eulaPref");
        // Returning true marks the click as handled. Finishing the activity brings the browser
        // back with the new tab.
        eulaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.eulapage), false);
                activity.finish();
                return true;
            }
        });

        Preference licensingPref = findPreference("licensingPref");
        licensingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.licensepage), false);
                activity.finish();
                return true;
            }
        });

        Preference privacyPref = findPreference("privacypolicyPref");
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.privacypage), false);
                activity.finish();
                return true;
            }
        });

        Preference versionPref = findPreference("versionPref");
        // Stays empty if the package lookup fails, so the title then ends in "build ".
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(MainApplication.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Capitalizes the first letter of the build type. For example, "release" with versionName
        // "1.2" gives "Release build 1.2".
        versionPref.setTitle(Character.toUpperCase(BuildConfig.BUILD_TYPE.charAt(0)) + BuildConfig.BUILD_TYPE.substring(1) +
                " build " + version);
        versionPref.setSummary(MainApplication.packageName);

        Preference changelogPref = findPreference("changelogPref");
        changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.releasenotes), false);
                activity.finish();
                return true;
            }
        });
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives the preference list a light background colour from the resources.
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_material_light));
    }
}
