/*
 * Button that applies the app's default button style, removes the press elevation animator on
 * Android 5.0 and later, and rebuilds its starting text through FontUtils using the same XML
 * attributes it was inflated with.
 */
package com.sylelia.feltcards.widgets.button;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.util.FontUtils;

public class AppButton extends AppCompatButton {

    public AppButton(Context context) {
        super(context, null, R.attr.appButtonStyle);
        init(null);
    }

    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.appButtonStyle);
        init(attrs);
    }

    public AppButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStateListAnimator(null);
        }

        // Only text present at construction, usually from XML, goes through FontUtils; text set
        // later is shown as given.
        String str = getText().toString();
        setText(FontUtils.getSpannableString(getContext(), attrs, str, 1));
    }

}
