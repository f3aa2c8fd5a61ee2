package com.evletro.beaverbrowser;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Rows of the address bar's suggestion list: title, description and icon of each row that
 * SuggestionProvider returns. The icon column holds a drawable resource id as text.
 */
public class SuggestionAdapter extends SimpleCursorAdapter {

    public SuggestionAdapter(Context context, String[] from, int[] to) {
        super(context, R.layout.suggestion_row, null, from, to, 0);
    }

    /**
     * The text put into the address bar when a row is picked: the row's title.
     */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }
}
