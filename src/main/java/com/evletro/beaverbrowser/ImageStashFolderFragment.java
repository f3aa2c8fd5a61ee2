package com.evletro.beaverbrowser;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.u;
import android.support.v4.app.v;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletro.beaverbrowser.support.ActivityUtils;

/**
 * A loader-backed list of image folders. Tapping a row opens that folder's gallery.
 */
public final class ImageStashFolderFragment extends u implements v.a_2 {

    ImageStashFolderAdapter adapter;
    private ImageStashFolderActivity activity;

    /**
     * Gets the loaded cursor. The list appears with an animation only if the fragment is resumed.
     */
    @Override
    public void a(Object c) {
        Cursor cursor = (Cursor) c;
        adapter.swapCursor(cursor);
        // The list should now be shown.
        if (j()) {
            super.a(true, true);
        } else {
            super.a(true, false);
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        activity = (ImageStashFolderActivity) h();
        // Give some text to display if there is no data.
        a("Empty");
        //Bind Data to view
        String[] from = new String[]{"description"};
        int[] to = new int[]{R.id.folderdescription};
        adapter = new ImageStashFolderAdapter(h(), from, to);
        a(adapter);
        // Start out with a progress indicator.
        super.a(false, true);
        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        l().a(1, this);
        //Tweak the ListView
        ListView listView = K();
        listView.setFocusable(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityUtils.flagSeven = false;
                Intent intent = new Intent(activity, ImageStashGalleryActivity.class);
                //Pass through defaults:
                intent.putExtra("folderid", String.valueOf(id));
                TextView textView = (TextView) view.findViewById(R.id.folderdescription);
                intent.putExtra("foldername", textView.getText());
                android.support.v4.app.k fragment = ImageStashFolderFragment.this;
                // Starting the activity needs the fragment to be attached. A detached fragment
                // would fail here with this message instead of a null dereference.
                if (fragment.A == null) {
                    throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                }
                fragment.A.a(fragment, intent, -1);
            }
        });
        listView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void q() {
        super.q();
        //The views are going away, so clear the image cache
        adapter.clearCache();
        //Kill the loader
        l().b(1, this);
    }

    @Override
    public android.support.v4.content.f<Cursor> a() {
        //Using the defaults.
        String[] PROJECTION = {"_id", "description"};
        // Only _id and description are queried. The adapter needs _id for the thumbnail key and
        // for the count query.
        return new android.support.v4.content.d(h(), ImageStashFolderProvider.CONTENT_URI, PROJECTION, null);
    }

    @Override
    public void f_() {
        // Drops the old cursor so the adapter no longer holds it once the loader resets.
        adapter.swapCursor(null);
    }


}
