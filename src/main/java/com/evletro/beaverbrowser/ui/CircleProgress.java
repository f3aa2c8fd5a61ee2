package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evletro.beaverbrowser.R;

/**
 * Page load spinner of a tab: the progress (0..100) drawn as a ring arc from the top.
 */
public class CircleProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        paint.setColor(ContextCompat.getColor(context, R.color.browsernew_progress_ring));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke so the whole ring stays inside the view; a 2dp stroke insets
        // the oval by 1dp.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90 degrees starts the arc at the top; the sweep runs clockwise, e.g. progress 25 sweeps
        // 90 degrees and 100 a full ring.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
