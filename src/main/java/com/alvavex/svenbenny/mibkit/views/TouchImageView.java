/*
 * Zoom state lives in scale and fitType. fitType is null while the image sits in its own scale
 * type, and holds that type while the image is zoomed in MATRIX mode. Pinches reach zoom through
 * the ScaleGestureDetector, one-finger moves pan while zoomed, and zoomTo zooms to a point from
 * code. Returning to scale 1 restores the saved scale type, which also drops any pan.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers (up to its max zoom) and pans while zoomed; back at 1 it
 * shows the image as its scale type fits it. Clicks and long clicks work as in an ImageView.
 */
public class TouchImageView extends ImageView {
    /** Blocks shown full screen zoom in a ZoomLayout, with their clickable areas, rather than here. */
    public boolean zoomLayoutEnabled = true;
    private float maxZoom = 4f;
    private float minZoom = 1f;
    private boolean touchDisabled;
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
                zoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** Zooms to target (within the bounds) around the point px, py of the view. */
    private void zoom(float target, float px, float py) {
        // The lower bound is never below 1, even when minZoom is. Pinching at 3 by a factor of 2
        // asks for 6 and gets 4 with the default maximum.
        target = Math.max(Math.max(1f, minZoom), Math.min(maxZoom, target));
        if (fitType == null) {
            // On the first zoom, the matrix the fit scale type computed is kept and set as the
            // MATRIX, so switching type does not make the image jump.
            Matrix fitted = new Matrix(getImageMatrix());
            fitType = getScaleType();
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(fitted);
        }
        Matrix matrix = new Matrix(getImageMatrix());
        // Scales by the ratio to the current zoom: going from 1.5 to 3 applies a factor of 2
        // around the focus point.
        matrix.postScale(target / scale, target / scale, px, py);
        setImageMatrix(matrix);
        scale = target;
        // Pinching below 1 clamps to exactly 1 when minZoom is at most 1, which lands here.
        if (scale == 1f) {
            setScaleType(fitType);
            fitType = null;
        }
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    /** Touches pass through to what lies beneath (clickable areas). */
    public void setDisableTouch(boolean disabled) {
        this.touchDisabled = disabled;
    }

    /** Zooms to zoom around the point at the fractions focusX, focusY of the view, once laid out. */
    public void zoomTo(float zoom, float focusX, float focusY) {
        // While zoomed the current type is MATRIX, so the saved fit type is used instead.
        zoomTo(zoom, focusX, focusY, fitType != null ? fitType : getScaleType());
    }

    public void zoomTo(final float zoom, final float focusX, final float focusY, ScaleType fit) {
        fitType = null;
        scale = 1f;
        setScaleType(fit);
        // Posted so it runs after layout, when the view's size is known; a focusX of 0.5 on a
        // 600-wide view means x 300.
        post(() -> zoom(zoom, focusX * getWidth(), focusY * getHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDisabled) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // Deltas come from the previous event's position, which is kept for every event, so the
        // first move after a touch down pans from the down point.
        if (fitType != null && event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            Matrix matrix = new Matrix(getImageMatrix());
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        lastX = event.getX();
        lastY = event.getY();
        // While zoomed, the view claims the gesture so it keeps receiving the moves it pans with.
        return super.onTouchEvent(event) || fitType != null;
    }

    /** While zoomed the image pans, so a pager around it does not take the drag. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return fitType != null;
    }
}
