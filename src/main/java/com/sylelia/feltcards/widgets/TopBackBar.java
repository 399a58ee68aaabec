/*
 * Builds a top bar from the top_back_bar layout, with a heading and a back control, and adds a
 * grey divider under it. init reads the heading text and colour from XML attributes. Without
 * attributes, the heading is empty and the colour is top_bar_heading_color. The heading's typeface
 * comes from FontUtils using the same attributes. When the context is an Activity, both back views
 * finish it.
 */
package com.sylelia.feltcards.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.util.FontUtils;

public class TopBackBar extends RelativeLayout {

    public TopBackBar(Context context) {
        super(context);
        init(null);
    }

    public TopBackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TopBackBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public TopBackBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        String heading = "";
        int textColor = ContextCompat.getColor(getContext(), R.color.top_bar_heading_color);
        if(attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TopBackBar);
            // TypedArray.getString returns null when the attribute is absent, so the heading can
            // be null even when attributes are given.
            heading = typedArray.getString(0);
            textColor = typedArray.getColor(1, textColor);
            typedArray.recycle();
        }

        // Inflated without attaching so it can be inserted at index 0, before any children
        // declared inside the bar in XML.
        View topbar = LayoutInflater.from(getContext()).inflate(R.layout.top_back_bar, this, false);

        TextView tvHeading = topbar.findViewById(R.id.tvHeading);
        tvHeading.setText(heading);
        tvHeading.setTypeface(FontUtils.getTypeface(getContext(), attrs));
        tvHeading.setTextColor(textColor);

        if(getContext() instanceof Activity) {
            // Both the backView area and the btnBack button finish the activity. With any other
            // context they have no listener.
            topbar.findViewById(R.id.backView).setOnClickListener(view -> ((Activity) getContext()).finish());
            topbar.findViewById(R.id.btnBack).setOnClickListener(view -> ((Activity) getContext()).finish());
        }

        addView(topbar, 0);

        View divider = new View(getContext());
        divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightGrey));
        // Full width, with its height taken from the divider dimension, placed by a BELOW rule
        // against backView.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.divider));
        layoutParams.addRule(BELOW, R.id.backView);
        addView(divider, layoutParams);
    }

    /**
     * tvHeading is looked up on every call instead of being kept in a field. It is found because
     * the inflated bar stays attached as a child.
     */
    public void setHeading(String heading){
        ((TextView)findViewById(R.id.tvHeading)).setText(heading);
    }
}
