package com.sylelia.feltcards.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.MainApplication;

/**
 * Shape backgrounds built in code. Sizes are in pixels. Colors are resolved color values, except
 * in the methods taking a color resource id (roundedRaw and the two-argument bordered).
 */
public class DrawableUtils {

    public static GradientDrawable rounded(int color, float radius) {
        return com.sylelia.writeview.utils.DrawableUtils.rounded(color, radius);
    }

    public static Drawable roundedRaw(int colorResId, float radius) {
        return rounded(color(colorResId), radius);
    }

    public static GradientDrawable roundedBordered(int backgroundColor, int radius, int borderColor, int borderWidth) {
        GradientDrawable drawable = rounded(backgroundColor, radius);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }

    /**
     * A transparent rectangle outlined in the given color.
     */
    public static Drawable bordered(int colorResId, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(strokeWidth, color(colorResId));
        return drawable;
    }

    /**
     * The background color framed by the border color, each side as wide as given.
     */
    public static Drawable bordered(int backgroundColor, int borderColor, int left, int top, int right, int bottom) {
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{new ColorDrawable(borderColor), new ColorDrawable(backgroundColor)});
        drawable.setLayerInset(1, left, top, right, bottom);
        return drawable;
    }

    /**
     * For CompoundButton.setButtonDrawable: checked shows one drawable, any other state the other.
     */
    public static Drawable checkedStateDrawable(Drawable checked, Drawable unchecked) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, checked);
        drawable.addState(new int[]{}, unchecked);
        return drawable;
    }

    private static int color(int colorResId) {
        return ContextCompat.getColor(MainApplication.getContext(), colorResId);
    }
}
