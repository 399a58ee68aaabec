/*
 * Shows a list of SelectableItem in a spinner: label builds or reuses a FontTextView holding the
 * item's getLabel() text for both the closed view and each drop-down row. The closed view also
 * takes the colour from setTextColor, if one was set. Drop-down rows get 10dp padding on every
 * side and, when a listener was passed, a click handler that reports that row's item.
 */
package com.sylelia.feltcards.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.interfaces.SelectableItem;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.widgets.textview.FontTextView;

import java.util.List;

/**
 * Spinner adapter showing each item's label in a FontTextView. With a listener, a tap on a
 * drop-down row goes to the listener instead of the spinner's own handling.
 */
public class SelectableItemAdapter extends BaseAdapter {

    private final List<? extends SelectableItem> items;
    private final OnItemSelectedListener listener;
    /**
     * Integer rather than int so that null can mean no colour was chosen; getView then leaves the
     * view's default colour alone.
     */
    private Integer textColorRes;

    public SelectableItemAdapter(List<? extends SelectableItem> items, OnItemSelectedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Colour resource for the selected item's text.
     */
    public void setTextColor(int colorRes) {
        // Applies only to views bound from now on, because getView reads the field on each bind.
        this.textColorRes = colorRes;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SelectableItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the item, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FontTextView view = label(position, convertView, parent);
        if (textColorRes != null) {
            // Resolved through the parent's context on every bind, so the colour follows that
            // context's theme.
            view.setTextColor(ContextCompat.getColor(parent.getContext(), textColorRes));
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        FontTextView view = label(position, convertView, parent);
        view.setPadding(DPs.dp10, DPs.dp10, DPs.dp10, DPs.dp10);
        if (listener != null) {
            SelectableItem item = getItem(position);
            // Set again on every bind, so a recycled row always reports the item it now shows, not
            // the one it showed before.
            view.setOnClickListener(v -> listener.onItemSelected(item));
        }
        return view;
    }

    private FontTextView label(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a FontTextView; anything else is replaced by a
        // fresh one.
        FontTextView view = convertView instanceof FontTextView ? (FontTextView) convertView : new FontTextView(parent.getContext());
        view.setText(getItem(position).getLabel());
        return view;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(SelectableItem item);
    }
}
