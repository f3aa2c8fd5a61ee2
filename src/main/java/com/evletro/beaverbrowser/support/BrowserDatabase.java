/*
 * Owns the app's single SQLite file, named "beaverbrowser" in the app directory on external
 * storage, and exposes the queries for bookmark folders, images and image folders, navigation
 * suggestions, a stored password and cached session tabs. The constructor checks that storage is
 * mounted and prepares the app folder. It then either copies a prebuilt database from assets or
 * opens the existing file on a temporary handle and applies numbered schema steps up to version 7,
 * each in its own transaction. Only after that does it open the database handle that every query
 * method uses. Callers go through getInstance, which builds one shared object, and construction
 * failures surface as exceptions carrying descriptive messages.
 */
package com.evletro.beaverbrowser.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class BrowserDatabase extends SQLiteOpenHelper {
    private static BrowserDatabase instance;
    public SQLiteDatabase database;
    /**
     * Static and assigned by the constructor; databaseExists and copyDatabaseFromAssets read it,
     * so they work only after the constructor has set it.
     */
    private static File databaseDir = null;

    /**
     * Row key under which the stored password lives in appnode: the version 3 step writes it and
     * getStoredPass reads it.
     */
    public final int appKey = 70617;

    private BrowserDatabase(Context context) throws Exception {
        // The name and version passed here do not drive the schema. Queries use handles opened by
        // path in databaseDir, and onCreate and onUpgrade are empty, so versioning is done by the
        // steps below.
        super(context, "beaverbrowser", null, 1);

        // Ensure external storage is available
        Boolean isStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!isStorageAvailable) {
            throw new Exception("Your device's external storage is either in use or not available. Please turn off USB storage and ensure external storage is available. Then restart the application.");
        }

        // Assure app folder has been created
        if (StorageUtils.createAppFolder(context) == null) {
            throw new Exception("Unable to create database - there was an error creating the app folder.");
        }

        // Get database directory
        databaseDir = StorageUtils.getAppDirectory(context);

        // If database doesn't exist, deploy it from assets
        if (!databaseExists()) {
            // A freshly copied file skips the upgrade steps and is opened as it is at the end of
            // the constructor.
            copyDatabaseFromAssets(context);
        } else {
            // Open database for manipulation and possible upgrade
            SQLiteDatabase upgradeDb = null;

            try {
                // Temporary handle for the upgrade steps; the finally below closes it before the
                // query handle is opened.
                upgradeDb = SQLiteDatabase.openDatabase(databaseDir.getAbsolutePath() + "/beaverbrowser", null, SQLiteDatabase.OPEN_READWRITE);
            }
            catch (SQLiteException e) {
                // Throw if we couldn't open the database for manipulation
                throw new Exception("Error Opening Database. Please try again. Contact the developer for assistance if this issue persists.\n\n" + e.getMessage());
            }

            // Check database version and upgrade if required
            try {
                // Read once, so every step compares against the version found on disk. A file at
                // version 3 runs steps 4 to 7, a file at 0 runs all seven, and a file already at 7
                // runs none.
                int dbVersion = upgradeDb.getVersion();
                // Do version 1 upgrade (add image folders)
                if (dbVersion <= 0) {
                    // Each step commits on its own, with setVersion inside its transaction, so if
                    // a later step throws, the earlier steps stay applied and the next launch
                    // resumes from the last committed version.
                    upgradeDb.beginTransaction();

                    try {
                        upgradeDb.execSQL("CREATE TABLE IF NOT EXISTS folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT);");
                        ContentValues values = new ContentValues();
                        values.put("description", "Default");

                        // insert returns the new "Default" folder's row id, and that id becomes
                        // the new column's DEFAULT, so existing images land in that folder; with
                        // id 1 the column is created as DEFAULT 1.
                        String newId = String.valueOf(upgradeDb.insert("folders", null, values));

                        // Add folder column to images, defaulting to the new folder
                        upgradeDb.execSQL("ALTER TABLE images ADD COLUMN folder INTEGER DEFAULT " + newId + ";");

                        upgradeDb.setVersion(1);
                        upgradeDb.setTransactionSuccessful();
                    } finally {
                        upgradeDb.endTransaction();
                    }
                }

                // Do version 2 upgrade (add navigation suggestions table)
                if (dbVersion < 2) {
                    upgradeDb.beginTransaction();

                    try {
                        // No IF NOT EXISTS here, so the statement depends on the version guard to
                        // run only once; fts3 provides full-text matching over the three
                        // suggestion columns.
                        upgradeDb.execSQL("CREATE VIRTUAL TABLE navsuggest USING fts3 (suggest_text_1, suggest_text_2, suggest_icon_1);");

                        upgradeDb.setVersion(2);
                        upgradeDb.setTransactionSuccessful();
                    } finally {
                        upgradeDb.endTransaction();
                    }
                }

                // Do version 3 upgrade (add app node table)
                if (dbVersion < 3) {
                    upgradeDb.beginTransaction();

                    try {
                        upgradeDb.execSQL("CREATE TABLE IF NOT EXISTS appnode (key INTEGER, value TEXT);");

                        // Migrate security password (if any)
                        if (MainApplication.browserPrefs.contains("pass")) {
                            ContentValues values = new ContentValues();
                            values.put("key", appKey);
                            values.put("value", MainApplication.browserPrefs.getString("pass", null));

                            upgradeDb.insert("appnode", null, values);
                        }

                        upgradeDb.setVersion(3);
                        upgradeDb.setTransactionSuccessful();
                    } finally {
                        upgradeDb.endTransaction();
                    }
                }

                // Do version 4 upgrade (add session caching)
                if (dbVersion < 4) {
                    upgradeDb.beginTransaction();

                    try {
                        upgradeDb.execSQL("CREATE TABLE session_cache (_id INTEGER PRIMARY KEY, tabtag INTEGER, url TEXT)");

                        upgradeDb.setVersion(4);
                        upgradeDb.setTransactionSuccessful();
                    } finally {
                        upgradeDb.endTransaction();
                    }
                }

                // Do version 5 upgrade (add folder index to images)
                if (dbVersion < 5) {
                    upgradeDb.beginTransaction();

                    try {
                        upgradeDb.execSQL("CREATE INDEX images_folder_idx ON images (folder)");

                        upgradeDb.setVersion(5);
                        upgradeDb.setTransactionSuccessful();
                    } finally {
                        upgradeDb.endTransaction();
                    }
                }

                // Do version 6 upgrade (add bookmark folders)
                if (dbVersion < 6) {
                    upgradeDb.beginTransaction();

                    try {
                        upgradeDb.execSQL("CREATE TABLE IF NOT EXISTS bookmarkfolders (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT);");
                        upgradeDb.execSQL("ALTER TABLE bookmarks ADD COLUMN folder INTEGER DEFAULT NULL;");
                        upgradeDb.execSQL("CREATE INDEX bookmarks_folder_idx ON bookmarks (folder)");

                        upgradeDb.setVersion(6);
                        upgradeDb.setTransactionSuccessful();
                    } finally {
                        upgradeDb.endTransaction();
                    }
                }

                // Do version 7 upgrade (add bookmark folder hierarchy)
                if (dbVersion < 7) {
                    upgradeDb.beginTransaction();

                    try {
                        upgradeDb.execSQL("ALTER TABLE bookmarkfolders ADD COLUMN parentfolder INTEGER DEFAULT NULL;");
                        // The view flattens bookmarks and folders into one list keyed by
                        // parentfolder. Bookmark rows carry bookmarkID and url with a null
                        // folderID. Folder rows carry folderID with a null bookmarkID and url.
                        // Every row's _id is the constant 0.
                        upgradeDb.execSQL("CREATE VIEW v_bookmarkstash AS\n\nSELECT \n0 AS _id, \n_id AS bookmarkID, \nnull AS folderID,\ndescription AS title, \nurl, \nfolder AS parentfolder\nFROM bookmarks\nUNION ALL\n\nSELECT \n0 AS _id, \nnull AS bookmarkID, \n_id AS folderID,\ndescription AS title,\nnull AS url, \nparentfolder AS parentfolder\nFROM bookmarkfolders");

                        upgradeDb.setVersion(7);
                        upgradeDb.setTransactionSuccessful();
                    } finally {
                        upgradeDb.endTransaction();
                    }
                }
            } catch (SQLiteException e) {
                // Throw if we couldn't upgrade the database for whatever reason
                throw new Exception("Error Upgrading Database.\n\n" + e.getMessage());
            } finally {
                // Closed whether the steps succeed or fail, so the temporary handle is not left
                // open beside the query handle.
                if (upgradeDb != null) {
                    upgradeDb.close();
                }
            }
        }

        // Open the database for queries
        database = SQLiteDatabase.openDatabase(databaseDir.getAbsolutePath() + "/beaverbrowser", null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Synchronized so that concurrent first calls build one instance, and the application context
     * keeps the singleton from holding an activity. If the constructor throws, instance stays null
     * and the next call tries again.
     */
    public static synchronized BrowserDatabase getInstance(Context context) throws Exception {
        if (instance == null) {
            instance = new BrowserDatabase(context.getApplicationContext());
        }

        return instance;
    }

    private static boolean databaseExists() {
        File dbFile = new File(databaseDir.getAbsolutePath() + "/beaverbrowser");

        return dbFile.exists();
    }

    /**
     * Rechecks existence so an existing file is never overwritten. It copies in 1 KB chunks until
     * read returns -1 and rewraps any IOException with a prefix.
     */
    private static void copyDatabaseFromAssets(Context context) throws IOException {
        if (!databaseExists()) {
            // Open local db as the input stream and the empty db as the output stream; both are
            // closed when the try ends, on an error too
            try (InputStream myInput = context.getAssets().open("beaverbrowser");
                 OutputStream myOutput = new FileOutputStream(databaseDir.getAbsolutePath() + "/beaverbrowser")) {

                // Transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } catch (IOException e) {
                throw new IOException("Error initializing new database.\n\n" + e.getMessage());
            }
        }
    }

    /**
     * database was opened directly rather than through the helper, so super.close would not close
     * it; it is closed here first.
     */
    @Override
    public synchronized void close() {
        // Close database object before closing the super
        if (database != null) {
            database.close();
        }

        super.close();
    }

    /**
     * Left empty because the schema comes from the asset copy or from the constructor's steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Works depth first: it removes the folder's bookmarks, recurses into each child folder, then
     * deletes the folder row itself. For A containing B containing C, C's row goes before B's and
     * B's before A's. The deletes are separate statements, not one transaction.
     */
    public void deleteFolder(String recID) {
        database.delete("bookmarks", "folder=?", new String[] { recID });
        Cursor subFolders = database.query("bookmarkfolders", null, "parentfolder=?", new String[] { recID }, null, null, null);
        while (subFolders.moveToNext()) {
            deleteFolder(subFolders.getString(subFolders.getColumnIndex("_id")));
        }

        subFolders.close();

        database.delete("bookmarkfolders", "_id=?", new String[] { recID });
    }

    public void renameFolder(String recID, String newName) {
        ContentValues row = new ContentValues();
        row.put("description", newName);
        database.update("bookmarkfolders", row, "_id=?", new String[] { recID });
    }

    /**
     * Builds the WHERE clause by joining conditions with AND. excludeFolders ["3","5"] with
     * excludeFolder "7" give "WHERE _id != 3 AND _id != 5 AND _id != 7". An empty list with a null
     * excludeFolder adds no WHERE at all.
     */
    public Cursor getFoldersExcluding(String excludeFolder, ArrayList<String> excludeFolders) {
        String exclusions = null;

        for (String folderID : excludeFolders) {
            // The first pass turns null into "" so no leading AND is written; later passes append
            // " AND".
            exclusions = exclusions != null ? exclusions + " AND" : "";
            exclusions += " _id != " + folderID;
        }

        if (excludeFolder != null) {
            exclusions = exclusions != null ? exclusions + " AND" : "";
            exclusions += " _id != " + excludeFolder;
        }

        String folderQuery = "SELECT * FROM bookmarkfolders";
        if (exclusions != null) {
            folderQuery += " WHERE" + exclusions;
        }

        folderQuery += " ORDER BY description ASC";

        if (excludeFolder != null) {
            // Prepend the root folder
            Cursor rootRow = database.rawQuery("SELECT null as _id, 'Root Folder' as description, null as parentfolder", null);
            Cursor folderCursor = database.rawQuery(folderQuery, null);
            MergeCursor folders = new MergeCursor(new Cursor[] { rootRow, folderCursor });

            return folders;
        } else {
            Cursor folderCursor = database.rawQuery(folderQuery, null);

            return folderCursor;
        }
    }

    public Cursor getImage(int id) {
        return database.query("images", new String[] { "_id", "image" }, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
    }

    /**
     * Expects the row to exist: with no match the cursor has no current row and getBlob throws.
     */
    public byte[] getThumbnail(int recID) {
        Cursor result = database.rawQuery("SELECT thumbnail from images WHERE _id=?", new String[] { String.valueOf(recID) });
        result.moveToFirst();
        byte[] thumb = result.getBlob(result.getColumnIndex("thumbnail"));
        result.close();

        return thumb;
    }

    public void setThumbnail(int recID, byte[] data) {
        ContentValues row = new ContentValues();
        row.put("thumbnail", data);
        database.update("images", row, "_id=?", new String[] { String.valueOf(recID) });
    }

    public Cursor getImagesInFolder(String folderId) {
        String order;

        // The default of 1 sorts ascending and 0 sorts descending; any other value leaves no
        // direction, which SQLite treats as ascending.
        switch (MainApplication.galleryPrefs.getInt("imggallerysortPref", 1)) {
            case 1:
                order = " ASC";
                break;
            case 0:
                order = " DESC";
                break;
            default:
                order = "";
                break;
        }

        return database.query("images", new String[]{"_id"}, "folder=?", new String[]{folderId}, null, null, "_id" + order);
    }

    public int getImageCount() {
        SQLiteStatement imageCountStatement = database.compileStatement("SELECT COUNT(*) FROM images");
        long count = imageCountStatement.simpleQueryForLong();
        imageCountStatement.close();

        // The long count is narrowed to int.
        return (int) count;
    }

    public void deleteImage(int recID) {
        database.delete("images", "_id=?", new String[] { String.valueOf(recID) });
    }

    public Cursor getFolders() {
        return database.rawQuery("SELECT * FROM folders ORDER BY description COLLATE NOCASE ASC", null);
    }

    public int addFolder(String description) {
        ContentValues values = new ContentValues();
        values.put("description", description);

        // Returns insert's row id, or -1 on failure, narrowed to int.
        int newFolderID = (int) database.insert("folders", null, values);

        return newFolderID;
    }

    public int getImageCountInFolder(String folderID) {
        SQLiteStatement imageCountStatement = database.compileStatement("SELECT COUNT(_id) FROM images WHERE folder = ?");
        imageCountStatement.bindString(1, folderID);
        long count = imageCountStatement.simpleQueryForLong();
        imageCountStatement.close();

        return (int) count;
    }

    /**
     * How duplicates are found depends on the resource: for ic_action_globe an existing
     * suggest_text_2 match counts, otherwise a suggest_text_1 match. New rows store a different
     * drawable id mapped from the one passed in, or 0 for an unrecognised resource. Returns the
     * insert's row id, -1 if the insert fails, or 1 when a match already existed.
     */
    public long addNavSuggestion(String suggestText1, String suggestText2, int resource) {
        boolean nav_exists;

        if (resource == R.drawable.ic_action_globe) {
            Cursor nav_check = database.rawQuery("SELECT 1 from navsuggest WHERE suggest_text_2=?", new String[] {
                    suggestText2
            });

            nav_exists = (nav_check.getCount() > 0);
            nav_check.close();
        } else {
            Cursor nav_check = database.rawQuery("SELECT 1 from navsuggest WHERE suggest_text_1=?", new String[] {
                    suggestText1
            });

            nav_exists = (nav_check.getCount() > 0);
            nav_check.close();
        }

        if (!nav_exists) {
            ContentValues values = new ContentValues();
            values.put("suggest_text_1", suggestText1.trim());

            if (suggestText2 != null) {
                values.put("suggest_text_2", suggestText2);
            }

            int suggest_icon = 0;

            if (resource == R.drawable.ic_action_globe) {
                suggest_icon = R.drawable.abc_list_pressed_holo_dark;
            } else if (resource == R.drawable.ic_action_clock) {
                suggest_icon = R.drawable.abc_list_pressed_holo_light;
            } else if (resource == R.drawable.ic_action_search) {
                suggest_icon = R.drawable.abc_list_selector_background_transition_holo_dark;
            }

            values.put("suggest_icon_1", suggest_icon);

            return database.insert("navsuggest", null, values);
        }

        return 1;
    }

    /**
     * Returns "" when appnode has no row under appKey.
     */
    public String getStoredPass() {
        Cursor appnode = database.rawQuery("SELECT value from appnode WHERE key=? LIMIT 1", new String[] { Integer.toString(appKey) });
        String app_pass;

        if (appnode.moveToFirst()) {
            app_pass = appnode.getString(appnode.getColumnIndex("value"));
        } else {
            app_pass = "";
        }

        appnode.close();

        return app_pass;
    }

    /**
     * Null or empty URLs are skipped; tagid must parse as an int, or Integer.parseInt throws
     * NumberFormatException.
     */
    public void addSessionTab(String tagid, String url) {
        if (url != null && !url.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("tabtag", Integer.parseInt(tagid));
            values.put("url", url);

            database.insert("session_cache", null, values);
        }
    }

    public void clearSessionTabs() {
        database.beginTransaction();
        try {
            database.execSQL("DELETE FROM session_cache");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Ascending _id returns the tabs in the order addSessionTab inserted them since the last
     * clear.
     */
    public Cursor getSessionTabs() {
        return database.rawQuery("SELECT * FROM session_cache ORDER BY _id ASC", null);
    }
}
