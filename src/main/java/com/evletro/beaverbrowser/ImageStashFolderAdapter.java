package com.evletro.beaverbrowser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.c.a.b.c_2;
import com.c.a.b.d_2;

/**
 * Lists image folders with a thumbnail, an image count and a mark on the default download folder.
 */
public final class ImageStashFolderAdapter extends SimpleCursorAdapter {

    @SuppressWarnings("unused")
    private final String logTag = "ImageStashFolderAdapter";

    /**
     * Caches a row's child views so findViewById only runs when a new row is inflated.
     */
    static final class FolderViewHolder {
        TextView description;
        TextView count;
        ImageView thumb;
        ImageView downloadDefault;
    }

    //UIL
    protected d_2 imageLoader = d_2.a();
    c_2 displayOptions;
    private Context context;

    public ImageStashFolderAdapter(Context context, String[] from, int[] to) {
        // The cursor starts out null and is supplied later through swapCursor.
        super(context, R.layout.list_item_imagestash_folder, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
        //UIL init
        c_2.a_2 builder = new c_2.a_2();
        // The two drawables are set on the image loader's display options, together with its
        // boolean flags and RGB_565 bitmaps. RGB_565 uses 2 bytes per pixel instead of 4.
        builder.b = R.drawable.ic_action_help;
        builder.c = R.drawable.ic_action_cancel;
        builder.h = true;
        c_2.a_2 builder2 = builder.a();
        builder2.m = true;
        displayOptions = builder2.a(Bitmap.Config.RGB_565).b();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_imagestash_folder, parent, false);
            holder = new FolderViewHolder();
            holder.description = (TextView) convertView.findViewById(R.id.folderdescription);
            holder.count = (TextView) convertView.findViewById(R.id.foldercount);
            holder.thumb = (ImageView) convertView.findViewById(R.id.folderthumb);
            holder.downloadDefault = (ImageView) convertView.findViewById(R.id.isdownloaddefault);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }
        Cursor cursor = (Cursor) getItem(position);
        holder.description.setText(cursor.getString(cursor.getColumnIndex("description")));
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        //Get the thumbnail
        String thumbKey = "db://FORFOLDER/" + id;
        imageLoader.a(thumbKey, holder.thumb, displayOptions);
        //Change the icon on the chosen default folder
        if (MainApplication.galleryPrefs.getString("downfolderPref", "1").equals(id)) {
            holder.downloadDefault.setVisibility(View.VISIBLE);
        } else {
            holder.downloadDefault.setVisibility(View.GONE);
        }
        //Get the count
        holder.count.setText(Integer.toString(MainApplication.searchDatabase.getImageCountInFolder(id)));
        return convertView;
    }

    public void clearCache() {
        imageLoader.b();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return super.newView(context, cursor, parent);
    }

}
