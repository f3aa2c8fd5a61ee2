package com.evletro.beaverbrowser;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evletro.beaverbrowser.support.BrowserDatabase;

public class SuggestionProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evletro.beaverbrowser.SuggestionProvider/records");

    public SuggestionProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider is read-only, so insert, update and delete do nothing.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {

        // Returns false when the database failed to open in MainApplication.
        return MainApplication.searchDatabase != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        BrowserDatabase mDatabase = MainApplication.searchDatabase;
        // selectionArgs[0] holds the typed text. A null or empty array throws here.
        String queryString = selectionArgs[0];
        String webSearchText = MainActivity.instance.getString(R.string.searchtheweb);
        String strQuery;
        String[] queryArgs;

        // When unlocked, history is searched with a full-text prefix match (the text plus "*").
        // Stored icon ids are mapped to display ids, and a synthetic web-search row is appended
        // with UNION ALL. Each row's id (0 for the web-search row) is added to its intent's data Uri.
        if (MainActivity.stashesUnlocked) {
            strQuery = "SELECT * FROM (SELECT rowid AS _id, " +
                    SearchManager.SUGGEST_COLUMN_TEXT_1 + ", " +
                    SearchManager.SUGGEST_COLUMN_TEXT_2 + ", " +
                    "CASE WHEN suggest_icon_1 = 2130837547 THEN '2130837645' WHEN suggest_icon_1 = 2130837548" +
                    " THEN '2130837633' WHEN suggest_icon_1 = 2130837549 THEN '2130837658' " +
                    "END AS " + SearchManager.SUGGEST_COLUMN_ICON_1 + ", rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID + " " +
                    "FROM navsuggest " +
                    "WHERE navsuggest " +
                    "MATCH ? " +
                    "UNION ALL " +
                    "SELECT '0', ?, ?, '2130837658', '0') " +
                    "ORDER BY " + SearchManager.SUGGEST_COLUMN_ICON_1 + " ASC;"; // Make sure web search shows up at end of list
            // Quotes and brackets are full-text operators, so they are left out of the match.
            queryArgs = new String[]{(queryString.replaceAll("[\"()]", " ") + "*"), queryString, webSearchText};
        } else {
            // When locked, history is never queried and only the web-search row is returned.
            strQuery = "SELECT '0' AS _id, ? AS " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ", ? AS " +
                    SearchManager.SUGGEST_COLUMN_TEXT_2 + ", '2130837658' AS " + SearchManager.SUGGEST_COLUMN_ICON_1 +
                    ", '0' AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;
            queryArgs = new String[]{queryString, webSearchText};
        }

        Cursor query = mDatabase.database.rawQuery(strQuery, queryArgs);
        return query;


    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
