/*
 * An edit text whose font comes from FontUtils, chosen by layout attributes when inflated or by
 * name through setFont. Every constructor ends in init. setHtml puts formatted text in the field
 * by passing the markup through Utils.fromHtml.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.sylelia.feltcards.util.FontUtils;
import com.sylelia.feltcards.util.Utils;

public class AppEditText extends AppCompatEditText {

    public AppEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public AppEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AppEditText(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        Typeface typeface = FontUtils.getTypeface(context, attrs);
        setTypeface(typeface);
    }

    /**
     * Replaces the typeface chosen at construction with the one FontUtils returns for this name.
     */
    public void setFont(String font){
        Typeface typeface = FontUtils.getTypeface(font);
        setTypeface(typeface);
    }

    /**
     * Sets the converted result rather than the raw string, so tags are shown as formatting and
     * not as text.
     */
    public void setHtml(String html) {
        setText(Utils.fromHtml(html));
    }

}
