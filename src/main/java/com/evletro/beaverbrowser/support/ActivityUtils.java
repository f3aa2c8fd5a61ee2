package com.evletro.beaverbrowser.support;

import android.os.Build;

import com.evletro.beaverbrowser.MainActivity;

import java.io.File;

/**
 * The flags are static, so they are shared across the whole process and nothing here resets them.
 */
public final class ActivityUtils {

    public static boolean browserHomeKeyPressed = false;
    public static boolean imageFolderHomeKeyPressed = false;
    public static boolean activityShown = false;

    /**
   	 * Finishes the main activity if the Home key was pressed and exiting on Home key is enabled.
   	 * @param isHomeKeyPressed Whether the Home key was pressed.
   	 * @param exitOnHomeKeyPressed Whether to exit when the Home key was pressed.
   	 */
   	public static void onHomeKeyPressed(boolean isHomeKeyPressed, boolean exitOnHomeKeyPressed) {
   		if (isHomeKeyPressed) {
   			finishActivity(exitOnHomeKeyPressed);
   		}
   	}

    /**
   	 * Finishes the main activity, removing its task where supported.
   	 * @param exitOnHomeKeyPressed Whether to finish at all.
   	 */
   	public static void finishActivity(boolean exitOnHomeKeyPressed) {
   		 // A false flag makes this a no-op. When it is true, MainActivity.instance must be
   		 // non-null.
   		 if (exitOnHomeKeyPressed) {
             // finishAndRemoveTask exists only from API 21. Older releases fall back to finish(),
             // which leaves the task in the recents list.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                 MainActivity.instance.finishAndRemoveTask();

             } else {
                 MainActivity.instance.finish();
             }
         }
   	}

    /**
     * Deletes everything inside dir but never dir itself. A null or non-directory argument does
     * nothing.
     */
    public static void deleteRecursively(File dir) {
        try {
            //noinspection ConstantConditions
            if (dir != null && dir.isDirectory()) {

                // loop through each item in the directory
                for (File child : dir.listFiles()) {
                    // if the item is a directory, recursively delete subfolders, then itself
                    if (child.isDirectory()) {
                        // Recursing first empties a subfolder, because delete() only removes empty
                        // directories.
                        deleteRecursively(child);
                    }

                    // A failed delete is ignored and the loop moves on.
                    child.delete();
                }
            }
        } catch (Exception e) {
            // Ignore failures, e.g. when listFiles() returns null
        }
    }
}
