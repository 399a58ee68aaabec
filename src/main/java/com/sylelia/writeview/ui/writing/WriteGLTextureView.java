/*
 * Turns touches into pen strokes for the line drawer. onTouchEvent ignores touches unless the pen
 * is selected, converts them to a bottom-left origin, and hands them to TouchCoordinator, which
 * checks each one against a DOWN/MOVE/UP state machine. The first events of a stroke are buffered
 * in touchQueue. Once the move count passes MOVE_THRESHOLD, or on lift, the buffer and the newest
 * event are sent together to the GL thread and a render is requested. init wires in
 * WriteGLRenderer and renders on demand.
 */
package com.sylelia.writeview.ui.writing;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.sylelia.writeview.ui.widgets.scroll.TwoDScrollView;

import java.util.ArrayList;

public class WriteGLTextureView extends GLTextureView {

    private WriteGLRenderer renderer;
    private WriteViewActivity activity;

    /**
     * Counts move events since the last down; decides whether moves are buffered or drawn.
     */
    private int hasMoved = 0;
    /**
     * Last pen position in bottom-left coordinates, reused to end a stroke on cancel.
     */
    private float x;
    private float y;
    /**
     * Buffered events awaiting drawing; created by TouchCoordinator and touched only inside its
     * synchronized methods.
     */
    ArrayList<TouchEvent> touchQueue;
    private TouchCoordinator touchCoordinator = new TouchCoordinator();

    public WriteGLTextureView(Context context) {
        super(context);
        init();
    }

    public WriteGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getContext() instanceof WriteViewActivity) {
            activity = (WriteViewActivity) getContext();
        }
        setEGLContextClientVersion(2);
        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; with
        // setOpaque(false), transparent pixels show what lies behind.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setOpaque(false);
        renderer = new WriteGLRenderer(activity, this);
        // Set the Renderer for drawing on the GLTextureView
        setRenderer(renderer);
        // Render the view only when there is a change in the drawing data
        setRenderMode(0);
        setPreserveEGLContextOnPause(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent e) {
        Log.d("WriteGLSurfaceView", "onTouchEvent: " + TwoDScrollView.getEventName(e));
        // Returning false lets other views handle the touch when the pen isn't selected; while
        // saving, touches are consumed but not drawn.
        if (activity != null && !activity.getToolkitBar().isPenSelected) {
            return false;
        }
        if (activity.saving) {
            return true;
        }
        float x = e.getX();
        // Y is flipped so the origin is bottom-left like GL; only the left and bottom edges are
        // clamped, and larger values pass unchanged.
        float y = getHeight() - e.getY();
        //if the pen exceeds the left boundary
        if (x < 0) {
            x = 0;
        }
        //if the pen exceeds the bottom boundary
        if (y < 0) {
            y = 0;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (activity != null) activity.getToolkitBar().slideKitDown();
                hasMoved = 0;
                this.x = x;
                this.y = y;
                // A down is only buffered, so a quick tap and its up are drawn as one batch.
                touchCoordinator.queueTouchEvent(new TouchEvent(x, y, TouchEvent.DOWN), TouchEvent.DOWN);
                break;
            case MotionEvent.ACTION_UP:
                activity.getToolkitBar().actionUpCalled();
                touchCoordinator.releaseAndDraw(new TouchEvent(x, y, TouchEvent.UP), TouchEvent.UP);
                break;
            case MotionEvent.ACTION_MOVE:
                hasMoved++;
                this.x = x;
                this.y = y;
                // With MOVE_THRESHOLD 2, moves one and two are buffered; the third has hasMoved 3,
                // so it flushes down, move 1, move 2 and then itself.
                if (hasMoved > touchCoordinator.MOVE_THRESHOLD) {
                    touchCoordinator.releaseAndDraw(new TouchEvent(x, y, TouchEvent.MOVE), TouchEvent.MOVE);
                } else {
                    touchCoordinator.queueTouchEvent(new TouchEvent(x, y, TouchEvent.MOVE), TouchEvent.MOVE);
                }
                break;
            // A cancel after real movement ends the stroke with an UP at the last position,
            // checked as CANCEL so the state returns to UP; a short cancel drops the buffer so
            // nothing is drawn.
            case MotionEvent.ACTION_CANCEL:
                if (hasMoved > touchCoordinator.MOVE_THRESHOLD) {
                    touchCoordinator.releaseAndDraw(new TouchEvent(this.x, this.y, TouchEvent.UP), TouchEvent.CANCEL);
                    activity.getToolkitBar().actionUpCalled();
                } else {
                    touchCoordinator.clearQueue();
                }
                return false;
        }
        return true;
    }

    public WriteGLRenderer getRenderer() {
        return renderer;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return super.onSurfaceTextureDestroyed(surface);
    }

    /**
     * Orders stroke events between the UI thread and the GL thread and keeps the current stroke
     * state in currentState.
     */
    private class TouchCoordinator {

        int currentState = TouchEvent.UP;
        int MOVE_THRESHOLD = 2;

        TouchCoordinator() {
            touchQueue = new ArrayList<>();
        }

        synchronized void queueTouchEvent(TouchEvent te, int tempState) {
            if (checkStatePossible(tempState)) {
                touchQueue.add(te);
            }
        }

        /**
         * The queue is taken and the transition for lastTouch is checked here, in event order;
         * the drawing runs later on the GL thread. Queued events were already checked when they
         * were added.
         */
        synchronized void releaseAndDraw(TouchEvent lastTouch, int tempState) {
            // The queue is copied under the lock so events added after this call go to a new batch
            // and can't change the one being drawn.
            final ArrayList<TouchEvent> pending = new ArrayList<>(touchQueue);
            touchQueue.clear();
            final boolean statePossible = checkStatePossible(tempState);
            queueEvent(() -> {
                if (pending.size() > 0) {
                    for (TouchEvent te : pending) {
                        WriteViewActivity.handlePanGesture(te.x, te.y, te.state);
                    }
                }
                if (statePossible) {
                    // Auto-scroll gets y back in top-left view coordinates.
                    activity.autoScroll.setWithWriting(lastTouch.x, getHeight() - lastTouch.y);
                    WriteViewActivity.handlePanGesture(lastTouch.x, lastTouch.y, lastTouch.state);
                }
                requestRender();
            });
        }

        synchronized void clearQueue() {
            touchQueue.clear();
            currentState = TouchEvent.UP;
        }

        /**
         * Allowed steps are UP to DOWN, DOWN to MOVE or UP, and MOVE to MOVE, UP or CANCEL; an
         * allowed step updates currentState, with CANCEL stored as UP. Anything else, such as a
         * second DOWN, returns false and leaves the state unchanged.
         */
        boolean checkStatePossible(int tempState) {
            boolean isStatePossible = false;
            if ((currentState == TouchEvent.UP && tempState == TouchEvent.DOWN)
                || (currentState == TouchEvent.DOWN
                && (tempState == TouchEvent.MOVE || tempState == TouchEvent.UP))
                || (currentState == TouchEvent.MOVE
                && (tempState == TouchEvent.MOVE || tempState == TouchEvent.UP || tempState == TouchEvent.CANCEL))) {
                isStatePossible = true;
                currentState = (tempState == TouchEvent.CANCEL) ? TouchEvent.UP : tempState;
            }
            return isStatePossible;
        }
    }

    /**
     * Plain holder for one pen position and its action code.
     */
    private class TouchEvent {

        private static final int DOWN = 0;
        private static final int MOVE = 1;
        private static final int UP = 2;
        private static final int CANCEL = 3;
        private float x, y;
        private int state;

        public TouchEvent(float x, float y, int state) {
            this.x = x;
            this.y = y;
            this.state = state;
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
