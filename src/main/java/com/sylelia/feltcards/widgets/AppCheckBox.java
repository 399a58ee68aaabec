/*
 * A checkbox that applies its font in code. Each of the three constructors runs the matching super
 * constructor and then init, which sets the typeface returned by FontUtils.getTypeface for the
 * context and layout attributes. The code-only constructor passes null attributes.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.sylelia.feltcards.util.FontUtils;

public class AppCheckBox extends AppCompatCheckBox {

    public AppCheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public AppCheckBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AppCheckBox(final Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Runs after super, so the widget is fully built before its typeface is replaced.
     */
    private void init(final Context context, final AttributeSet attrs) {
        final Typeface typeface = FontUtils.getTypeface(context, attrs);
        setTypeface(typeface);
    }
}
