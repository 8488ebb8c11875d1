/*
 * A ListView whose children can be pinch-zoomed and panned. The scale detector's listener
 * multiplies scale, keeps it at 1 or above, and derives the pan bounds from the size stored by
 * onMeasure. onTouchEvent follows one active pointer and adds each move's delta to translateX and
 * translateY, clamped between those bounds and 0. dispatchDraw applies the pan and then the scale
 * to the canvas before the children are drawn.
 */
package com.alvavex.svenbenny.mibkit.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ListView;

/* This class enables Zoom with scroll listener for listView */

public class ZoomableListView extends ListView implements GestureDetector.OnGestureListener {
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Last position of the active pointer; each move adds the difference from this point to the
     * pan.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Pointer that drives panning; set to -1 after ACTION_UP or ACTION_CANCEL.
     */
    private int activePointerId;
    /**
     * Zoom factor applied to the children; onScale keeps it at 1 or more, and 1 means unzoomed.
     */
    private float scale = 1f;
    /**
     * Lower pan bounds, size minus size times scale, so never positive. With width 1000 and scale
     * 2 the bound is -1000: the content, now 2000 wide, can shift left until its right edge meets
     * the view's. Both stay 0 until the first pinch.
     */
    private float minTranslateX;
    private float minTranslateY;
    /**
     * Current pan offset, kept between the min bound and 0 by ACTION_MOVE.
     */
    private float translateX;
    private float translateY;
    /**
     * Set in onMeasure; onScale reads them for the bounds and yields bounds of 0 while they are
     * still 0.
     */
    private float viewWidth;
    private float viewHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are the parent's exact size or upper limit, not necessarily the final
        // measured size.
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The ListView handles the event first, so its own scrolling and clicks keep working; this
        // method then returns true in every case.
        super.onTouchEvent(ev);

        // Let the ScaleGestureDetector inspect all events.
        final int action = ev.getAction();
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // ACTION_MASK strips the pointer index bits so multi-touch actions match these cases.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                this.lastTouchX = x;
                this.lastTouchY = y;
                // Save the ID of this pointer (in the event of a later ACTION_POINTER_DOWN event we will use this later)
                this.activePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(this.activePointerId);
                final float currentX = ev.getX(pointerIndex);
                final float currentY = ev.getY(pointerIndex);

                // Calculate the translation of the content
                final float translateX = currentX - this.lastTouchX;
                final float translateY = currentY - this.lastTouchY;
                this.translateX += translateX;
                this.translateY += translateY;

                // Clamping example: with minTranslateX -1000 and translateX -990, a drag of 30 to
                // the left gives -1020, which becomes -1000; a drag right past 0 stops at 0, so
                // the content's left and top edges never move inside the view.
                if(this.translateX > 0) {
                    this.translateX = 0;
                } else if(this.translateX < this.minTranslateX) {
                    this.translateX = this.minTranslateX;
                }
                if(this.translateY > 0) {
                    this.translateY = 0;
                } else if(this.translateY < this.minTranslateY) {
                    this.translateY = this.minTranslateY;
                }

                // Remember this point
                this.lastTouchX = currentX;
                this.lastTouchY = currentY;

                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Extract the index of the pointer that left the touch sensor
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == this.activePointerId) {
                    // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    this.lastTouchX = ev.getX(newPointerIndex);
                    this.lastTouchY = ev.getY(newPointerIndex);
                    this.activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                this.activePointerId = -1;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                this.activePointerId = -1;
                break;
            }
        }
        return true;
    }


    @Override
    @SuppressLint("WrongConstant")
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        canvas.restore();
    }
    @Override
    @SuppressLint("WrongConstant")
    protected void dispatchDraw(Canvas canvas) {

        // At scale 1 the pan is discarded, so unzoomed content is drawn at the origin on each
        // pass.
        if(scale == 1) {translateX = 0; translateY = 0;}
        canvas.save();
        // Translation comes before scale, so a child point x lands at translateX + scale * x on
        // screen.
        canvas.translate(this.translateX, this.translateY);

        canvas.scale(this.scale, this.scale);

        // Children are drawn under the transform; restore then removes it for later drawing on
        // this canvas.
        super.dispatchDraw(canvas);

        canvas.restore();

        this.invalidate();
    }

    /**
     * None of these gesture callbacks act; returning false leaves the events unconsumed by this
     * listener.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Protected and taking only a Context, so it cannot be inflated from XML, which needs a
     * constructor that also takes an AttributeSet.
     */
    protected ZoomableListView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies by the gesture's step factor and never goes below 1: 1.5 times 1.2
                // gives 1.8, while 1.5 times 0.5 gives 0.75 and becomes 1. The bounds are
                // recomputed, but the current pan is only clamped to them on the next move, or
                // reset once scale is back at 1.
                scale = Math.max(1f, scale * detector.getScaleFactor());
                minTranslateX = viewWidth - viewWidth * scale;
                minTranslateY = viewHeight - viewHeight * scale;
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, this);
    }
}
