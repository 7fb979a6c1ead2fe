package com.quaveren.jijian.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * Export progress drawn as a frame around the view: the border fills clockwise from the top-left
 * corner as progress goes from 0 to 100. setCurrentProgress may be called from any thread.
 */
public class SquareProcessView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path border = new Path();
    private final Path done = new Path();
    private final PathMeasure measure = new PathMeasure();
    private volatile float progress;

    public SquareProcessView(Context context) {
        this(context, null);
    }

    public SquareProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(0x4DFFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(Color.WHITE);
    }

    public void setCurrentProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = trackPaint.getStrokeWidth() / 2;
        border.reset();
        border.moveTo(half, half);
        border.lineTo(getWidth() - half, half);
        border.lineTo(getWidth() - half, getHeight() - half);
        border.lineTo(half, getHeight() - half);
        border.close();
        canvas.drawPath(border, trackPaint);
        measure.setPath(border, true);
        done.reset();
        measure.getSegment(0, measure.getLength() * progress / 100, done, true);
        canvas.drawPath(done, progressPaint);
    }
}
