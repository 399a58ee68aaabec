package com.sylelia.writeview.ui.widgets.scroll;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.sylelia.writeview.utils.Utils;

/**
 * Holds one child that it scrolls in both directions and zooms.
 * <p>
 * Scrolling is the view's own scroll offset over the child's unscaled size, as in a ScrollView.
 * Zoom is done by the engine: the child is scaled from its top-left corner and panned by a
 * translation. The pan is in pixels, 0 at the top-left and negative as the view moves right or
 * down, and stays within what the zoom added, so at zoom 1 it is always 0.
 * <p>
 * A single-finger drag that no child takes scrolls, or pans while zoomed in. A second finger
 * starts a pinch, taken even from a child that holds the touch. The context, when it is a
 * SizeAndZoomListener, is told of every zoom change.
 */
public class TwoDScrollView extends FrameLayout {

    private static final int ANIMATION_DURATION = 300;

    private final OverScroller mScroller;
    private final ScaleGestureDetector mScaleDetector;
    private final ZoomEngine mEngine = new ZoomEngine();
    private SizeAndZoomListener mSizeAndZoomListener;
    private int mLastMotionX;
    private int mLastMotionY;

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mScaleDetector.setQuickScaleEnabled(false);
        if (context instanceof SizeAndZoomListener) {
            mSizeAndZoomListener = (SizeAndZoomListener) context;
        }
    }

    public ZoomEngine getEngine() {
        return mEngine;
    }

    public int getLastMotionX() {
        return mLastMotionX;
    }

    public void setLastMotionX(int mLastMotionX) {
        this.mLastMotionX = mLastMotionX;
    }

    public int getLastMotionY() {
        return mLastMotionY;
    }

    public void setLastMotionY(int mLastMotionY) {
        this.mLastMotionY = mLastMotionY;
    }

    public static String getEventName(MotionEvent e) {
        return MotionEvent.actionToString(e.getAction());
    }

    /**
     * The child is measured without bounds in both directions, so it may be larger than this view.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(getChildMeasureSpec(unbounded, 0, lp.width), getChildMeasureSpec(unbounded, 0, lp.height));
    }

    /**
     * Clamped to the child's unscaled size less this view's, so it never scrolls past the child.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(clamp(x, 0, maxScrollX()), clamp(y, 0, maxScrollY()));
    }

    public void smoothScrollTo(int x, int y) {
        mScroller.forceFinished(true);
        int dx = clamp(x, 0, maxScrollX()) - getScrollX();
        int dy = clamp(y, 0, maxScrollY()) - getScrollY();
        mScroller.startScroll(getScrollX(), getScrollY(), dx, dy, ANIMATION_DURATION);
        postInvalidateOnAnimation();
    }

    /**
     * Stops a smooth scroll and an animated zoom or pan where they are.
     */
    public void stopScrolling() {
        mScroller.forceFinished(true);
        mEngine.cancelAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mLastMotionX = (int) ev.getX();
        mLastMotionY = (int) ev.getY();
        return ev.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // When the first finger lifts, the other one goes on from where it is.
        int index = action == MotionEvent.ACTION_POINTER_UP && ev.getActionIndex() == 0 ? 1 : 0;
        int x = (int) ev.getX(index);
        int y = (int) ev.getY(index);
        if (action == MotionEvent.ACTION_DOWN) {
            stopScrolling();
        } else if (action == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
            if (mEngine.zoom > 1f) {
                mEngine.moveTo(mEngine.zoom, mEngine.panX + x - mLastMotionX, mEngine.panY + y - mLastMotionY, false);
            } else {
                scrollTo(getScrollX() - (x - mLastMotionX), getScrollY() - (y - mLastMotionY));
            }
        }
        mLastMotionX = x;
        mLastMotionY = y;
        return true;
    }

    private int maxScrollX() {
        View child = getChildAt(0);
        return child == null ? 0 : Math.max(0, child.getRight() + getPaddingRight() - getWidth());
    }

    private int maxScrollY() {
        View child = getChildAt(0);
        return child == null ? 0 : Math.max(0, child.getBottom() + getPaddingBottom() - getHeight());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float lastFocusX;
        private float lastFocusY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mEngine.cancelAnimation();
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        /**
         * Zooms around the fingers' focus and pans with it as it moves.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            mEngine.zoomAround(mEngine.zoom * detector.getScaleFactor(), focusX, focusY,
                    focusX - lastFocusX, focusY - lastFocusY, false);
            lastFocusX = focusX;
            lastFocusY = focusY;
            return true;
        }
    }

    /**
     * Zoom and pan of the child. Zoom runs from 1 to the max zoom; the pan is kept so the scaled
     * child still covers the area it covered at zoom 1.
     */
    public class ZoomEngine {

        private float zoom = 1f;
        private float panX;
        private float panY;
        private volatile float maxZoom = Utils.MAX_ZOOM;
        private final RectF mContentRect = new RectF();
        private ValueAnimator animator;

        /**
         * May be called from any thread. A zoom above the new maximum is brought down to it. This
         * engine has one kind of zoom, relative to the child's laid-out size, so type is always 0.
         */
        public void setMaxZoom(float maxZoom, int type) {
            this.maxZoom = maxZoom;
            post(() -> {
                if (zoom > this.maxZoom) {
                    zoomTo(this.maxZoom, false);
                }
            });
        }

        public float getZoom() {
            return zoom;
        }

        public float getPanX() {
            return panX;
        }

        public float getPanY() {
            return panY;
        }

        /**
         * The child's area as zoomed and panned, relative to its unscaled top-left corner.
         */
        public RectF getContentRect() {
            View child = getChildAt(0);
            float width = child == null ? 0 : child.getWidth();
            float height = child == null ? 0 : child.getHeight();
            mContentRect.set(panX, panY, panX + width * zoom, panY + height * zoom);
            return mContentRect;
        }

        public void panTo(float x, float y, boolean animate) {
            moveTo(zoom, x, y, animate);
        }

        /**
         * Zooms around the centre of the view.
         */
        public void zoomTo(float zoom, boolean animate) {
            zoomAround(zoom, getWidth() / 2f, getHeight() / 2f, 0, 0, animate);
        }

        public void moveTo(float zoom, float x, float y, boolean animate) {
            View child = getChildAt(0);
            float targetZoom = Math.max(1f, Math.min(maxZoom, zoom));
            float minPanX = child == null ? 0 : -child.getWidth() * (targetZoom - 1f);
            float minPanY = child == null ? 0 : -child.getHeight() * (targetZoom - 1f);
            float targetX = Math.max(minPanX, Math.min(0f, x));
            float targetY = Math.max(minPanY, Math.min(0f, y));
            cancelAnimation();
            if (!animate) {
                apply(targetZoom, targetX, targetY);
                return;
            }
            float startZoom = this.zoom;
            float startX = panX;
            float startY = panY;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(a -> {
                float f = (float) a.getAnimatedValue();
                apply(startZoom + (targetZoom - startZoom) * f, startX + (targetX - startX) * f,
                        startY + (targetY - startY) * f);
            });
            animator.start();
        }

        /**
         * Keeps the child's point under (focusX, focusY), in this view's coordinates, in place,
         * then pans by (dx, dy).
         */
        private void zoomAround(float zoom, float focusX, float focusY, float dx, float dy, boolean animate) {
            View child = getChildAt(0);
            float targetZoom = Math.max(1f, Math.min(maxZoom, zoom));
            float qx = focusX + getScrollX() - (child == null ? 0 : child.getLeft());
            float qy = focusY + getScrollY() - (child == null ? 0 : child.getTop());
            float ratio = targetZoom / this.zoom;
            moveTo(targetZoom, qx - (qx - panX) * ratio + dx, qy - (qy - panY) * ratio + dy, animate);
        }

        private void cancelAnimation() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        private void apply(float zoom, float x, float y) {
            boolean zoomChanged = zoom != this.zoom;
            this.zoom = zoom;
            panX = x;
            panY = y;
            View child = getChildAt(0);
            if (child != null) {
                child.setPivotX(0);
                child.setPivotY(0);
                child.setScaleX(zoom);
                child.setScaleY(zoom);
                child.setTranslationX(x);
                child.setTranslationY(y);
            }
            if (zoomChanged && mSizeAndZoomListener != null) {
                mSizeAndZoomListener.onZoomChanged(zoom);
            }
        }
    }

    public static class Size {

        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Implemented by the hosting activity: getSize gives the size of the card being written on
     * (this view itself works from its child's laid-out size), and onZoomChanged receives each new
     * zoom.
     */
    public interface SizeAndZoomListener {
        Size getSize();

        void onZoomChanged(float scaleFactor);
    }
}
