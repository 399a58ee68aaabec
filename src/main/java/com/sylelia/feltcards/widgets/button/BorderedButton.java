/*
 * Button that draws its own rounded, bordered background. The border takes the text colour, and a
 * separate disabled colour is used when the view is disabled. The fill colour, text colour, border
 * width and corner radius come from XML attributes, with transparent, white, 2dp and 5dp as the
 * fallbacks. On Android 5.0 and later the shape is wrapped in a ripple. Subclasses reuse the
 * resolved border and radius to redraw the shape.
 */
package com.sylelia.feltcards.widgets.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.FontUtils;

public class BorderedButton extends AppCompatButton {

    /**
     * Stroke width in pixels, after attributes are applied; CashSelectionButton reads it and
     * radius to rebuild its background.
     */
    protected int border;
    protected int radius;

    public BorderedButton(Context context) {
        this(context, null, R.attr.borderedButtonStyle);
    }

    public BorderedButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.borderedButtonStyle);
    }

    public BorderedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int normalBgColor = ContextCompat.getColor(context, R.color.transparent);
        if (attrs != null) {
            // Only android:background read as a colour is used as the fill; without attributes the
            // fill stays transparent.
            TypedArray bgAttrs = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.background});
            normalBgColor = bgAttrs.getColor(0, normalBgColor);
            bgAttrs.recycle();
        }

        int normalFgColor = ContextCompat.getColor(context, R.color.white);
        radius = DPs.dp5;
        border = DPs.dp2;

        if (attrs != null) {
            TypedArray fgAttrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
            normalFgColor = fgAttrs.getColor(0, normalFgColor);
            fgAttrs.recycle();

            TypedArray radiusBorderAttrs = context.obtainStyledAttributes(attrs, R.styleable.BorderedButton);
            // Indices 0 and 1 must match the positions of the border and radius entries in the
            // generated BorderedButton styleable array.
            border = radiusBorderAttrs.getDimensionPixelOffset(0, border);
            radius = radiusBorderAttrs.getDimensionPixelOffset(1, radius);
            radiusBorderAttrs.recycle();
        }

        setText(FontUtils.getSpannableString(context, attrs, getText().toString(), 1));

        int disabledTextColor = ContextCompat.getColor(context, R.color.borderedButtonDisabledTextColor);
        // The first matching state set wins, so an enabled view gets normalFgColor and any other
        // gets disabledTextColor.
        ColorStateList textColor = new ColorStateList(new int[][]{{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}}, new int[]{normalFgColor, disabledTextColor});
        setTextColor(textColor);

        GradientDrawable normalDrawable = DrawableUtils.roundedBordered(normalBgColor, radius, normalFgColor, border);
        // Disabled shape keeps the same fill and radius and only swaps the border to the disabled
        // text colour.
        GradientDrawable disabledDrawable = DrawableUtils.roundedBordered(normalBgColor, radius, disabledTextColor, border);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_enabled}, normalDrawable);
        drawable.addState(new int[] {-android.R.attr.state_enabled}, disabledDrawable);

        // Below Android 5.0 no background is set here, so the view keeps whatever background its
        // style gave it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList rippleColorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            normalFgColor
                    }
            );
            // With a null mask the ripple is clipped to the state-list content, so it stays inside
            // the rounded shape.
            RippleDrawable ripple = new RippleDrawable(rippleColorStateList, drawable, null);
            setBackground(ripple);
        }
    }
}
