/*
 * Holds one font row's data for a click handler. It takes the bar, activity, map entry, font, text
 * view and group at construction, and forwards them with the clicked view to
 * TypeSettingsBar.onFontRowClicked on each click.
 */
package com.sylelia.writeview.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylelia.writeview.models.CustomFont;
import com.sylelia.writeview.ui.writing.WriteViewActivity;

import java.util.Map;

public final class TypeSettingsBarFontClickListener implements View.OnClickListener {
    private final TypeSettingsBar bar;

    private final WriteViewActivity activity;

    /**
     * A raw Map.Entry, passed through unchanged.
     */
    private final Map.Entry entry;

    private final CustomFont font;

    private final TextView textView;

    private final ViewGroup group;

    public TypeSettingsBarFontClickListener(TypeSettingsBar b, WriteViewActivity a, Map.Entry e, CustomFont f, TextView txt, ViewGroup g) {
        bar = b;
        activity = a;
        entry = e;
        font = f;
        textView = txt;
        group = g;
    }

    @Override
    public final void onClick(View it) {
        bar.onFontRowClicked(activity, entry, font, textView, group, it);
    }

}
