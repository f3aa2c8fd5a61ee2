/*
 * Lists the image-stash folders from ImageStashFolderProvider with a cursor loader and opens a
 * folder's gallery on tap. onActivityCreated must create the adapter before starting the loader,
 * since every loader callback hands its cursor to that adapter. onResume clears the thumbnail
 * cache and restarts the loader, so the list is queried again each time the screen comes back.
 */
package com.evletro.beaverbrowser;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletro.beaverbrowser.support.ActivityUtils;

public final class ImageStashFolderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ImageStashFolderAdapter adapter;
    private ImageStashFolderActivity activity;

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor c) {
        Cursor cursor = (Cursor) c;
        // swapCursor leaves the old cursor open, because the loader owns and closes it.
        adapter.swapCursor(cursor);
        // The list should now be shown.
        if (isResumed()) {
            // Animates from progress to list only while the fragment is resumed; otherwise the
            // list appears without animation.
            super.setListShown(true);
        } else {
            super.setListShownNoAnimation(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (ImageStashFolderActivity) getActivity();
        // Give some text to display if there is no data.
        setEmptyText("Empty");
        //Bind Data to view
        String[] from = new String[]{"description"};
        int[] to = new int[]{R.id.folderdescription};
        // Only description is mapped, because the adapter builds each row itself in getView.
        adapter = new ImageStashFolderAdapter(getActivity(), from, to);
        setListAdapter(adapter);
        // Start out with a progress indicator.
        super.setListShown(false);
        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        getLoaderManager().initLoader(1, null, this);
        //Tweak the ListView
        ListView listView = getListView();
        listView.setFocusable(true);
        // Single choice mode keeps one folder highlighted.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityUtils.imageFolderHomeKeyPressed = false;
                // The gallery receives the row id, which the cursor adapter takes from the _id
                // column, and the description shown in the tapped row.
                Intent intent = new Intent(activity, ImageStashGalleryActivity.class);
                //Pass through defaults:
                intent.putExtra("folderid", String.valueOf(id));
                TextView textView = (TextView) view.findViewById(R.id.folderdescription);
                intent.putExtra("foldername", textView.getText());
                Fragment fragment = ImageStashFolderFragment.this;
                fragment.startActivity(intent);
            }
        });
        // The fragment supplies the context menu for long-pressed rows.
        listView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //The views are going away, so clear the image cache
        adapter.clearCache();
        //Kill the loader
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //Using the defaults.
        String[] PROJECTION = {"_id", "description"};
        // Loader id 1 must match the initLoader and restartLoader calls. The query takes all rows
        // with only _id and description, in the provider's default order.
        return new android.support.v4.content.CursorLoader(getActivity(), ImageStashFolderProvider.CONTENT_URI, PROJECTION, null, null, null);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Detaches the cursor before the loader closes it, so the list stops reading from it.
        adapter.swapCursor(null);
    }


}
