/*
 * Handles ACTION_SEARCH intents without showing a window. It works out the text (typed, or taken
 * from the chosen suggestion row), loads it in MainActivity's current tab and finishes. The text
 * is first checked against a stored encrypted value. Then it is either kept as a URL or turned
 * into a search-provider URL. recordInHistory stays true only for plain URLs entered while stashes
 * are unlocked.
 */
package com.evletro.beaverbrowser;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evletro.beaverbrowser.support.AesCrypto;

public class SearchActivity extends AppCompatActivity {
    private final String LOG_TAG = "SearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity only forwards the query, so it is never shown.
        setVisible(false);

        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            Boolean recordInHistory = true;
            String query = getIntent().getStringExtra(SearchManager.QUERY);

            // No query extra means the user picked a suggestion, so the text comes from the
            // suggestion row whose id ends the intent's data Uri.
            if (query == null) {
                recordInHistory = false;
                Uri data = getIntent().getData();
                // The typed text goes in as the first selection argument, which
                // SuggestionProvider.query reads as selectionArgs[0].
                Cursor cursor = managedQuery(data, null, null, new String[]{getIntent().getStringExtra(SearchManager.USER_QUERY)}, null);

                if (cursor == null) {
                    finish();
                    // super.onCreate is still called before each early return, as Activity
                    // requires.
                    super.onCreate(savedInstanceState);
                    return;
                } else {
                    cursor.moveToFirst();
                    // Moves forward until the row's intent data id matches the Uri's last segment.
                    // The web-search row has id "0".
                    while (!data.getLastPathSegment().equals(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)))) {
                        cursor.moveToNext();
                    }
                    // A null TEXT_2 means the row's text is searched for. A TEXT_2 equal to the
                    // searchtheweb string marks the appended web-search row.
                    query = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2));

                    if (query == null) {

                        // The text is URL-encoded (spaces as %20) before it is appended to the
                        // search provider prefix.
                        query = getSearchPrefix() + Uri.encode(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));

                    } else if (query.equals(getString(R.string.searchtheweb))) {

                        // While unlocked, the text is saved as a suggestion with the clock icon.
                        if (MainActivity.stashesUnlocked) {
                            MainApplication.searchDatabase.addNavSuggestion(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)), null,
                                    R.drawable.ic_action_clock);
                            recordInHistory = false;
                        }

                        query = getSearchPrefix() + Uri.encode(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
                    }
                }
            }

            // Text longer than 3 characters is encrypted and compared with the value stored in the
            // database. On a match, checkSessionRestore runs and nothing is loaded. If encryption
            // throws, p stays null and the text is handled as an ordinary query.
            if (query.length() > 3) {
                String p = null;
                try {
                    p = AesCrypto.encrypt("CRYPTO_KEY_PLACEHOLDER", query);
                } catch (Exception ex) {
                }

                if (p != null) {
                    if (p.equals(MainApplication.searchDatabase.getStoredPass())) {
                        MainActivity.instance.checkSessionRestore();
                        recordInHistory = false;
                        finish();
                        super.onCreate(savedInstanceState);
                        return;
                    }
                }
            }

            // Text with a space or without a dot counts as search terms. For example, "beaver dam"
            // becomes the prefix plus "beaver%20dam", while "example.com" is loaded as it is.
            if (query.contains(" ") || !query.contains(".")) {
                recordInHistory = false;
                if (MainActivity.stashesUnlocked) {
                    MainApplication.searchDatabase.addNavSuggestion(query, null, R.drawable.ic_action_clock);
                }
                query = getSearchPrefix() + Uri.encode(query);
            }

            // Nothing is recorded in history while stashes are locked.
            if (!MainActivity.stashesUnlocked) {
                recordInHistory = false;
            }
            MainActivity.loadUrlInCurrentTab(query, recordInHistory);
            finish();
        }

        super.onCreate(savedInstanceState);
    }

    private String getSearchPrefix() {
        SharedPreferences preferences = getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
        // Falls back to the DuckDuckGo address string when no provider has been chosen.
        return preferences.getString("searchProviderPref", getString(R.string.duckduckgoaddress));
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false stops a new search from being started from this activity.
        return false;
    }
}
