/*
 * A radio button that applies its font in code. Each constructor calls super and then init, which
 * sets the typeface FontUtils.getTypeface returns for the context and attributes. Built in code,
 * it passes null attributes.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.sylelia.feltcards.util.FontUtils;

public class AppRadioButton extends AppCompatRadioButton {

    public AppRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public AppRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AppRadioButton(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        Typeface typeface = FontUtils.getTypeface(context, attrs);
        setTypeface(typeface);
    }

}
