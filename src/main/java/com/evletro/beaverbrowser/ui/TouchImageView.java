/*
 * Shows a still image and turns touches into two callbacks: a horizontal fling reported with its
 * direction, and a confirmed single tap. Every touch event goes to a GestureDetector whose
 * listener holds the two callbacks, and the public setters store them in that listener. A fling
 * counts only when the finger moves more than 120 px sideways at more than 200 px/s.
 */
package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view of the viewer for still images: horizontal flings and confirmed single taps go to
 * the listeners. FrostGifImageView shares the same gestures.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public interface OnFlingListener {
        public void onFling(Boolean toRight);
    }

    public interface OnTapListener {
        public void onTap();
    }

    public void setOnFlingListener(OnFlingListener flingListener) {
        gestureListener.flingListener = flingListener;
    }

    public void setOnTapListener(OnTapListener tapListener) {
        gestureListener.tapListener = tapListener;
    }

    /**
     * Shows the decoded image, or nothing when bytes is null.
     */
    public void setImageByteArray(byte[] bytes) {
        setImageBitmap(bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    /**
     * Declared before gestureDetector because field initializers run in order, and the detector
     * needs this listener to already exist.
     */
    private final GestureListener gestureListener = new GestureListener();

    /**
     * getContext() works here because field initializers run after the ImageView constructor has
     * set the context.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ImageView's own touch handling is bypassed, so what this view consumes depends only on
        // the detector's answer.
        return gestureDetector.onTouchEvent(event);
    }

    static final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Listener for horizontal flings.
         */
        OnFlingListener flingListener = null;

        /**
         * Listener for confirmed single taps.
         */
        OnTapListener tapListener = null;

        @Override
        public final boolean onDown(MotionEvent event) {
            // Must return true, otherwise onFling doesn't get called
            return true;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent event) {
            // Consuming the double tap means neither tap of the pair is reported as a confirmed
            // single tap.
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            tapListener.onTap();
            return false;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 != null & e2 != null) {
                // A start x larger than the end x is a leftward swipe, reported as true; for
                // example, x from 400 to 250 (150 > 120) at -900 px/s (|-900| > 200) gives
                // onFling(true).
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    flingListener.onFling(true);
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    flingListener.onFling(false);
                }
            }
            // Returns true even when no callback ran, so short or slow swipes are still consumed.
            return true;
        }
    }
}
