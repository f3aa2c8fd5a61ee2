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

    public void setOnFlingListener(FlingListener flingListener) {
        this.flingListener = flingListener;
    }

    /**
     * Listener for horizontal flings.
     */
    private FlingListener flingListener = null;

    public interface FlingListener {
        public void onFling2(Boolean isLeft);
    }

    public void setOnTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * Listener for confirmed single taps.
     */
    private TapListener tapListener = null;

    public interface TapListener {
        public void onTap();
    }

    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent event) {
            // Must return true, otherwise onFling doesn't get called
            return true;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent event) {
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
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    flingListener.onFling2(true);
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    flingListener.onFling2(false);
                }
            }
            return true;
        }
    }

}
