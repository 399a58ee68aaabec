/*
 * Collects small view helpers: shared zoom factors, a tablet check read from a boolean resource,
 * hiding the soft keyboard, and converting between dp values and pixels based on the screen's
 * horizontal dpi.
 */
package com.sylelia.writeview.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sylelia.writeview.R;

public class Utils {

    public static float DEFAULT_ZOOM = 1.4f;
    public static float MAX_ZOOM = 2.5f;

    public static boolean isTablet(Activity activity) {
        // isTab is resolved through resource qualifiers, so it follows the current configuration.
        return activity.getResources().getBoolean(R.bool.isTab);
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null)
            return;
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public static int toPixel(Context context, int value) {
        float xdpi = context.getResources().getDisplayMetrics().xdpi;
        // Scales by the physical horizontal dpi over 160 rather than by the density bucket: at an
        // xdpi of 320, 10 becomes 20 pixels, and toDP turns 20 back into 10.
        return Math.round(value * (xdpi / 160));
    }


    public static int toDP(Context context, int value) {
        float xdpi = context.getResources().getDisplayMetrics().xdpi;
        return Math.round(value / (xdpi / 160));
    }
}
