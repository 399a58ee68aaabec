/*
 * Decides per gesture, in onInterceptTouchEvent, whether the refresh layout may take the touch.
 * Once a drag's horizontal travel passes the touch slop and exceeds its vertical travel,
 * interception is declined for the rest of that gesture. Otherwise the superclass decides.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh that leaves mostly horizontal drags to its children, so a horizontal list inside
 * it can scroll without starting a refresh.
 */
public class HorizontalSwipeRefreshLayout extends SwipeRefreshLayout {

    private final int touchSlop;
    private float startX;
    private float startY;
    /**
     * Set when a drag turns horizontal and cleared by the next ACTION_DOWN.
     */
    private boolean horizontalDrag;

    public HorizontalSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public HorizontalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (horizontalDrag) {
                    return false;
                }
                float dx = Math.abs(event.getX() - startX);
                // With slop 16, moving 20 right and 5 down marks the drag horizontal, and the
                // child keeps the events. Moving 20 right and 30 down leaves the choice to the
                // superclass.
                if (dx > touchSlop && dx > Math.abs(event.getY() - startY)) {
                    horizontalDrag = true;
                    return false;
                }
                break;
        }
        // Down events and undecided moves still reach the superclass so it can track where a pull
        // starts.
        return super.onInterceptTouchEvent(event);
    }
}
