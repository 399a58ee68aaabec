/*
 * Selectable bordered button for a cash amount. Selection turns the border and amount green,
 * otherwise dark grey, and every character after the first is wrapped in a CashSpan that is given
 * the view's height. The height is unknown until layout, so a one-shot global layout listener
 * records it and redraws once.
 */
package com.sylelia.feltcards.widgets.button;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.span.CashSpan;
import com.sylelia.feltcards.util.DrawableUtils;

public class CashSelectionButton extends BorderedButton {

    private int height = 0;

    public CashSelectionButton(Context context) {
        super(context);
        init(null);
    }

    public CashSelectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CashSelectionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Until this runs, height is 0, so a setText triggered earlier by setSelected
                // passes 0 to CashSpan.
                height = getHeight();
                // Removed after the first layout so later layouts don't redraw again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setText();
            }
        });
    }

    public void setText() {
        int color = ContextCompat.getColor(getContext(), isSelected() ? R.color.green : R.color.darkGrey);
        // Replaces BorderedButton's state-list and ripple background with a plain shape in the
        // selection colour.
        setBackground(DrawableUtils.roundedBordered(ContextCompat.getColor(getContext(), R.color.transparent), radius, color, border));

        // For "$20" this gives " 20", and the span then covers "20" from index 1 to the end.
        String str = getText().toString().replace("$", " ");
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        builder.setSpan(new CashSpan(color, ContextCompat.getColor(getContext(), R.color.white), height), 1, str.length(), 0);
        setText(builder);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setText();
    }
}
