/*
 * Builds the help settings screen from XML and wires its entries. Three entries open a help page
 * in a new browser tab and close the settings activity. The contact entry starts an email composer
 * whose subject carries the installed app's version. Values are kept in the BrowserPreferences
 * file, which is named before the XML is loaded.
 */
package com.evletro.beaverbrowser;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

public final class HelpPreferenceFragment extends PreferenceFragmentCompat {

    private BrowserPreferenceActivity activity;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before setPreferencesFromResource so the screen reads and writes this file
        // rather than the default shared preferences.
        getPreferenceManager().setSharedPreferencesName("BrowserPreferences");
        setPreferencesFromResource(R.xml.preferences_help, rootKey);

        activity = (BrowserPreferenceActivity) getActivity();
        // Shows the screen's own title in the host's action bar, so the host must be a
        // BrowserPreferenceActivity or the cast fails.
        activity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());

        Preference tutorialPref = findPreference("tutorialPref");
        tutorialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the page named by a string resource in a new tab, then finishes the
                // settings activity so the user leaves the help screen.
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.tutorialpage), false);
                activity.finish();
                return true;
            }
        });

        Preference quickstartPref = findPreference("quickstartPref");
        quickstartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.quickstartpage), false);
                activity.finish();
                return true;
            }
        });

        Preference faq = findPreference("faqPref");
        faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainActivity.tabAdapter.addNewTab(activity.getString(R.string.faqpage), false);
                activity.finish();
                return true;
            }
        });

        final String EMAIL_ADDRESS = "contact@support.example";

        Preference contact = findPreference("contactPref");
        contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A mailto URI with ACTION_SENDTO limits the choice to apps that handle email.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", EMAIL_ADDRESS, null));
                PackageInfo pInfo = null;
                String version = "";
                // If the package lookup fails, the version stays empty and the subject is built
                // without it.
                try {
                    pInfo = activity.getPackageManager().getPackageInfo(MainApplication.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (pInfo != null) {
                    version = pInfo.versionName;
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Frost " + version + " Browser Contact");
                // Wrapping the intent in a chooser lets the user pick the mail app each time.
                activity.startActivity(Intent.createChooser(emailIntent, EMAIL_ADDRESS));
                return true;
            }
        });

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints an opaque light background over the fragment's view.
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_material_light));
    }
}
