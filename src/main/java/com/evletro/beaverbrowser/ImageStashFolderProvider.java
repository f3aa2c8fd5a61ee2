package com.evletro.beaverbrowser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only list of the image folders, in the order BrowserDatabase.getFolders uses.
 */
public class ImageStashFolderProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evletro.beaverbrowser.ImageStashFolderProvider");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The adapter reads _id and description; count and thumbnail are looked up per row.
        return MainApplication.searchDatabase.database.query("folders", projection, null, null, null, null, "description COLLATE NOCASE ASC");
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
