/*
 * Hosts three tabs (past orders, my account, payment settings) over a ViewPager whose
 * FragmentPagerAdapter creates the fragment for each position. Titles come from string resources
 * and each tab gets a custom view inflated from tab_layout carrying its title, with the first tab
 * selected at start. A tab selection listener moves the pager to the chosen tab.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.fragment.MyAccountFragment;
import com.sylelia.feltcards.ui.fragment.PastOrderFragment;
import com.sylelia.feltcards.ui.fragment.PaymentSettingFragment;
import com.sylelia.feltcards.util.AndroidBug5497Workaround;
import com.google.android.material.tabs.TabLayout;

public class MyFeltActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_felt);
        init();
        AndroidBug5497Workaround.assistActivity(this);
    }

    private void init() {
        final TabLayout tabLayout = findViewById(R.id.myFeltTabLayout);
        final ViewPager viewPager = findViewById(R.id.myFeltViewPager);
        viewPager.setAdapter(new MyFeltPagerAdapter(getSupportFragmentManager()));

        // setupWithViewPager creates the tabs from the adapter's count of 3, so tabs 0 to 2 exist
        // before their titles are set.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(getString(R.string.felt_past_order));
        tabLayout.getTabAt(1).setText(getResources().getString(R.string.felt_my_account));
        tabLayout.getTabAt(2).setText(getString(R.string.felt_payment_settings));

        // Each tab's title is copied into its custom view; the loop selects every tab in turn, so
        // the select call after it leaves tab 0 selected.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            LinearLayout tabView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout, tabLayout, false);
            TextView tabText = tabView.findViewById(R.id.tabTitle);
            tabText.setText(tab.getText());
            tab.setCustomView(tabView);
            tab.select();
        }
        tabLayout.getTabAt(0).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private class MyFeltPagerAdapter extends FragmentPagerAdapter {

        public MyFeltPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 return null; getCount of 3 keeps the pager within that
            // range.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new PastOrderFragment();
                    break;
                case 1:
                    fragment = new MyAccountFragment();
                    break;
                case 2:
                    fragment = new PaymentSettingFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
