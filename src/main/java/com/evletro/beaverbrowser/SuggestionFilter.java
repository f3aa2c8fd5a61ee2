package com.evletro.beaverbrowser;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

/**
 * Queries SuggestionProvider with the typed text, which its query reads as selectionArgs[0].
 */
public class SuggestionFilter implements FilterQueryProvider {
    private final SuggestionAdapter adapter;

    public SuggestionFilter(SuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returning null leaves the suggestion list with no rows.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        // The bar filters with null to clear the list when the text is too short.
        if (constraint == null) {
            return null;
        }
        // The typed text is passed as the only selection argument; projection, selection and sort
        // order stay null.
        return adapter.getContentResolver().query(SuggestionProvider.CONTENT_URI, null, null,
                new String[]{constraint.toString()}, null);
    }
}
