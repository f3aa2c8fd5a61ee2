package com.evletro.beaverbrowser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only rows of the bookmark stash: the folders and bookmarks of one parent folder, from the
 * view v_bookmarkstash.
 */
public class BookmarkStashProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evletro.beaverbrowser.BookmarkStashProvider");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // selectionArgs[0] is the parent folder id, null at the root. A null can't be bound, so
        // the root is selected with IS NULL. Folders come first, then bookmarks, each by title.
        String parentFolder = selectionArgs[0];
        String order = "folderID IS NULL, title COLLATE NOCASE ASC";
        if (parentFolder == null) {
            return MainApplication.searchDatabase.database.query("v_bookmarkstash", projection, "parentfolder IS NULL", null, null, null, order);
        }
        return MainApplication.searchDatabase.database.query("v_bookmarkstash", projection, "parentfolder=?", new String[]{parentFolder}, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, so insert, update and delete do nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
