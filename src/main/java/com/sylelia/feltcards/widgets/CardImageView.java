/*
 * An image view for cards. It swaps the inherited loader for a CardImageLoader and adds
 * displayCard overloads, each forwarding to that loader. If not given, the priority defaults to
 * HIGH, the callback to null and the clear flag to true.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.sylelia.feltcards.widgets.iml.CardImageLoader;
import com.sylelia.feltcards.widgets.iml.ImageLoader;

public class CardImageView extends DisplayImageView {

    public CardImageView(Context context) {
        super(context);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Every DisplayImageView constructor calls this, so the loader is already a CardImageLoader
     * when any displayCard cast runs.
     */
    @Override
    protected void init() {
        imageLoader = new CardImageLoader(getContext(), this);
    }

    public void displayCard(String path) {
        displayCard(path, ImageLoader.Priority.HIGH, null);
    }

    /**
     * The only overload that lets the caller choose the clear flag; all the others pass true.
     */
    public void displayCard(String path, boolean clear) {
        CardImageLoader.class.cast(imageLoader).displayCard(path, ImageLoader.Priority.HIGH, clear, null);
    }

    public void displayCard(String path, CardImageLoader.Callback callback) {
        displayCard(path, ImageLoader.Priority.HIGH, callback);
    }

    public void displayCard(String path, ImageLoader.Priority priority) {
        CardImageLoader.class.cast(imageLoader).displayCard(path, priority, true, null);
    }

    public void displayCard(String path, ImageLoader.Priority priority, CardImageLoader.Callback callback) {
        CardImageLoader.class.cast(imageLoader).displayCard(path, priority, true, callback);
    }

}
