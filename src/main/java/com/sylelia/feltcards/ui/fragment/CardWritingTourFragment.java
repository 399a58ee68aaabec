/*
 * One page of the card-writing tour. The page index stored in the arguments chooses one of five
 * slide images, the same pattern as the app tour page.
 */
package com.sylelia.feltcards.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylelia.feltcards.R;

public class CardWritingTourFragment extends BaseFragment {
    public static final String ARG_PAGE = "page";
    private int mPageNumber;

    /**
     * Indexed by page number, so valid pages run from 0 to 4.
     */
    int[] cardWritingTourSlides = new int[]{
            R.drawable.card_writing_tour_slide_1,
            R.drawable.card_writing_tour_slide_2,
            R.drawable.card_writing_tour_slide_3,
            R.drawable.card_writing_tour_slide_4,
            R.drawable.card_writing_tour_slide_5
    };

    /**
     * The no-argument constructor is what the system calls when it recreates the fragment, after
     * which it restores the saved arguments.
     */
    public CardWritingTourFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must come from create(). Without them, getArguments() returns null and
        // this line fails.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_card_writing_tour, container, false);
        ImageView imageView = rootView.findViewById(R.id.slidingImage);
        imageView.setImageResource(cardWritingTourSlides[mPageNumber]);
        return rootView;
    }

    /**
     * Stores the page number in the arguments bundle, where it survives recreation.
     */
    public static CardWritingTourFragment create(int pageNumber) {
        CardWritingTourFragment fragment = new CardWritingTourFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }
}
