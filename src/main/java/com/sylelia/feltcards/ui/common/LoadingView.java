/*
 * Shows a spinner over a view by wrapping it for a while. show moves the view into a new
 * RelativeLayout holding a centered progress bar of the given size, placing that wrapper at the
 * view's old index with the view's old layout params. hide reverses the swap and forgets the
 * wrapper.
 */
package com.sylelia.feltcards.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingView {

    private int size;

    private RelativeLayout layout;

    private View view;

    public LoadingView(View view, int size) {
        this.view = view;
        this.size = size;
    }

    public void show() {

        // Does nothing when the view has no ViewGroup parent.
        if(view.getParent() instanceof ViewGroup) {

            ViewGroup parent = (ViewGroup) view.getParent();

            layout = new RelativeLayout(view.getContext());
            ProgressBar progressBar = new ProgressBar(view.getContext());

            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(size, size);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            layout.addView(progressBar, relativeLayoutParams);

            int index = parent.indexOfChild(view);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            parent.removeView(view);

            // The view goes in at index 0, under the progress bar, so the spinner draws on top.
            layout.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            parent.addView(layout, index, layoutParams);

        }
    }

    public void hide() {

        // Does nothing unless show wrapped the view; the view gets back its original slot and
        // params, which the wrapper was holding.
        if(layout != null) {

            ViewGroup parent = (ViewGroup) layout.getParent();
            int index = parent.indexOfChild(layout);
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();

            layout.removeView(view);
            parent.removeView(layout);

            parent.addView(view, index, layoutParams);
            layout = null;
        }

    }

}
