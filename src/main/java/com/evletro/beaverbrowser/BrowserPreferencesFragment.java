/*
 * Shows the browser settings screen, stored in the shared-preferences file "BrowserPreferences",
 * and keeps the summaries of the user agent, search provider and homepage entries in step with
 * their stored values. onResume fills all three summaries from the current values and then
 * registers the fragment as a change listener. onPause unregisters it, so only edits made while
 * the screen is visible reach onSharedPreferenceChanged, which refreshes the summary for the
 * changed key alone. List summaries are found by matching the stored value in a values array and
 * showing the label at the same index.
 */
package com.evletro.beaverbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

public final class BrowserPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private BrowserPreferenceActivity activity;
    private ListPreference mobileDesktopPref;
    private ListPreference searchProviderPref;
    private EditTextPreference homepagePref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before setPreferencesFromResource so the inflated preferences read and write
        // this named file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("BrowserPreferences");
        setPreferencesFromResource(R.xml.preferences_browser, rootKey);
        // The cast requires the host to be a BrowserPreferenceActivity; any other host throws
        // ClassCastException here.
        activity = (BrowserPreferenceActivity) getActivity();
        activity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());
        // These lookups return null when the XML has no such key, which onResume checks before
        // use.
        mobileDesktopPref = (ListPreference) findPreference("mobileDesktopPref");
        searchProviderPref = (ListPreference) findPreference("searchProviderPref");
        homepagePref = (EditTextPreference) findPreference("homepagePref");

        // build flavor check
        if ("fullFlavor".equals("liteFlavor")) {
            // The two literals differ, so this line is not reached and the homepage entry stays
            // editable.
            homepagePref.setEnabled(false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
        // Called for every key in the file, and keys other than these three are ignored. The
        // homepage falls back to the built-in homepage string, the other two to an empty string.
        if (key.equals("mobileDesktopPref")) {
            final String ua = prefs.getString(key, "");
            updateUserAgent(ua);
        }
        else if (key.equals("searchProviderPref")) {
            final String sp = prefs.getString(key, "");
            updateSearchProvider(sp);
        }
        else if (key.equals("homepagePref")) {
            final String hp = prefs.getString(key, getString(R.string.homepage));
            updateHomepage(hp);
        }
    }

    private void updateUserAgent(String ua) {
        // Both arrays must share order and length: if the stored value equals uavalues[2], the
        // summary becomes uas[2]. With no match the loop ends and the summary is left as it was.
        String[]  uavalues = getResources().getStringArray(R.array.useragents_values);
        String[]  uas = getResources().getStringArray(R.array.useragents);
        for (int i = 0; i < uavalues.length; i++) {
            if (uavalues[i].equals(ua)) {
                mobileDesktopPref.setSummary(uas[i]);
                break;
            }
        }
    }

    /**
     * The literal comparison matches the one in onCreatePreferences, so the else branch runs and
     * the summary shows the stored URL.
     */
    private void updateHomepage(String url) {
        // build flavor check
        if ("fullFlavor".equals("liteFlavor")) {
            Preference preference = homepagePref;
            preference.setSummary(preference.getContext().getString(R.string.litehomelimit));
        }
        else {
            homepagePref.setSummary(url);
        }
    }

    private void updateSearchProvider(String sp) {
        // Uses the same index matching as updateUserAgent, over the search provider arrays.
        String[]  searchvalues = getResources().getStringArray(R.array.searchproviders_values);
        String[]  searches = getResources().getStringArray(R.array.searchproviders);
        for (int i = 0; i < searchvalues.length; i++) {
            if (searchvalues[i].equals(sp)) {
                searchProviderPref.setSummary(searches[i]);
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = this.getContext();
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.background_material_light));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mobileDesktopPref != null) {
            // Reads through the preference's own SharedPreferences, which is the file named in
            // onCreatePreferences.
            final String thisua = mobileDesktopPref.getSharedPreferences().getString("mobileDesktopPref", "");
            updateUserAgent(thisua);
        }
        if (searchProviderPref != null) {
            final String searchprovider = searchProviderPref.getSharedPreferences().getString("searchProviderPref", "");
            updateSearchProvider(searchprovider);
            // The homepage is read through the search provider preference, so its summary is
            // refreshed here only when that preference was found.
            final String hp = searchProviderPref.getSharedPreferences().getString("homepagePref", getString(R.string.homepage));
            updateHomepage(hp);
        }

        if (this != null) {
            // Registering here and unregistering in onPause() keeps updates limited to the visible
            // screen and stops the listener from leaking.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no updates arrive once the screen is no
        // longer visible.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
