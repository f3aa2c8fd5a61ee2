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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public final class ImageStashFolderAdapter extends SimpleCursorAdapter {

    @SuppressWarnings("unused")
    private final String logTag = "ImageStashFolderAdapter";

    /**
     * Holds a row's views so recycled rows skip findViewById.
     */
    static final class FolderViewHolder {
        TextView description;
        TextView count;
        ImageView thumb;
        ImageView downloadDefault;
    }

    //UIL
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayOptions;
    private Context context;

    public ImageStashFolderAdapter(Context context, String[] from, int[] to) {
        // There is no cursor at first, and FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch
        // the cursor for content changes.
        super(context, R.layout.list_item_imagestash_folder, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
        //UIL init
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.ic_action_help);
        builder.showImageOnFail(R.drawable.ic_action_cancel);
        builder.cacheInMemory(true);
        // Memory caching is on and disk caching off. RGB_565 uses 2 bytes per pixel instead of 4,
        // halving bitmap memory at the cost of transparency.
        DisplayImageOptions.Builder builder2 = builder.cacheOnDisk(false);
        builder2.considerExifParams(true);
        displayOptions = builder2.bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // is stored as its tag.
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
        imageLoader.displayImage(thumbKey, holder.thumb, displayOptions);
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
        // Drops decoded thumbnails from memory, so the next bind reloads them.
        imageLoader.clearMemoryCache();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return super.newView(context, cursor, parent);
    }

}
