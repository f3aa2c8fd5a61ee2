package com.evletro.beaverbrowser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.c.a.b.c_2;
import com.c.a.b.d_2;

/**
 * A grid of the images in a folder, loaded asynchronously by _id through the image loader.
 */
public class ImageStashGalleryAdapter extends SimpleCursorAdapter {

    //UIL.
    protected d_2 imageLoader = d_2.a();
    c_2 displayOptions;
    private Context context;

    /**
     * The cursor starts out null and is supplied later through swapCursor. The display options
     * match the folder adapter's.
     */
    public ImageStashGalleryAdapter(Context context, String[] from, int[] to) {
        super(context, R.layout.grid_item_imagestash, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
        //UIL init
        c_2.a_2 builder = new c_2.a_2();
        builder.b = R.drawable.ic_action_help;
        builder.c = R.drawable.ic_action_cancel;
        builder.h = true;
        c_2.a_2 builder2 = builder.a();
        builder2.m = true;
        displayOptions = builder2.a(Bitmap.Config.RGB_565).b();
    }

    final class ImageViewHolder {
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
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
        imageLoader.a(url, holder.image, displayOptions);
        return convertView;
    }

    /**
     * Clears the image loader's cache. Call this when the grid's views go away.
     */
    public final void clearCache() {
        imageLoader.b();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return super.newView(context, cursor, parent);
    }

}
