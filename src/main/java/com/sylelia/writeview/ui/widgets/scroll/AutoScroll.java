package com.sylelia.writeview.ui.widgets.scroll;

import android.graphics.Rect;

import com.sylelia.writeview.ui.writing.WriteViewActivity;

/**
 * Follows the pen. Unzoomed, once a written point passes three quarters of the visible height,
 * the scroll view moves down so the point sits at mid-height. It remembers the last written x and
 * the scroll offset that centres the last written point, which zooming out goes back to.
 */
public class AutoScroll {

    private final WriteViewActivity activity;
    private volatile float lastWritingPointX;
    private float lastScrollPointY;

    public AutoScroll(WriteViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Called on the GL thread with a point in the writing view's own coordinates, y from the top.
     * The scrolling itself runs on the UI thread.
     */
    public void setWithWriting(float x, float y) {
        lastWritingPointX = x;
        activity.runOnUiThread(() -> {
            TwoDScrollView scrollView = activity.scrollView;
            // The writing view's offset inside the scroll view's unzoomed content.
            Rect offset = new Rect();
            scrollView.offsetDescendantRectToMyCoords(activity.glTextureView, offset);
            float contentY = offset.top + y;
            lastScrollPointY = Math.max(0f, contentY - scrollView.getHeight() / 2f);
            if (scrollView.getEngine().getZoom() <= 1f
                    && contentY > scrollView.getScrollY() + scrollView.getHeight() * 0.75f) {
                scrollView.smoothScrollTo(scrollView.getScrollX(), (int) lastScrollPointY);
            }
        });
    }

    public float getLastWritingPointX() {
        return lastWritingPointX;
    }

    public float getLastScrollPointY() {
        return lastScrollPointY;
    }

    public void reset() {
        lastWritingPointX = 0f;
        lastScrollPointY = 0f;
    }
}
