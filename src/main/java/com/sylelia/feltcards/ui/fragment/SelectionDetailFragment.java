/*
 * Shows a single image whose URL is read from the SLIDE_IMAGE argument, loading it into the detail
 * view with a loading indicator sized DPs.dp40.
 */
package com.sylelia.feltcards.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.widgets.DisplayImageView;

public class SelectionDetailFragment extends BaseFragment {

    // Constants
    public static final String SLIDE_IMAGE = "SLIDE_IMAGE";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.product_model_image_detail, container, false);
        // The fragment must be created with arguments holding the URL under SLIDE_IMAGE.
        String imageUrl = getArguments().getString(SLIDE_IMAGE);

        final DisplayImageView ivFrameDetail = rootView.findViewById(R.id.ivFrameDetail);
        ivFrameDetail.url(imageUrl)
                .showLoading(DPs.dp40)
                .display();

        return rootView;


    }
}
