package com.sylelia.feltcards.widgets.textview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.sylelia.feltcards.util.FontUtils;
import com.sylelia.feltcards.util.Utils;

/**
 * A {@link androidx.appcompat.widget.AppCompatTextView} class the supports text with font assets or fontawesome values.
 */
public class FontTextView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Constructor
     *
     * @param context  Application context
     * @param attrs    {@link AttributeSet}
     * @param defStyle The default style for this view.
     */
    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        // All constructors end in init, which runs after the superclass has applied attrs, so the
        // typeface chosen there replaces any default from the style.
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context Application context
     * @param attrs   {@link AttributeSet}
     */
    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context Application context
     */
    public FontTextView(Context context) {
        super(context);
        // There are no XML attributes in code-only construction, so init gets null attrs.
        init(context, null);
    }

    /**
     * initialize values
     *
     * @param context Application context
     * @param attrs   {@link AttributeSet}
     */
    private void init(Context context, AttributeSet attrs) {
        // The typeface comes from the attrs when given. Later calls to setFont replace it.
        setTypeface(FontUtils.getTypeface(context, attrs));
    }

    /**
     * set html format to text
     * @param html string html
     */
    public void setHtml(String html) {
        setText(Utils.fromHtml(html));
    }

    /**
     * set {@link Typeface} that supports fontawesome
     * and asset font
     * @param font name of the font
     */
    public void setFont(String font) {
        // Only the font name is used here. Unlike init, no context or attributes are involved.
        setTypeface(FontUtils.getTypeface(font));
    }

}
