/*
 * Gives subclasses a close button overlaid on their content. setContentView wraps the inflated
 * layout in a RelativeLayout and adds an icon button at the top right that finishes the activity.
 * The one-argument overload uses white for the icon and the two-argument one takes a color
 * resource; closeButton stays available to subclasses after either call.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.widgets.textview.IconTextView;

public abstract class CloseableActivity extends BaseActivity {
    /**
     * Created on each setContentView call and null until then, so subclasses may use it only after
     * setting content.
     */
    protected IconTextView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layout) {
        setContentView(layout, R.color.white);
    }

    public void setContentView(int layout, int color) {
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout container = new RelativeLayout(this);
        // Inflating with the container but attachToRoot false gives the view RelativeLayout params
        // from its XML; it is added first, so the close button added later draws on top of it.
        View view = inflater.inflate(layout, container, false);
        container.addView(view);

        closeButton = new IconTextView(this);
        closeButton.setClickable(true);
        closeButton.setId(R.id.btnClose);
        closeButton.setIcon(R.string.icon_close);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DPs.dimen(R.dimen.xxxxlarge_text_size));

        // The borderless ripple comes from the theme; if resolving or applying it throws, the
        // button keeps no selector background.
        try {
            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);

            closeButton.setBackgroundResource(outValue.resourceId);
        } catch (Exception e) {
            // Failed to set selector background.
        }

        // color is a color resource id resolved here, not a color value.
        closeButton.setTextColor(getColorRes(color));

        final int dimen = DPs.dimen(R.dimen.scaled_15_dp);
        closeButton.setPadding(dimen, dimen, dimen, dimen);

        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the right edge is set; RelativeLayout places children at the top by default, giving
        // the top-right corner.
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton.setOnClickListener(v -> {
            finish();
        });

        container.addView(closeButton, closeLayoutParams);

        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The superclass overload is called so the container, not the raw layout, becomes the
        // content view.
        super.setContentView(container, containerLayoutParams);
    }
}
