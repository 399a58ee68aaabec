/*
 * Shows either the card selection GIF or, when SHOW_GIFT_TIP is present, a tip in its place, with
 * a dark-grey close button. Done finishes the activity, and onGifFinish reveals the close button.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.widgets.GifPlayer;

public class GifPlayerActivity extends CloseableActivity implements GifPlayer.GifListener {
    /**
     * Only the extra's presence is checked, never its value.
     */
    public static final String SHOW_GIFT_TIP = "SHOW_GIFT_TIP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // darkGrey colors the close icon through CloseableActivity's two-argument setContentView.
        setContentView(R.layout.activity_gif_player, R.color.darkGrey);

        View rlGifView = findViewById(R.id.rlGifView);
        GifPlayer gifImage = findViewById(R.id.gifImage);
        View rlTip = findViewById(R.id.rlTip);

        if(getIntent().hasExtra(SHOW_GIFT_TIP)) {
            rlGifView.setVisibility(View.GONE);
            rlTip.setVisibility(View.VISIBLE);
        }
        else {
            rlGifView.setVisibility(View.VISIBLE);
            rlTip.setVisibility(View.GONE);
        }

        gifImage.setImageResource(R.drawable.card_selection);

        findViewById(R.id.ibDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onGifFinish() {
        // Makes the inherited close button visible when the GIF listener reports the end.
        closeButton.setVisibility(View.VISIBLE);
    }
}
