/*
 * Runs a two-page tour for card writing: a ViewPager whose first page is a GifPlayerFragment and
 * whose second page is a CardWritingTourFragment, with a row of dot indicators and a play button.
 * Each page change moves the selected dot and shows the play button only on the second page. The
 * button starts VideoPlayerActivity on the writing_intro video with repeat off. The activity
 * implements the GIF listener, and when a GIF finishes it asks the first-page fragment, which the
 * pager adapter keeps track of, to show its replay control.
 */
package com.sylelia.feltcards.ui.cards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.activity.CloseableActivity;
import com.sylelia.feltcards.ui.activity.VideoPlayerActivity;
import com.sylelia.feltcards.ui.fragment.CardWritingTourFragment;
import com.sylelia.feltcards.ui.fragment.GifPlayerFragment;
import com.sylelia.feltcards.widgets.GifPlayer;

import java.util.ArrayList;
import java.util.List;

public class CardWritingTourActivity extends CloseableActivity implements GifPlayer.GifListener {
    /**
     * Set by the pager adapter whenever page 0 is created or restored; onGifFinish relies on it.
     */
    private GifPlayerFragment playerFragment;
    /**
     * Sets the pager's page count, the number of dots and the range selectDot walks, so it must
     * match the pages the adapter builds.
     */
    private static final int NUM_PAGES = 2;
    private List<ImageView> dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_writing_tour, R.color.darkGrey);

        init();
    }

    private void init() {
        addDots();

        ViewPager vpTour = findViewById(R.id.writing_tour_pager);
        CardWritingTourPagerAdapter pagerAdapter = new CardWritingTourPagerAdapter(getSupportFragmentManager());
        vpTour.setAdapter(pagerAdapter);
        // With two pages, a limit of 1 keeps both pages alive, so the GIF page is not destroyed
        // when the user moves to the second page.
        vpTour.setOffscreenPageLimit(1);

        final ImageButton btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), VideoPlayerActivity.class).putExtra("VIDEO_NAME", "writing_intro").putExtra("VIDEO_REPEAT", false));
            }
        });

        vpTour.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectDot(position);

                // Only the second page shows the play button; the first page hides it.
                if (position == 1) {
                    btnPlay.setVisibility(View.VISIBLE);
                } else {
                    btnPlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void addDots() {
        dots = new ArrayList<>();
        ImageView dot;
        LinearLayout llDotsIndicator = findViewById(R.id.llDotsIndicator);

        for (int i = 0; i < NUM_PAGES; i++) {
            dot = new ImageView(this);
            // 10 pixels of right padding separate the dots.
            dot.setPadding(0, 0, 10, 0);
            dot.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dot));
            llDotsIndicator.addView(dot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            dots.add(dot);
        }

        // The first dot starts selected, to match the pager's initial page 0.
        selectDot(0);
    }

    public void selectDot(int idx) {
        for (int i = 0; i < NUM_PAGES; i++) {
            // An idx outside 0 to NUM_PAGES - 1 leaves every dot unselected.
            int drawableId = (i == idx) ? (R.drawable.selected_dot) : (R.drawable.dot);
            dots.get(i).setImageDrawable(ContextCompat.getDrawable(this, drawableId));
        }
    }

    @Override
    public void onGifFinish() {
        playerFragment.showReplay();
    }

    private class CardWritingTourPagerAdapter extends FragmentStatePagerAdapter {
        public CardWritingTourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                playerFragment = new GifPlayerFragment();
                return playerFragment;
            }

            // Position 1 maps to CardWritingTourFragment.create(0), so the fragment's index counts
            // from the first page after the GIF.
            return CardWritingTourFragment.create(position - 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter can restore a saved fragment for a page without calling
            // getItem, for example after the activity is recreated, so the reference is refreshed
            // here as well.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                playerFragment = (GifPlayerFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
