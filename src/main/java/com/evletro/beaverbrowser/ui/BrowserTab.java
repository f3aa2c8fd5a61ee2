/*
 * Tab strip entry inflated from layout_tab that shows a title, a circular progress indicator, a
 * favicon and a close button. The close button tints the tab background while it is pressed and
 * forwards clicks, with this tab, to the TabCloseListener set through
 * setOnTabCloseButtonClickListener. The favicon bitmap is held in favicon and shown only while the
 * progress view is not shown.
 */
package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletro.beaverbrowser.R;

public class BrowserTab extends LinearLayout {
    public Bitmap favicon;
    public ImageView faviconView;
    private TextView titleView;
    public CircleProgress progressView;
    private View tabView;
    private final String tag = "BrowserTab";

    public BrowserTab(Context context) {
        // Delegates to the two-argument constructor with null attributes.
        this(context, null);
    }

    public BrowserTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setGravity(Gravity.CENTER);
        if (inflater != null) {
            // With attachToRoot set to true, inflate returns this layout, so tabView is the tab
            // itself and the lookups below search its newly added children.
            tabView = inflater.inflate(R.layout.layout_tab, this, true);
        }
        titleView = (TextView) tabView.findViewById(R.id.tabsText);
        progressView = (CircleProgress) tabView.findViewById(R.id.progress);
        final ImageButton closeView = (ImageButton) tabView.findViewById(R.id.closeTab);
        faviconView = (ImageView) tabView.findViewById(R.id.favicon);
        closeView.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN applies the pressed colour, and every other action, including up and
                // cancel, resets the background to transparent. Returning false leaves the event
                // unconsumed, so the click listener still fires.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tabView.setBackgroundResource(R.color.background_tab_close_pressed);
                        break;
                    default:
                        tabView.setBackgroundResource(android.R.color.transparent);
                        break;
                }
                return false;
            }
        });

        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Until a listener is set, clicks on the close button do nothing.
                if (closeListener != null) {
                    closeListener.onTabClose(BrowserTab.this);
                }
            }
        });
    }

    public void setTitle(String s) {
        titleView.setText(s);
    }

    public void setSpinnerProgress(int n) {
        progressView.setProgress(n);
    }

    public final void clearFavicon() {
        // Hiding the view and dropping the bitmap leaves neither the view nor this tab holding the
        // old favicon.
        faviconView.setVisibility(View.GONE);
        faviconView.setImageBitmap(null);
        favicon = null;
    }

    public void setFavicon(Bitmap bitmap) {
        // A null bitmap is treated as a request to clear the favicon.
        if (bitmap == null) {
            clearFavicon();
        } else {
            favicon = Bitmap.createBitmap(bitmap);
            faviconView.setImageBitmap(favicon);
            // While the progress spinner is shown, the new favicon is set but left in its current
            // visibility.
            if (!progressView.isShown()) {
                faviconView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On click listener for close tab button
     */
    private TabCloseListener closeListener;

    public void setOnTabCloseButtonClickListener(TabCloseListener listener) {
        closeListener = listener;
    }
}
