/*
 * An image view that hands loading to an ImageLoader built in init, which every constructor calls.
 * display and url pass the path straight to that loader.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.sylelia.feltcards.widgets.iml.ImageLoader;

public class DisplayImageView extends AppCompatImageView {

    /**
     * Set during construction through init; subclasses replace it by overriding init.
     */
    protected ImageLoader imageLoader;

    public DisplayImageView(Context context) {
        super(context);
        init();
    }

    public DisplayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DisplayImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs inside the super constructor chain, so an override must not use fields declared in a
     * subclass, because their initializers have not run yet.
     */
    protected void init() {
        imageLoader = new ImageLoader(getContext(), this);
    }

    public void display(String path) {
        imageLoader.display(path);
    }

    public ImageLoader.Builder url(String path) {
        return imageLoader.url(path);
    }

}
