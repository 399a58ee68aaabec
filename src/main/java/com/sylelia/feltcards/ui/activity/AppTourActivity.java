/*
 * Shows a five-page swipeable tour with a row of dot indicators. addDots builds one dot per page
 * and marks the first, and the page-change listener then keeps the selected dot in step with the
 * pager, shows the arrow only on the first page and the Get Started button only on the last. The
 * arrow jumps to the second page and Get Started closes the tour. NUM_PAGES sizes both the adapter
 * and the dots, so the two line up.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.fragment.AppTourFragment;

import java.util.ArrayList;
import java.util.List;

public class AppTourActivity extends CloseableActivity {

    /**
     * Sets the page count, the dot count and the last page index (4) checked in onPageSelected.
     */
    private static final int NUM_PAGES = 5;
    /**
     * Filled by addDots and indexed by page position in selectDot, so it must be built before any
     * page change.
     */
    private List<ImageView> dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_tour);
        init();
    }

    private void init(){
        // Dots come first because selectDot reads the list that addDots creates.
        addDots();
        int top = (int) getResources().getDimension(R.dimen.app_tour_close_top_padding);
        int right = (int) getResources().getDimension(R.dimen.app_tour_close_right_padding);
        // closeButton is inherited; only its top and right padding are set, from dimension
        // resources truncated to whole pixels.
        closeButton.setPadding(0,top,right,0);
        //Instantiate a ViewPager and a PagerAdapter.
        final ViewPager slidingPager = findViewById(R.id.slidingPager);
        AppTourPagerAdapter mPagerAdapter = new AppTourPagerAdapter(getSupportFragmentManager());
        slidingPager.setAdapter(mPagerAdapter);
        slidingPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On each page change, position 0 is the first page and NUM_PAGES - 1 the last.
                selectDot(position);
                if(position == 0)
                    findViewById(R.id.btn_arrow).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.btn_arrow).setVisibility(View.GONE);

                if(position == (NUM_PAGES-1))
                    findViewById(R.id.btnGetStarted).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.btnGetStarted).setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        findViewById(R.id.btn_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 is the second page; selecting it triggers onPageSelected, which then
                // hides the arrow.
                slidingPager.setCurrentItem(1);
            }
        });

        findViewById(R.id.btnGetStarted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void addDots(){
        final LinearLayout dotsIndicator;
        dotsIndicator = this.findViewById(R.id.llDotsIndicator);
        dots = new ArrayList<>();
        for (int i = 0; i < NUM_PAGES; i++) {
            ImageView dot = new ImageView(this);
            // The 10 px right padding spaces the dots apart, and each dot wraps its drawable.
            dot.setPadding(0,0,10,0);
            dot.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dotsIndicator.addView(dot, params);
            dots.add(dot);
        }
        selectDot(0);
    }

    /**
     * Sets every dot to the plain drawable except index i, so an i outside 0 to 4 leaves all dots
     * plain.
     */
    public void selectDot(int i){
        for(int q = 0; q < NUM_PAGES; q++){
            int id;
            if(q == i){
                id = R.drawable.selected_dot;
            } else{
                id = R.drawable.dot;
            }
            dots.get(q).setImageDrawable(ContextCompat.getDrawable(this, id));
        }
    }

    /**
     * FragmentStatePagerAdapter builds each page fragment on demand from its position and may drop
     * fragments of off-screen pages, keeping only their saved state.
     */
    private class AppTourPagerAdapter extends FragmentStatePagerAdapter {

        public AppTourPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return AppTourFragment.create(position);
        }

        @Override
        public int getCount() {
            // Must equal the dot count, since dots are looked up by page position.
            return NUM_PAGES;
        }
    }
}
