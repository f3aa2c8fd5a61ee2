package com.evletro.beaverbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.view.View;

/**
 * Shows browser settings and keeps the summaries of the user agent, search provider and homepage
 * entries in step with their stored values.
 */
public final class BrowserPreferencesFragment extends android.support.v7.preference.e implements SharedPreferences.OnSharedPreferenceChangeListener {
    private BrowserPreferenceActivity activity;
    private ListPreference mobileDesktopPref;
    private ListPreference searchProviderPref;
    private EditTextPreference homepagePref;

    @Override
    public void a(String rootKey) {
        a.a("BrowserPreferences");
        b(rootKey);
        activity = (BrowserPreferenceActivity) h();
        activity.e().a().a(b().o);
        mobileDesktopPref = (ListPreference) b().c("mobileDesktopPref");
        searchProviderPref = (ListPreference) b().c("searchProviderPref");
        homepagePref = (EditTextPreference) b().c("homepagePref");

        // build flavor check
        if ("fullFlavor".equals("liteFlavor")) {
            homepagePref.f();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
        if (key.equals("mobileDesktopPref")) {
            final String ua = prefs.getString(key, "");
            updateUserAgent(ua);
        }
        else if (key.equals("searchProviderPref")) {
            final String sp = prefs.getString(key, "");
            updateSearchProvider(sp);
        }
        else if (key.equals("homepagePref")) {
            // This default is used only when the key was removed, not when it was set to an empty
            // string.
            final String hp = prefs.getString(key, a(R.string.homepage));
            updateHomepage(hp);
        }
    }

    /**
     * The values array and the labels array are parallel: the label at the index of the matching
     * value becomes the summary. An unmatched value leaves the summary unchanged.
     */
    private void updateUserAgent(String ua) {
        String[]  uavalues = i().getStringArray(R.array.useragents_values);
        String[]  uas = i().getStringArray(R.array.useragents);
        for (int i = 0; i < uavalues.length; i++) {
            if (uavalues[i].equals(ua)) {
                mobileDesktopPref.a((CharSequence) uas[i]);
                break;
            }
        }
    }

    private void updateHomepage(String url) {
        // build flavor check
        if ("fullFlavor".equals("liteFlavor")) {
            Preference preference = homepagePref;
            preference.a(preference.j_3.getString(R.string.litehomelimit));
        }
        else {
            homepagePref.a((CharSequence) url);
        }
    }

    private void updateSearchProvider(String sp) {
        String[]  searchvalues = i().getStringArray(R.array.searchproviders_values);
        String[]  searches = i().getStringArray(R.array.searchproviders);
        for (int i = 0; i < searchvalues.length; i++) {
            if (searchvalues[i].equals(sp)) {
                searchProviderPref.a((CharSequence) searches[i]);
                break;
            }
        }
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        Context context = this.g();
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.background_material_light));
    }

    @Override
    public void q() {
        super.q();
        if (mobileDesktopPref != null) {
            final String thisua = mobileDesktopPref.j().getString("mobileDesktopPref", "");
            updateUserAgent(thisua);
        }
        if (searchProviderPref != null) {
            final String searchprovider = searchProviderPref.j().getString("searchProviderPref", "");
            updateSearchProvider(searchprovider);
            final String hp = searchProviderPref.j().getString("homepagePref", a(R.string.homepage));
            updateHomepage(hp);
        }

        if (this != null) {
            // Registering here and unregistering in r() keeps updates limited to the visible
            // screen and stops the listener from leaking.
            b().j().registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void r() {
        super.r();
        b().j().unregisterOnSharedPreferenceChangeListener(this);
    }
}
