/*
 * Resolves and prepares the app's working directory, the parent of getExternalFilesDir(null),
 * together with its "import" and "exported" subfolders. Each prepared folder gets an empty
 * ".nomedia" file so media scanners skip its contents. createAppFolder prepares all three folders.
 * The two folder getters create their folder on demand and return null when that fails.
 * getAppDirectory only resolves the path. All of them expect external storage to be available,
 * since getExternalFilesDir(null) is dereferenced directly.
 */
package com.evletro.beaverbrowser.support;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class StorageUtils
{
    /**
     * The subfolder results are discarded, so the returned directory says nothing about whether
     * import and exported exist.
     */
    public static File createAppFolder(Context context) {
        File appDir = context.getExternalFilesDir(null).getParentFile();

        // Ensure '.nomedia' file exists in the directory
        createNoMediaFile(appDir);
        getImportFolder(context);
        getExportFolder(context);

        return appDir;
    }

    public static File getImportFolder(Context context) {
        File importDir = new File(context.getExternalFilesDir(null).getParentFile(), "import");

        // Make directory if necessary
        if (!importDir.exists()) {
            boolean folderResult = importDir.mkdir();

            if (folderResult) {
                createNoMediaFile(importDir);
            } else {
                importDir = null;
            }
        } else {
            createNoMediaFile(importDir);
        }

        return importDir;
    }

    public static File getExportFolder(Context context) {
        File exportDir = new File(context.getExternalFilesDir(null).getParentFile(), "exported");

        // Make directory if necessary
        if (!exportDir.exists()) {
            boolean folderResult = exportDir.mkdir();

            if (folderResult) {
                createNoMediaFile(exportDir);
            } else {
                exportDir = null;
            }
        } else {
            createNoMediaFile(exportDir);
        }

        return exportDir;
    }

    /**
     * createNewFile returning false for an existing file still counts as success; only an
     * IOException gives false.
     */
    private static boolean createNoMediaFile(File dirPath) {
        boolean isSuccess = false;

        File noMediaFile = new File(dirPath, ".nomedia");

        try {
            noMediaFile.createNewFile();
            isSuccess = true;
        } catch (IOException e) {
        }

        return isSuccess;
    }

    /**
     *
     * @param context Context.
     * @return Returns the application working directory as a File.
     */
    public static File getAppDirectory(Context context) {
        return context.getExternalFilesDir(null).getParentFile();
    }
}
