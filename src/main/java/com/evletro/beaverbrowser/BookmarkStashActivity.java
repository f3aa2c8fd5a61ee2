package com.evletro.beaverbrowser;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.mopub.mobileads.MoPubInterstitial;

import java.util.LinkedList;

/**
 * Hosts BookmarkStashFragment. folderStack holds the ids of the folders descended into, the one
 * shown first; its bottom entry null stands for the root.
 */
public class BookmarkStashActivity extends AppCompatActivity {
    public LinkedList<String> folderStack = new LinkedList<String>();
    // Only the lite flavour shows an interstitial, so there is none here.
    public MoPubInterstitial interstitialAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderStack.addFirst(null);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BookmarkStashFragment(), "listviewFrag").commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the current folder before it leaves the screen.
        if (folderStack.size() > 1) {
            folderStack.removeFirst();
            CharSequence title = getTitle();
            if (folderStack.getFirst() != null) {
                Cursor cursor = MainApplication.searchDatabase.database.rawQuery("SELECT description FROM bookmarkfolders WHERE _id=?", new String[]{folderStack.getFirst()});
                if (cursor.moveToFirst()) {
                    title = cursor.getString(0);
                }
                cursor.close();
            }
            getSupportActionBar().setTitle(title);
            reloadList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stash_bookmarks, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.stash_newfolder) {
            // The same dialog as the fragment's folder edit; the new folder goes into the one shown.
            View newView = LayoutInflater.from(this).inflate(R.layout.dialog_bookmark_folder_addedit, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.foldernew)
                    .setView(newView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EditText descr = (EditText) ((AlertDialog) dialog).findViewById(R.id.folder_inputdescription);
                            if (descr.getText() != null) {
                                ContentValues values = new ContentValues();
                                values.put("description", descr.getText().toString());
                                values.put("parentfolder", folderStack.getFirst());
                                MainApplication.searchDatabase.database.insert("bookmarkfolders", null, values);
                                reloadList();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog folderDialog = builder.create();
            folderDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            folderDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reloadList() {
        BookmarkStashFragment fragment = (BookmarkStashFragment) getSupportFragmentManager().findFragmentByTag("listviewFrag");
        fragment.getLoaderManager().restartLoader(1, null, fragment);
    }
}
