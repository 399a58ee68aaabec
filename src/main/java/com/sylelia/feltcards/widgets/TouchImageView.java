/*
 * Keeps a zoom factor and a pan offset, and applies them to the canvas around the superclass
 * drawing, translating first and then scaling. A scale detector changes both on pinches, and a
 * gesture detector changes the pan on one-finger drags. Both paths end in limitAndRedraw, which
 * clamps the pan to the zoomed bounds and invalidates. resetZoom returns to the plain view.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that pinch-zooms (1x to 4x, around the fingers) and pans while zoomed. The zoom is
 * applied on top of the scale type, and drawing the view draws it as zoomed.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private float zoom = 1f;
    private float panX;
    private float panY;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped to 1..4, so at zoom 3 a factor of 2 gives 4, not 6.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                // Keeps the point under the fingers in place.
                float factor = newZoom / zoom;
                // Worked: zoom 1 to 2, pan 0, focus x 100 gives panX = 100 - 100 * 2 = -100.
                // Content x 100 is then drawn at -100 + 2 * 100 = 100, still under the fingers.
                panX = detector.getFocusX() - (detector.getFocusX() - panX) * factor;
                panY = detector.getFocusY() - (detector.getFocusY() - panY) * factor;
                zoom = newZoom;
                limitAndRedraw();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the previous position minus the current one, so subtracting
                // them moves the image with the finger.
                panX -= distanceX;
                panY -= distanceY;
                limitAndRedraw();
                return true;
            }
        });
    }

    public void resetZoom() {
        zoom = 1f;
        panX = 0;
        panY = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning is skipped during a pinch, so two-finger movement only zooms.
        if (!scaleDetector.isInProgress()) {
            panDetector.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops scrolling parents from taking the rest of a gesture that starts here.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Translating before scaling keeps the pan in screen pixels rather than zoomed ones.
        canvas.translate(panX, panY);
        canvas.scale(zoom, zoom);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * The zoomed image may not leave a gap at any edge of the view.
     */
    private void limitAndRedraw() {
        // Pan runs from width * (1 - zoom) to 0. At width 300 and zoom 2, panX stays in -300..0,
        // so the image's right edge lands at no less than -300 + 600 = 300. At zoom 1 both bounds
        // are 0.
        panX = Math.max(getWidth() * (1 - zoom), Math.min(0, panX));
        panY = Math.max(getHeight() * (1 - zoom), Math.min(0, panY));
        invalidate();
    }
}
