/*
 * Shows the order completion layout and overrides startAnimation so the screen slides in from the
 * bottom while the previous one slides out to the top.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;

import com.sylelia.feltcards.R;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class OrderCompletionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_completion);

    }

    @Override
    protected void startAnimation() {
        animation(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
    }
}
