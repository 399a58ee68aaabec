package com.sylelia.feltcards.widgets.textview;

import android.content.Context;
import android.util.AttributeSet;

import com.sylelia.feltcards.util.FontUtils;

/**
 * A {@link FontTextView} class that supports iconnames using FontAwesome
 */
public class IconTextView extends FontTextView {

    /**
     * Constructor
     *
     * @param context      Application context
     * @param attrs        {@link AttributeSet}
     * @param defStyleAttr The default style for this view.
     */
    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This runs after FontTextView has set the typeface and the text from attrs, so getText()
        // already holds the XML text.
        init(attrs);
    }

    /**
     * Constructor
     *
     * @param context Application context
     * @param attrs   {@link AttributeSet}
     */
    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Constructor
     *
     * @param context Application context
     */
    public IconTextView(Context context) {
        super(context);
        init(null);
    }

    /**
     * sets the text as a spannable string built from the attributes
     *
     * @param attrs {@link AttributeSet}
     */
    private void init(AttributeSet attrs) {
        // This replaces the current text with a spannable built from the attributes and that
        // existing text. The final 0 is passed unchanged.
        setText(FontUtils.getSpannableString(getContext(), attrs, getText().toString(), 0));
    }

    /**
     * sets the {@link TextView} labels to the fontawesome icon of the given label.
     *
     * @param icon the string resource id of the icon label
     */
    public void setIcon(int icon) {
        // icon is a string resource id, not a glyph. The typeface is forced to "FontAwesome"
        // afterwards, overriding any font from attrs.
        setText(getContext().getString(icon));
        setTypeface(FontUtils.getTypeface("FontAwesome"));
    }

}
