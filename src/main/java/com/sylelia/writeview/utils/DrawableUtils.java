/*
 * Builds rectangle GradientDrawable backgrounds filled with one color, with either one corner
 * radius for all corners or a separate radius for each corner.
 */
package com.sylelia.writeview.utils;

import android.graphics.drawable.GradientDrawable;

public class DrawableUtils {

    public static GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public static GradientDrawable rounded(int color, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        // The uniform radius set here is replaced by setCornerRadii below; the array holds an x
        // and a y radius for each corner, in the order top-left, top-right, bottom-right,
        // bottom-left, and equal pairs give circular corners.
        GradientDrawable drawable = rounded(color, topLeft);
        drawable.setCornerRadii(
                new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
        return drawable;
    }
}
