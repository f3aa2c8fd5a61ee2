package com.evletro.beaverbrowser.support;

import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.R;

public final class SearchEngines {

    /**
     * Returns the chosen search provider's address, which search terms are appended to. Falls back
     * to the DuckDuckGo address resource when no provider has been chosen.
     */
    public static String getSearchProviderAddress() {
        // The default is read through MainActivity.instance, so that activity must exist before
        // this is called.
        return MainApplication.browserPrefs.getString("searchProviderPref", MainActivity.instance.getString(R.string.duckduckgoaddress));
    }
}
