package com.evletro.beaverbrowser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only image ids of one folder, in the imggallerysortPref order, so the grid and the id list
 * handed to the viewer (both from BrowserDatabase.getImagesInFolder) agree.
 */
public class ImageStashGalleryProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evletro.beaverbrowser.ImageStashGalleryProvider");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // selectionArgs[0] is the folder id.
        return MainApplication.searchDatabase.getImagesInFolder(selectionArgs[0]);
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
