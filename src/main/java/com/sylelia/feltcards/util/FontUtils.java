/*
 * Loads Helvetica Neue and other font assets as Typefaces and keeps each one in a static cache
 * keyed by asset path, so every font file is read only once per process. Layout attributes can
 * choose the style, and getSpannableString uses them to add an optional FontAwesome icon before or
 * after a label, with the icon's own colour and size spans and the chosen font on the label text.
 */
package com.sylelia.feltcards.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.span.FontTypefaceSpan;

import java.util.Hashtable;

public class FontUtils {

    /**
     * Shared by both getTypeface lookups; Hashtable locks each call on its own, but the check and
     * the put are separate calls.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface getTypeface(Context context, AttributeSet attrs) {
        return getTypeface(context, attrs, 0);
    }

    /**
     * When attrs are given, index 0 of the Font styleable replaces fontStyle, and the argument
     * acts only as the default. 1 picks bold, 2 picks light, and anything else picks regular.
     */
    public static Typeface getTypeface(Context context, AttributeSet attrs, int fontStyle) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Font);
            fontStyle = typedArray.getInt(0, fontStyle);
            typedArray.recycle();
        }

        String path;
        switch (fontStyle) {
            case 1:
                path = "fonts/helvetica_neue_bold.ttf";
                break;
            case 2:
                path = "fonts/helvetica_neue_light.ttf";
                break;
            case 0:
            default:
                path = "fonts/helvetica_neue_regular.ttf";
                break;
        }

        if (!cache.containsKey(path)) {
            Typeface t = Typeface.createFromAsset(context.getAssets(), path);
            cache.put(path, t);
        }

        return cache.get(path);
    }

    /**
     * Maps a bare name to "fonts/<name>.ttf" in the assets and uses the application context
     * instead of a caller's one.
     */
    public static Typeface getTypeface(String name) {
        String path = "fonts/" + name + ".ttf";

        if (!cache.containsKey(path)) {
            Typeface t = Typeface.createFromAsset(MainApplication.getContext().getAssets(), path);
            cache.put(path, t);
        }

        return cache.get(path);
    }

    public static Typeface getPrimaryTypeface() {
        return getTypeface("helvetica_neue_regular");
    }

    /**
     * Uses Icon styleable indices 0 for position, 1 for the glyph text, 2 for colour and 3 for
     * size. Without attrs or an icon, the plain text is returned with no spans. With icon "X" and
     * text "Save": position 0 gives "X Save", icon span 0 to 1 and label span 2 to 6; any other
     * position gives "Save X", icon span 5 to 6 and label span 0 to 4.
     */
    public static SpannableString getSpannableString(Context context, AttributeSet attrs, String text, int fontStyle) {
        SpannableString result = null;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Icon);
            String icon = typedArray.getString(1);
            if (Utils.isNotEmpty(icon)) {
                int iconPosition = typedArray.getInt(0, 0);

                int iconStart, iconEnd;
                if (iconPosition == 0) {
                    text = icon + " " + text;
                    iconStart = 0;
                    iconEnd = icon.length();
                } else {
                    text = text + " " + icon;
                    iconStart = text.length() - icon.length();
                    iconEnd = text.length();
                }

                result = new SpannableString(text);

                result.setSpan(new FontTypefaceSpan(getTypeface("FontAwesome")), iconStart, iconEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                // A colour of 0 counts as unset, so a fully transparent colour cannot be applied.
                int iconColor = typedArray.getColor(2, 0);
                if (iconColor != 0) {
                    result.setSpan(new ForegroundColorSpan(iconColor), iconStart, iconEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                float iconSize = typedArray.getFloat(3, 1.0f);
                if (iconSize != 1.0f) {
                    result.setSpan(new RelativeSizeSpan(iconSize), iconStart, iconEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                // Text outside the icon and its separating space gets the regular font
                result.setSpan(new FontTypefaceSpan(getTypeface(context, attrs, fontStyle)),
                        iconPosition == 0 ? iconEnd + 1 : 0,
                        iconPosition == 0 ? text.length() : iconStart - 1,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            // Recycled only after every value is read, because the label span's getTypeface call
            // reads the same attrs again.
            typedArray.recycle();
        }

        if (result == null) {
            result = new SpannableString(text);
        }

        return result;
    }
}
