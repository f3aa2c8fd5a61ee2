package com.evletro.beaverbrowser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageStashGalleryAdapter extends SimpleCursorAdapter {

    //UIL.
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayOptions;
    private Context context;

    public ImageStashGalleryAdapter(Context context, String[] from, int[] to) {
        // There is no cursor at first, and FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch
        // the cursor for content changes.
        super(context, R.layout.grid_item_imagestash, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
        //UIL init
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.ic_action_help);
        builder.showImageOnFail(R.drawable.ic_action_cancel);
        builder.cacheInMemory(true);
        DisplayImageOptions.Builder builder2 = builder.cacheOnDisk(false);
        builder2.considerExifParams(true);
        displayOptions = builder2.bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Caches the cell's image view so recycled cells skip findViewById.
     */
    final class ImageViewHolder {
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        // A null convertView means there is no cell to recycle, so one is inflated and its holder
        // is stored as its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_imagestash, parent, false);
            holder = new ImageViewHolder();
            assert convertView != null;
            holder.image = (ImageView) convertView.findViewById(R.id.gallery_image);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }
        Cursor cursor = (Cursor) getItem(position);
        String url = "db://FORIMAGE/" + cursor.getString(cursor.getColumnIndex("_id"));
        // The loader cancels any earlier load bound to a recycled view, so a quickly scrolled cell
        // shows its own image.
        imageLoader.displayImage(url, holder.image, displayOptions);
        return convertView;
    }

    public final void clearCache() {
        // The loader is a shared singleton, so this frees memory-cached bitmaps for every user of
        // it, not only this grid.
        imageLoader.clearMemoryCache();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return super.newView(context, cursor, parent);
    }

}
