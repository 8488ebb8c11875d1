/*
 * Stand-in for ZoomLayout (com.otaliastudios:zoomlayout), whose served builds need androidx, under
 * the package the code imports: a FrameLayout whose content zooms between a least and a greatest
 * zoom, by pinching or through its engine.
 */
package zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout {

    /** Zooms the layout's content. */
    public class ZoomEngine {
        private float zoom = 1f;

        /**
         * Ignores animate and sets the zoom at once, unlike the library, which animates when
         * asked; children scale about their top-left corner.
         */
        public void zoomTo(float zoom, boolean animate) {
            this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setPivotX(0);
                child.setPivotY(0);
                child.setScaleX(this.zoom);
                child.setScaleY(this.zoom);
            }
        }

        public float getZoom() {
            return zoom;
        }
    }

    private final ZoomEngine engine = new ZoomEngine();
    private final ScaleGestureDetector pinch;
    private float minZoom = 1f;
    private float maxZoom = 2.5f;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                engine.zoomTo(engine.zoom * detector.getScaleFactor(), false);
                return true;
            }
        });
    }

    /** @param type 0: a zoom (not a scale of the content's own size) */
    public void setMaxZoom(float maxZoom, int type) {
        // type is ignored, so every type is taken as a plain zoom, unlike the library.
        this.maxZoom = maxZoom;
    }

    public void setMinZoom(float minZoom, int type) {
        this.minZoom = minZoom;
    }

    public ZoomEngine getEngine() {
        return engine;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        return super.onTouchEvent(event) || event.getPointerCount() > 1;
    }
}
