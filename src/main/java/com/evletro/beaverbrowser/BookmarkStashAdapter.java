/*
 * Shows bookmark stash rows from a cursor and draws folder rows differently from link rows. The
 * cursor is not given to the constructor and must be supplied before rows are drawn. getView
 * reuses recycled row views by caching their child views in a ViewHolder stored as the view's tag.
 * It reads the current row through getItem, and the folderID column decides how the row looks.
 */
package com.evletro.beaverbrowser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

final class BookmarkStashAdapter extends SimpleCursorAdapter {
    private final String LOG_TAG = "BookmarkStashAdapter";
    /**
     * Kept so getView can inflate rows with a LayoutInflater.
     */
    private Context context;

    public BookmarkStashAdapter(Context activity, String[] from, int[] to) {
        // Starts with no cursor, which is supplied later.
        super(activity, R.layout.list_item_bookmarkstash, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = activity;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no recycled row, so one is inflated and its child
        // lookups are stored in the tag once, rather than calling findViewById on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_bookmarkstash, parent, false);
            holder = new ViewHolder();

            holder.titleView = ((TextView) convertView.findViewById(R.id.bookmarkstashTitle));
            holder.urlView = ((TextView) convertView.findViewById(R.id.bookmarkstashUrl));
            holder.thumbView = ((ImageView) convertView.findViewById(R.id.bookmarkstashThumb));
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The adapter's cursor, moved to this position, so the columns below are read from this
        // row.
        Cursor row = (Cursor) getItem(position);
        // A non-null folderID marks a folder: the thumbnail is shown, the URL line is hidden and
        // the normal typeface is used. Otherwise the row is a link, with no thumbnail, a visible
        // URL and the light typeface.
        if (row.getString(row.getColumnIndex("folderID")) != null) {
            holder.thumbView.setVisibility(View.VISIBLE);
            holder.urlView.setText(row.getString(row.getColumnIndex("folderID")));
            holder.titleView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            holder.urlView.setVisibility(View.GONE);
        } else {
            holder.thumbView.setVisibility(View.GONE);
            holder.urlView.setText(row.getString(row.getColumnIndex("url")));
            holder.titleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            holder.urlView.setVisibility(View.VISIBLE);
        }
        // The title is set for both kinds of row.
        holder.titleView.setText(row.getString(row.getColumnIndex("title")));

        return convertView;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The getView override inflates its own rows and never calls this method.
        return super.newView(context, cursor, viewGroup);
    }

    /**
     * Filled once for each inflated row and then read back from the view's tag.
     */
    static final class ViewHolder {
        TextView titleView;
        TextView urlView;
        ImageView thumbView;
    }
}
