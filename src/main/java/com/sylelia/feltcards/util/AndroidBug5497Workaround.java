package com.sylelia.feltcards.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * adjustResize does not shrink a full-screen window when the soft keyboard opens (Android issue
 * 5497). This resizes the content view to the visible part of the window instead, so fields
 * under the keyboard can be scrolled to.
 */
public class AndroidBug5497Workaround {

    private final View content;
    private final FrameLayout.LayoutParams layoutParams;
    private int usableHeightPrevious;

    /**
     * Call after setContentView.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout contentFrame = activity.findViewById(android.R.id.content);
        content = contentFrame.getChildAt(0);
        layoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
        content.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeToVisibleHeight);
    }

    private void resizeToVisibleHeight() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        if (usableHeight != usableHeightPrevious) {
            int fullHeight = content.getRootView().getHeight();
            // More than a quarter of the screen hidden means the keyboard is up.
            if (fullHeight - usableHeight > fullHeight / 4) {
                layoutParams.height = usableHeight;
            } else {
                layoutParams.height = fullHeight;
            }
            content.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }
}
