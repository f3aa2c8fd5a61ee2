/*
 * GIF view that sends every touch event through a GestureDetector driven by TouchImageView's
 * GestureListener, so fling and tap listeners set here behave as they do in TouchImageView. The
 * setters store each listener on that shared gesture listener.
 */
package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import pl.droidsonroids.gif.GifImageView;

public class FrostGifImageView extends GifImageView {

    public FrostGifImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public FrostGifImageView(Context context) {
        super(context);
    }

    public FrostGifImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The listener is written onto gestureListener, which the detector below uses for every
     * gesture.
     */
    public void setOnFlingListener(TouchImageView.OnFlingListener flingListener) {
        gestureListener.flingListener = flingListener;
    }

    public void setOnTapListener(TouchImageView.OnTapListener tapListener) {
        gestureListener.tapListener = tapListener;
    }

    /**
     * Flings and taps are recognised as in TouchImageView.
     */
    private final TouchImageView.GestureListener gestureListener = new TouchImageView.GestureListener();

    /**
     * Field initialisers run after the superclass constructor returns, so getContext() is already
     * available here.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // GifImageView's own touch handling is bypassed, and whatever the detector does not
        // consume goes unhandled.
        return gestureDetector.onTouchEvent(event);
    }

}
