/*
 * One page of the app tour pager. The page index stored in the fragment arguments chooses which
 * slide image the page shows.
 */
package com.sylelia.feltcards.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylelia.feltcards.R;

public class AppTourFragment extends BaseFragment {

    public static final String ARG_PAGE = "page";

    /**
     * Slide drawables in page order. Valid page numbers are 0 to 4, and any other index throws
     * when the view is created.
     */
    int[] appTourImages = new int[]{
      R.drawable.app_tour_slide_1, R.drawable.app_tour_slide_2, R.drawable.app_tour_slide_3, R.drawable.app_tour_slide_4, R.drawable.app_tour_slide_5
    };

    private int mPageNumber;

    /**
     * The page number goes into the arguments bundle rather than a field, so it survives when the
     * system recreates the fragment.
     */
    public static AppTourFragment create(int pageNumber) {
        AppTourFragment fragment = new AppTourFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public AppTourFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, so the arguments must already be set by create(). A fragment made with
        // the bare constructor and no arguments fails here.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_app_tour, container, false);
        ImageView imageView = rootView.findViewById(R.id.slidingImage);
        imageView.setImageResource(appTourImages[mPageNumber]);
        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
