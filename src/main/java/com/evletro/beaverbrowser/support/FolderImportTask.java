/*
 * Imports image files from the import folder and its direct subfolders on a background thread,
 * passing each one to the inherited saveImage or saveGif inside its own database transaction.
 * Files sitting directly in the import folder go to the destination folder id given as the second
 * argument, while files from a subfolder go to a database folder created once per subfolder name.
 * importFiles returns a status code that onPostExecute turns into an alert, adding the names
 * collected in failedFiles, and onProgressUpdate writes the file index and total into the dialog
 * title. With cleanup set, imported files are deleted and subfolders left without images are
 * removed.
 */
package com.evletro.beaverbrowser.support;

import android.app.Activity;
import android.app.ProgressDialog;

import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public final class FolderImportTask extends ImageImportTask {

    private final String tag = "SaveImageFile";
    private Activity activity;
    private FilenameFilter imageFilter;
    /**
     * Created empty at the start of each importFiles run and read by onPostExecute; it stays null
     * if importFiles never ran. For an IOException it receives both the file name and the
     * exception message.
     */
    private ArrayList<String> failedFiles;

    public FolderImportTask(ProgressDialog dialog, Activity activity) {
        super(dialog, activity);
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        // objects must hold a Boolean cleanup flag followed by the destination folder id, and the
        // Integer returned here is what onPostExecute receives.
        return importFiles(objects);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Integer status = (Integer) result;
        if (dialog.isShowing()) {
            this.dialog.dismiss();
        }

        String failureAppend = "";

        // Create failed message
        if(failedFiles != null) {
            for(String filename : failedFiles) {
                failureAppend = failureAppend + "\n" + filename;
            }
            // For example, failedFiles of "a.png" and "b.png" gives the prefix followed by
            // "\na.png\nb.png", so each name lands on its own line under the alert text.
            if(!failureAppend.equals("")) {
                failureAppend = "There was an issue importing the following: " + failureAppend;
            }
        }

        // Only codes 0 through 5 show a dialog; any other value, such as 7 passed through from
        // saveImage or saveGif, falls to default and shows nothing.
        switch (status) {
            case 4:
                // empty
                DialogHelper.showAlertDialog(this.activity,
                        R.string.empty,
                        this.activity.getString(R.string.nofilesfound), true);
                break;
            case 0: {
                // import done
                DialogHelper.showAlertDialog(this.activity,
                        R.string.importmenu,
                        this.activity.getString(R.string.importdone) + failureAppend, true);
                break;
            }
            case 5: {
                // sd error
                DialogHelper.showAlertDialog(this.activity,
                        R.string.sderr,
                        failureAppend, true);
                break;
            }
            case 2: {
                // error importing
                DialogHelper.showAlertDialog(this.activity,
                        R.string.decodeerrplain,
                        failureAppend, true);
                break;
            }
            case 3: {
                // error importing
                DialogHelper.showAlertDialog(this.activity,
                        R.string.error,
                        failureAppend, true);
                break;
            }
            case 1: {
                // memory error
                DialogHelper.showAlertDialog(this.activity,
                        R.string.errmemory,
                        failureAppend, true);
                break;
            }
            default: {
            }
        }
        // Once dialog is null, onProgressUpdate no longer touches the title.
        dialog = null;
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        // Values come from publishProgress as {fileindex, maxmediacount}, so the third of ten
        // files gives the importdialog string followed by " 3/10".
        Integer[] progress = (Integer[]) values;
        if (this.dialog != null) {
            this.dialog.setTitle(this.activity.getString(R.string.importdialog) + " "
                    + progress[0].toString() + "/" + progress[1].toString());
        }
    }

    private Integer importFiles(Object... args) {
        int status;
        // One-based position shown in the title; it only advances after a file finishes without
        // ending the run.
        int fileindex = 1;

        boolean cleanup = (Boolean) args[0];
        String destinationFolderId = args[1].toString();

        // Maps a subfolder name to the database folder id created for it, so addFolder runs once
        // per subfolder and later files from it reuse the id.
        Hashtable<String, String> createdFolderIDs = new Hashtable<String, String>();

        File importFolder = StorageUtils.getImportFolder(context);

        // Kept in a field because removeEmptyFolders uses the same test after the import.
        imageFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if(name.equalsIgnoreCase(".nomedia")) {
                    return false;
                }
                else if (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg")
                        || name.toLowerCase().endsWith(".png")
                        || name.toLowerCase().endsWith(".gif")) {
                    return true;
                }
                return false;
            }
        };

        FileFilter directoryFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };


        MainApplication.searchDatabase.getImageCount();

        // Only the import folder and its direct subdirectories are scanned. Deeper levels are not.
        // A missing or unlistable import folder gives null lists, which count as no files.
        File[] photoList = importFolder == null ? null : importFolder.listFiles(imageFilter);
        final File[] directoryList = importFolder == null ? null : importFolder.listFiles(directoryFilter);

        // Counts the top-level images; the loop below adds each subfolder's share so that it ends
        // equal to the length of the merged photoList.
        int maxmediacount = photoList == null ? 0 : photoList.length;

        // We're going to loop through the containing directories as well,
        // incrementing the image count as we add files there as well
        for (int i = 0; directoryList != null && i < directoryList.length; i++) {
            // Length before merging, so combined.length - current is exactly this subfolder's
            // image count, for example 3 + 2 = 5 after a subfolder with two images.
            int current = photoList == null ? 0 : photoList.length;
            File curDir = directoryList[i];
            final File[] curImageList = curDir.listFiles(imageFilter);

            // Lets add this into the main list

            File[] combined;
            // Either listing can be null, so each null combination is handled without copying; two
            // nulls give an empty array and add nothing to the count.
            if ((photoList == null) && (curImageList == null)) {
                combined = new File[0];
            } else if (photoList == null) {
                combined = curImageList;
            } else if (curImageList == null) {
                combined = photoList;
            } else {
                combined = new File[photoList.length + curImageList.length];
                System.arraycopy(photoList, 0, combined, 0, photoList.length);
                System.arraycopy(curImageList, 0, combined, photoList.length,
                        curImageList.length);
            }

            maxmediacount += combined.length - current;
            photoList = combined;
        }

        failedFiles = new ArrayList();

        // Fail if no files found
        if (maxmediacount > 0) {
            // sort by file name before importing
            Arrays.sort(photoList, new FileNameComparator());

            for (File file : photoList) {
                if (".".equals(file.getName()) || "..".equals(file.getName())) {
                    continue;
                }

                int currentFileSize = 0;
                currentFileSize = (int) file.length();

                // Each file gets its own transaction: only status 0 marks it successful, so on any
                // other path endTransaction rolls back both the image row and any folder row added
                // for this file.
                MainApplication.searchDatabase.database.beginTransaction();
                String writtenfolder = null;
                String imagefolderid = destinationFolderId;
                try {
                    FileInputStream inputStream = new FileInputStream(file);

                    // The maximum is set in kB to match the written / 1000 progress from saveImage
                    // and saveGif; a 250000-byte file gives a maximum of 250.
                    if (currentFileSize > 0) {
                        dialog.setProgressNumberFormat("%1d kB / %2d kB");
                        dialog.setMax(currentFileSize / 1000);
                    } else {
                        // hide the progress text if total value is
                        // unknown
                        dialog.setProgressNumberFormat(null);
                        dialog.setProgressPercentFormat(null);
                    }

                    publishProgress(new Integer[]{fileindex, maxmediacount});

                    // get folder ID for the current file, creating a new
                    // row if needed, but don't keep it in the Hashtable
                    // unless it succeeds!

                    if (!file.getParentFile().equals(importFolder)) {
                        // The subfolder's own name becomes the database folder name.
                        String parentName = file.getParentFile().getName();
                        if (!createdFolderIDs.containsKey(parentName)) {
                            // writtenfolder records that this file created the entry, so a failure
                            // removes it from the map and the next file from the same subfolder
                            // calls addFolder again after the rollback.
                            int user_created_folder = MainApplication.searchDatabase.addFolder(parentName);
                            createdFolderIDs.put(parentName,
                                    Integer.toString(user_created_folder));
                            // remember the newly created folder so it can be
                            // dropped again if this file fails
                            writtenfolder = parentName;
                        }
                        // Change to using the correct folder id
                        imagefolderid = createdFolderIDs.get(parentName);

                    }

                    // The extension alone decides the path: GIF bytes are stored as read, while
                    // other images are decoded and re-encoded as JPEG.
                    if(file.getName().toLowerCase().endsWith(".gif"))
                        status = saveGif(inputStream,imagefolderid,dialog);
                    else
                        status = saveImage(inputStream, imagefolderid,dialog);
                } catch (IOException e) {
                    // An IOException ends the whole run with status 3; files committed before it
                    // stay imported.
                    if (writtenfolder != null) {
                        createdFolderIDs.remove(writtenfolder);
                    }
                    MainApplication.searchDatabase.database.endTransaction();
                    failedFiles.add(file.getName());
                    failedFiles.add(e.getMessage());
                    return 3;
                } catch (java.lang.OutOfMemoryError e) {
                    // Out of memory ends the run with status 1 without recording the file name.
                    if (writtenfolder != null) {
                        createdFolderIDs.remove(writtenfolder);
                    }
                    MainApplication.searchDatabase.database.endTransaction();
                    System.gc();
                    return 1;
                }
                // Status 2 means the file could not be decoded: its name is recorded and the loop
                // goes on; any other nonzero status, such as 5 or 7, ends the run and is returned
                // as is.
                if (status != 0) {
                    // don't add the current ID to index, but it's
                    // possible earlier files were successful
                    if (writtenfolder != null) {
                        createdFolderIDs.remove(writtenfolder);
                    }
                    MainApplication.searchDatabase.database.endTransaction();
                    failedFiles.add(file.getName());
                    if(status != 2) {
                        return status;
                    }
                } else {
                    MainApplication.searchDatabase.database.setTransactionSuccessful();
                    MainApplication.searchDatabase.database.endTransaction();
                }

                // Reaching this point means status is 0 or 2, so only successfully saved files are
                // deleted and undecodable ones stay in place.
                if (cleanup && status != 2) {
                    // Delete the imported file
                    file.delete();
                }

                fileindex += 1;
            }

            // Since its cleaning up, the previous files are now gone.
            // Remove the folders that no longer hold any images
            if (cleanup) {
                // Runs only after every file was processed; an earlier return leaves all folders
                // in place.
                removeEmptyFolders(directoryList);
            }
        } else
            return 4;

        return 0;
    }

    /**
     * A subfolder is deleted with all its contents once no file in it passes imageFilter, even if
     * other files remain; a folder that cannot be listed is skipped.
     */
    private void removeEmptyFolders(File[] candidateArray) {
        for (File folder : candidateArray) {
            File[] imageList = folder.listFiles(imageFilter);
            if (imageList != null && imageList.length == 0)
                deleteRecursively(folder);
        }
    }

    /**
     * Children are removed depth-first because File.delete fails on a directory that is not empty;
     * the result is that of deleting the folder itself.
     */
    private boolean deleteRecursively(File deletePathname) {
        if (deletePathname.exists()) {
            File[] files = deletePathname.listFiles();

            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
        return (deletePathname.delete());
    }

}
