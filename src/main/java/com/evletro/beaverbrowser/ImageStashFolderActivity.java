package com.evletro.beaverbrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.evletro.beaverbrowser.support.ActivityUtils;
import com.evletro.beaverbrowser.wizardpager.ImportWizardActivity;

/**
 * Hosts ImageStashFolderFragment. A folder row's context menu makes it the download folder, and
 * the options menu starts the import wizard.
 */
public class ImageStashFolderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ImageStashFolderFragment()).commit();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.stash_imagefolder_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.stash_setdownloadfolder) {
            // The row id is the folder id; saved images go there and the adapter marks it.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            MainApplication.galleryPrefs.edit().putString("downfolderPref", String.valueOf(info.id)).commit();
            ((ImageStashFolderFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).adapter.notifyDataSetChanged();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stash_imagefolders, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.stash_import) {
            // Cleared as before opening a gallery, so stopping here does not count as leaving.
            ActivityUtils.imageFolderHomeKeyPressed = false;
            startActivity(new Intent(this, ImportWizardActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        ActivityUtils.imageFolderHomeKeyPressed = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityUtils.onHomeKeyPressed(ActivityUtils.imageFolderHomeKeyPressed, getSharedPreferences("BrowserPreferences", Context.MODE_PRIVATE).getBoolean("runBackgroundPref", false));
    }

    @Override
    public void finish() {
        ActivityUtils.imageFolderHomeKeyPressed = false;
        super.finish();
    }
}
