package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers (up to MAX_ZOOM) and pans while zoomed; back at 1 it
 * shows the image as its scale type fits it. Clicks and long clicks work as in an ImageView.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final ScaleGestureDetector scaleDetector;
    private ScaleType fitType;
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(1f, Math.min(MAX_ZOOM, scale * detector.getScaleFactor()));
                if (fitType == null) {
                    Matrix fitted = new Matrix(getImageMatrix());
                    fitType = getScaleType();
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(fitted);
                }
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                scale = target;
                if (scale == 1f) {
                    setScaleType(fitType);
                    fitType = null;
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (fitType != null && event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            Matrix matrix = new Matrix(getImageMatrix());
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        lastX = event.getX();
        lastY = event.getY();
        return super.onTouchEvent(event) || fitType != null;
    }

    /** While zoomed the image pans, so a pager around it does not take the drag. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return fitType != null;
    }
}
